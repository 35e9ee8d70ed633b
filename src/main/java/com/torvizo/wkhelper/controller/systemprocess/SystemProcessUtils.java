package com.torvizo.wkhelper.controller.systemprocess;

import android.content.Context;
import android.os.Build;

/**
 * Which boxes the platform-signed plugin exists for: the MiBox1, MiBox1S and i71 families
 * (UrlConfig DOWN1_PLUGIN_*).
 */
public final class SystemProcessUtils {

    private SystemProcessUtils() {
    }

    public static boolean isSupported(Context context) {
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase().replace(" ", "");
        return model.startsWith("mibox1") || model.contains("i71");
    }
}
