package com.cv.valtenix.host;

/**
 * What hosts a {@link HostedScreen} (the tag dialog) offers to the screen it shows.
 */
public interface ScreenHost {

    /** Closes the host as cancelled: it goes away and its cancel listener is told. */
    void closeDialog();
}
