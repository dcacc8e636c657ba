package com.valtenix.app;

/**
 * Sticky EventBus events for AppMainActivity. They are posted with postSticky, so they reach the
 * activity even when it is stopped (it unregisters in onStop) and are removed by its handlers.
 */
public class Events {

    /**
     * Rebuild the main screen (after sign-in or sign-out, a purchase or a settings change): the
     * activity recreates itself.
     */
    public static class PlaceholderEvent {
    }

    /**
     * The exit ad was shown or its dialog dismissed: the activity loads a fresh AdLoader.
     */
    public static class ExitEvent {
    }
}
