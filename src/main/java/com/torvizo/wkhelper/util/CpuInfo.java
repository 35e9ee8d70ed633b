package com.torvizo.wkhelper.util;

import android.os.Build;

/**
 * The CPU family the player libraries are chosen by: 50 = x86, 60 = ARMv7, 70 = ARMv8 (arm64),
 * 0 = unknown. (The callers also know 61/71, ARM with NEON/ASIMD; both choose as 60/70 do.)
 */
public final class CpuInfo {

    private CpuInfo() {
    }

    @SuppressWarnings("deprecation")
    public static int getArchType() {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        if (abi == null) {
            return 0;
        }
        abi = abi.toLowerCase();
        if (abi.startsWith("x86")) {
            return 50;
        }
        if (abi.startsWith("arm64")) {
            return 70;
        }
        if (abi.startsWith("armeabi-v7a")) {
            return 60;
        }
        return 0;
    }
}
