package com.torvizo.wkhelper.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.torvizo.wkhelper.pushscreen.PushScreenVideoNewActivity;

/**
 * Tells the listener, on the main thread, when the network connection changes.
 */
@SuppressWarnings("deprecation")
public final class NetworkMonitor {
    private static NetworkMonitor instance;
    public NetworkListener listener;
    /** The playing push-screen player's sink for the phone's commands (what, arg1, obj); null when none plays. */
    public PushScreenVideoNewActivity.MessageDispatcher messageDispatcher;

    public interface NetworkListener {
        void onChanged();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the sticky state handed over at registration is no change
            if (isInitialStickyBroadcast()) {
                return;
            }
            NetworkListener l = listener;
            if (l != null) {
                l.onChanged();
            }
        }
    };

    private NetworkMonitor() {
    }

    /** The first call starts watching the connection, on the application context. */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor();
            context.getApplicationContext().registerReceiver(instance.receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return instance;
    }
}
