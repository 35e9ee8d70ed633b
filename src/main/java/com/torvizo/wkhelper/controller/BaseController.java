package com.torvizo.wkhelper.controller;

import android.content.Context;

/**
 * A way to turn the phone's keys into key presses on this box (system plugin, input method...).
 */
public abstract class BaseController {

    public abstract String getName();

    public abstract boolean isAvailable();

    /** Prepares the controller; false when it cannot work on this box. */
    public abstract boolean init(Context context);

    /** Asks the user to confirm what the controller needs, and returns the controller to use. */
    public abstract BaseController startConfirm(Context context);

    public abstract void onKeyEvent(int type, int keycode, int action);

    public abstract void forwardKey(int type, int keycode, int action);

    public abstract void sendKeyPress(int type, int keycode, int ext);

    public abstract void release();

    public abstract void onDestroy(Context context);
}
