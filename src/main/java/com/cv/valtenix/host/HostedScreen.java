/*
 * Defines the contract between a content fragment and its host. The host calls setScreenHost()
 * when the fragment attaches, then calls onConfirm() or onCancel() on each button press or cancel,
 * and closes itself only when these return false.
 */
package com.cv.valtenix.host;

/**
 * A screen shown inside a {@link ScreenHost} (a fragment in BaseDialogFragment's body). The host
 * hands itself over once attached and asks the screen first when its buttons are pressed.
 */
public interface HostedScreen {

    void setScreenHost(ScreenHost host);

    /**
     * The positive button was pressed.
     *
     * @return true when the screen handled it itself; false lets the host close and report the
     * confirmation.
     */
    boolean onConfirm(ScreenHost host);

    /**
     * The negative button, Back or a tap outside cancelled the host.
     *
     * @return true when the screen handled it itself (for example by calling host.closeDialog());
     * false lets the host close as cancelled.
     */
    boolean onCancel(ScreenHost host);
}
