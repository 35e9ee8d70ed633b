package com.torvizo.wkhelper.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the data partition and of external storage, in bytes; 0 when unknown.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static long getInternalAvailableBytes() {
        return availableBytes(Environment.getDataDirectory());
    }

    public static long getExternalAvailableBytes() {
        return availableBytes(Environment.getExternalStorageDirectory());
    }

    @SuppressWarnings("deprecation")
    private static long availableBytes(File dir) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            return 0;
        }
    }
}
