package com.torvizo.wkhelper;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Knows the live main screen, held weakly.
 */
public final class ServerApp {
    private static WeakReference<Context> mainScreen;

    private ServerApp() {
    }

    public static synchronized void register(Context context) {
        mainScreen = new WeakReference<Context>(context);
    }

    /** Forgets the screen only if it is the registered one. */
    public static synchronized void unregister(Context context) {
        if (mainScreen != null && mainScreen.get() == context) {
            mainScreen = null;
        }
    }
}
