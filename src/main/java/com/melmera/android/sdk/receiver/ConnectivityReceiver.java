package com.melmera.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melmera.android.sdk.network.NetworkUtils;

/**
 * Hands the active network type (NetworkUtils.getNetworkType) of each CONNECTIVITY_ACTION to its listener.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnectivityChanged(int state);
    }

    public ConnectivityListener listener;

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && listener != null) {
            listener.onConnectivityChanged(NetworkUtils.getNetworkType(context));
        }
    }
}
