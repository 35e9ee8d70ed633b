package com.torvizo.wkhelper.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The package of the default input method.
 */
public final class InputMethodHelper {

    private InputMethodHelper() {
    }

    /** The part of the default input method id ("package/class") before "/", or "". */
    public static String getDefaultInputMethodPackage(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }
}
