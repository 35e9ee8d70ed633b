package com.torvizo.http;

import android.util.Log;

import java.util.Locale;

/**
 * Logging of the HTTP layer, tag "WKHttpClient". Debug lines carry URLs with device ids, so they
 * are written only when the tag is loggable at DEBUG (adb shell setprop log.tag.WKHttpClient DEBUG).
 */
public final class HttpLog {
    private static final String TAG = "WKHttpClient";

    private HttpLog() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void debug(String format, Object... args) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }
}
