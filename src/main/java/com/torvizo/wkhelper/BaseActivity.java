package com.torvizo.wkhelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base of the screens that show the download QR code: it reloads the code when the server
 * settings change (RemoteSettings broadcasts ACTION_SETTINGS_UPDATED).
 */
public class BaseActivity extends Activity {
    public static final String ACTION_SETTINGS_UPDATED = "com.torvizo.wkhelper.ACTION_SETTINGS_UPDATED";

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadQrCode();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(settingsReceiver, new IntentFilter(ACTION_SETTINGS_UPDATED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(settingsReceiver);
        super.onDestroy();
    }

    /** Shows the QR code; screens that have one override this. */
    protected void loadQrCode() {
    }
}
