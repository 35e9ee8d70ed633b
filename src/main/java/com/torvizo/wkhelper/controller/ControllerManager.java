package com.torvizo.wkhelper.controller;

import com.torvizo.wkhelper.app.AppHolder;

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
}
