/*
 * Holds the enum constants that the message classes in EventMessages carry to say which reload,
 * bubble, action-window, list-refresh, row or clipboard-notification event is meant.
 */
package com.valtenix.app;

public class BusEvents {

    /**
     * Taken by ReloadMessage. ListRefreshEvent has similarly named RELOAD_EDITED_POSITION values
     * in a separate type, so the two are not interchangeable.
     */
    public enum ReloadEvent {
        ACTIVITY_NOTES_RELOAD_EDITED_POSITION,
        ACTIVITY_CLIPBOARD_RELOAD_EDITED_POSITION
    }

    /* Bubble events */
    public enum BubbleEvent {
        START_BUBBLE,
        REFRESH_BUBBLE,
        DESTROY_AND_RELEASE,
        HIDE,
        SHOW
    }

    /* bubble command events */
    public enum BubbleCommand {
        SHOW,
        HIDE,
        UPDATE_LENGTH,
        ADD_SWIPE_GESTURE,
        STOP,
        UPDATE_BG_IMAGE
    }

    /* Action window events */
    public enum ActionWindowEvent {
        SHOW_ACTION_WINDOW,
        CLOSE_ACTION_WINDOW,
        ACTION_WINDOW_CLOSE_RELEASE_EVENT
    }

    /* list refresh */
    public enum ListRefreshEvent {
        REFRESH_NOTES_EXISTING_CRITERIA,
        NOTES_INIT_CONFIG,
        REFRESH_CLIPBOARD_EXISTING_CRITERIA,
        CLIPBOARD_INIT_CONFIG,
        NOTES_RELOAD_EDITED_POSITION,
        CLIPBOARD_RELOAD_EDITED_POSITION
    }

    /**
     * Carried, together with the affected bean, by CopyRowMessage and TemplateRowMessage.
     */
    public enum RowAction {
        DELETE_ROW,
        ADD_UPDATE_ROW,
    }

    public enum ClipboardNotificationEvent {
        SHOW_CLIPBOARD_NOTIFICATION,
        UPDATE_CLIPBOARD_NOTIFICATION,
        CLOSE_CLIPBOARD_NOTIFICATION
    }
}
