package com.torvizo.wkhelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torvizo.BootstrapService;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.screensaver.ScreenSaverManager;
import com.torvizo.wkhelper.stat.StatManager;
import com.torvizo.wkhelper.update.UpdateService;

/**
 * The app's long-lived service, started by MainActivity and ProxyActivity1 (also after a crash): keeps the
 * process in the foreground and starts the stat ping, the screensaver data, the update check, the server
 * library and the key controller once.
 */
public class RemoteService extends Service {

    ScreenSaverManager screenSaver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BootstrapService.startForegroundNotification(this);
        startService(new Intent(this, BootstrapService.class));
        StatManager stat = StatManager.getInstance();
        stat.handler.post(stat.statRunnable);
        screenSaver = new ScreenSaverManager(this);
        startService(new Intent(this, UpdateService.class));
        ServerLibraryLoader.getInstance(getApplication());
        AppHolder.getInstance().controllers.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
