package com.torvizo.wkhelper.util;

import android.content.Context;
import android.os.Environment;

import com.torvizo.http.WkHttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: writable locations, unzip and md5.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A file named name in dir on external storage when that is writable, else in filesDir/dir.
     * The folder is created first.
     */
    @SuppressWarnings("deprecation")
    public static File getWritableFile(String dir, String name, Context context) {
        File folder = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            folder = new File(Environment.getExternalStorageDirectory(), dir);
        }
        if (folder == null || !isWritableDir(folder)) {
            folder = new File(context.getFilesDir(), dir);
            folder.mkdirs();
        }
        return new File(folder, name);
    }

    public static boolean isWritableDir(File dir) {
        dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Extracts every entry of zip into destDir (created when missing). Entries that would land
     * outside destDir are skipped. True when the archive held at least one file.
     */
    public static Boolean unzip(File zip, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        String destPath = dest.getCanonicalPath() + File.separator;
        boolean any = false;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
                any = true;
            }
        } finally {
            in.close();
        }
        return Boolean.valueOf(any);
    }

    /**
     * Lower-case hex MD5 of the whole stream; the stream is read to its end but not closed.
     */
    public static String md5Hex(InputStream in) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Lower-case hex MD5 of the file, "" when it cannot be read. */
    public static String md5Hex(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return md5Hex(in);
        } catch (IOException e) {
            return "";
        } finally {
            WkHttpClient.closeInputStream(in);
        }
    }
}
