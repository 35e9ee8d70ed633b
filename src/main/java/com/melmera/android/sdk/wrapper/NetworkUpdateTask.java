/*
 * Timer task that reads the current network type through NetworkUtils and pushes it to the native
 * SDK on each run.
 */
package com.melmera.android.sdk.wrapper;

import android.content.Context;

import com.melmera.android.sdk.network.NetworkUtils;

import java.util.TimerTask;

public final class NetworkUpdateTask extends TimerTask {
    final SDKInterface sdk;
    final Context context;

    public NetworkUpdateTask(SDKInterface sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
    }

    @Override
    public final void run() {
        // Until the library loads, each run does nothing.
        if (sdk.loaded) {
            sdk.setNetWork(NetworkUtils.getNetworkType(context));
        }
    }
}
