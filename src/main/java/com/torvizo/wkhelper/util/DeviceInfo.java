package com.torvizo.wkhelper.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * The name this box shows to the phone.
 */
public final class DeviceInfo {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface UpdateListener {
        void onUpdated();
    }

    private DeviceInfo() {
    }

    /** Tells the listener, later on the main thread, that getDeviceName is current. */
    public static void requestInfo(Context context, final UpdateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdated();
            }
        });
    }

    /** The known name of this model of box or TV, else the model. */
    public static String getDeviceName(Context context) {
        return DeviceUtil.getDeviceName(Build.MODEL);
    }
}
