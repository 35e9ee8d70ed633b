package com.torvizo.wkhelper.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The CPU family the player libraries are chosen by: 50 = x86, 60/61 = ARMv7 without/with
 * NEON, 70/71 = ARMv8 (arm64) without/with ASIMD, 0 = unknown.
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
        String features = readFeatures();
        if (abi.startsWith("arm64")) {
            return features.contains("asimd") ? 71 : 70;
        }
        if (abi.startsWith("armeabi-v7a")) {
            return features.contains("neon") ? 61 : 60;
        }
        return 0;
    }

    /** The "Features" line of /proc/cpuinfo, lower case, or "" when it cannot be read. */
    private static String readFeatures() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().startsWith("features")) {
                    return line.toLowerCase();
                }
            }
        } catch (IOException e) {
            // no cpuinfo: no features
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return "";
    }
}
