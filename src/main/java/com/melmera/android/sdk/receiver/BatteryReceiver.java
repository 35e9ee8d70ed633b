package com.melmera.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Hands the battery level of each ACTION_BATTERY_CHANGED to its listener.
 */
public final class BatteryReceiver extends BroadcastReceiver {

    public interface BatteryListener {
        void onLevelChanged(int level);
    }

    public BatteryListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) && listener != null) {
            listener.onLevelChanged(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        }
    }
}
