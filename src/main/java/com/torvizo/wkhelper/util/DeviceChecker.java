package com.torvizo.wkhelper.util;

import android.os.Build;

/**
 * Maker checks, done once: false when the build names Hisense or Jamdeo.
 */
public final class DeviceChecker {
    public static final boolean hisenseAbsent = !buildNames("hisense");
    public static final boolean jamdeoAbsent = !buildNames("jamdeo");

    private DeviceChecker() {
    }

    private static boolean buildNames(String maker) {
        String text = (Build.BRAND + " " + Build.MANUFACTURER + " " + Build.FINGERPRINT).toLowerCase();
        return text.contains(maker);
    }
}
