package com.torvizo.devicedetect;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores the screenshots a device sends.
 */
public final class ScreenshotUtils {

    /**
     * The folder name under the app's files folder, created when missing.
     */
    public static File getDirectory(String name, Context context) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the JPEG to a new timestamped file in dir and returns its path; null without a folder or when the
     * write fails.
     */
    public static String save(byte[] jpeg, File dir) {
        if (dir == null) {
            return null;
        }
        File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jpeg);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
