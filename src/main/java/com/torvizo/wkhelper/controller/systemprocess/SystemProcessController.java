package com.torvizo.wkhelper.controller.systemprocess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.torvizo.utils.AppVersionHelper;
import com.torvizo.wkhelper.controller.BaseController;

/**
 * Keys and memory cleaning through the platform-signed plugin's service (ISystemProcess).
 */
public class SystemProcessController extends BaseController {
    static final String PLUGIN_PACKAGE = "com.torvizo.wkhelper.remoteplugin2";
    /** The plugin's service action (the plugin is outside code). */
    static final String PLUGIN_ACTION = "com.torvizo.wkhelper.remoteplugin2.SYSTEM_PROCESS";

    public boolean connected;
    public ISystemProcess service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new ISystemProcess.Proxy(binder);
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            service = null;
        }
    };

    @Override
    public String getName() {
        return "OEMControlModule";
    }

    @Override
    public boolean isAvailable() {
        return connected && service != null;
    }

    /** Binds the plugin's service; false when the plugin is not there. */
    @Override
    public boolean init(Context context) {
        if (!AppVersionHelper.isInstalled(context, PLUGIN_PACKAGE)) {
            return false;
        }
        Intent intent = new Intent(PLUGIN_ACTION);
        intent.setPackage(PLUGIN_PACKAGE);
        try {
            bound = context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        return bound;
    }

    @Override
    public BaseController startConfirm(Context context) {
        return this;
    }

    @Override
    public void onKeyEvent(int type, int keycode, int action) {
        inject(keycode, action);
    }

    @Override
    public void forwardKey(int type, int keycode, int action) {
        inject(keycode, action);
    }

    @Override
    public void sendKeyPress(int type, int keycode, int ext) {
        inject(keycode, KeyEvent.ACTION_DOWN);
        inject(keycode, KeyEvent.ACTION_UP);
    }

    private void inject(int keycode, int action) {
        if (isAvailable()) {
            try {
                service.injectKey(keycode, action);
            } catch (RemoteException e) {
                connected = false;
            }
        }
    }

    @Override
    public void release() {
        connected = false;
        service = null;
    }

    @Override
    public void onDestroy(Context context) {
        if (bound) {
            bound = false;
            context.getApplicationContext().unbindService(connection);
        }
        release();
    }
}
