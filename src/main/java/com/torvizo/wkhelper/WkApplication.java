package com.torvizo.wkhelper;

import android.app.Application;
import android.os.Handler;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torvizo.control.RemoteManager;
import com.torvizo.http.WkHttpClient;
import com.torvizo.wkhelper.domain.DomainConfig;
import com.torvizo.wkhelper.stat.StatManager;
import com.torvizo.wkhelper.util.RemoteSettings;

import java.io.File;

/**
 * The app's Application (manifest android:name): sets up, in this order, the HTTP client, the remote control's
 * context and handler, the image loader, the server host and switches, the stats and the crash handler.
 */
public class WkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WkHttpClient.getInstance().init(new File(getCacheDir(), "http"));
        RemoteManager.application = this;
        RemoteManager.handler = new Handler();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        DomainConfig.getInstance().init(this);
        RemoteSettings.getInstance().init(this);
        StatManager.getInstance().init(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
