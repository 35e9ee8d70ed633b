package com.torvizo.wkhelper.controller;

import android.content.Context;

import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.controller.ime.ImeControlModule;
import com.torvizo.wkhelper.controller.systemprocess.SystemProcessController;

/**
 * Holds the key controller in use.
 */
public final class ControllerManager {
    public BaseController current;

    /** The name of the controller in use, or "" when there is none. */
    public static String getCurrentControllerName() {
        BaseController controller = AppHolder.getInstance().controllers.current;
        return controller == null ? "" : controller.getName();
    }

    /**
     * Picks the first controller whose init succeeds (the system plugin, then the input method) and keeps the
     * one its startConfirm gives.
     */
    public void init(Context context) {
        BaseController[] candidates = new BaseController[]{new SystemProcessController(), new ImeControlModule()};
        for (BaseController candidate : candidates) {
            if (candidate.init(context)) {
                current = candidate.startConfirm(context);
                return;
            }
        }
    }
}
