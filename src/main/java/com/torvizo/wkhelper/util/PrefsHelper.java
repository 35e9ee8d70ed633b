package com.torvizo.wkhelper.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's one preferences file. Missing keys read as "", 0, 0L or the given
 * default. Writes are committed at once (the crash handler writes just before the process ends).
 */
public final class PrefsHelper {
    private static final String FILE = "wkhelper_prefs";

    private PrefsHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Reads the key with the type of def (String, Integer, Long or Boolean); any other type of
     * def is returned as it is.
     */
    public static Object getValue(Context context, String key, Object def) {
        SharedPreferences p = prefs(context);
        if (def instanceof String) {
            return p.getString(key, (String) def);
        } else if (def instanceof Integer) {
            return p.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            return p.getLong(key, (Long) def);
        } else if (def instanceof Boolean) {
            return p.getBoolean(key, (Boolean) def);
        }
        return def;
    }

    /**
     * Stores the value under its runtime type; null and other types are stored as their string.
     */
    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? "" : value.toString());
        }
        editor.commit();
    }
}
