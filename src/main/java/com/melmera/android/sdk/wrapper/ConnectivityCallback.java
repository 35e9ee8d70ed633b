/*
 * Relays connectivity state changes from the receiver's listener into the native SDK's setNetWork
 * call.
 */
package com.melmera.android.sdk.wrapper;

import com.melmera.android.sdk.receiver.ConnectivityReceiver;

public final class ConnectivityCallback implements ConnectivityReceiver.ConnectivityListener {
    final SDKInterface sdk;

    public ConnectivityCallback(SDKInterface sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onConnectivityChanged(int state) {
        // A native method cannot run before its library loads, so earlier changes are discarded.
        if (sdk.loaded) {
            sdk.setNetWork(state);
        }
    }
}
