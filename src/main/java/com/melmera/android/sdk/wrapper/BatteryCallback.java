/*
 * Relays battery level changes from the receiver's listener into the native SDK's setBattery call.
 */
package com.melmera.android.sdk.wrapper;

import com.melmera.android.sdk.receiver.BatteryReceiver;

public final class BatteryCallback implements BatteryReceiver.BatteryListener {
    final SDKInterface sdk;

    public BatteryCallback(SDKInterface sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onLevelChanged(int level) {
        // Levels reported before the native library loads are dropped, not queued.
        if (sdk.loaded) {
            sdk.setBattery(level);
        }
    }
}
