/*
 * Loads the native libys-jni.so on a background thread, preferring the app's native library
 * directory over the system library path. A successful load sets the shared loaded flag that the
 * battery, connectivity and timer callbacks check.
 */
package com.melmera.android.sdk.wrapper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

public final class LibraryLoaderThread extends Thread {
    final SDKInterface sdk;
    final Context context;

    public LibraryLoaderThread(SDKInterface sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            String libs = appInfo.nativeLibraryDir + "/libys-jni.so";
            File extFile = new File(libs);
            File systemFile = new File("/system/lib/libys-jni.so");
            // If neither file exists, loadLibrary is never called and loaded keeps its prior
            // value.
            if (extFile.exists()) {
                sdk.loadLibrary(libs);
            } else if (systemFile.exists()) {
                sdk.loadLibrary("/system/lib/libys-jni.so");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Raised if the app's own package lookup fails, so no load is attempted.
            e.printStackTrace();
        }
    }
}
