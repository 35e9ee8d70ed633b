package com.torvizo.devicedetect;

import android.app.Application;

import com.torvizo.control.RemoteManager;
import com.torvizo.wkhelper.util.DeviceUtil;

/**
 * What the controls tell a device about this one: its address and this app's version.
 */
public final class DeviceInfo {

    /**
     * This device's IPv4 address on wlan0, else on eth0; "" when neither has one.
     */
    public static String getLocalIp() {
        String ip = DeviceUtil.getWifiIp();
        return ip.length() > 0 ? ip : DeviceUtil.getEthernetIp();
    }

    /**
     * This app's versionCode; 0 before RemoteManager.application is set.
     */
    public static int getVersion() {
        Application application = RemoteManager.application;
        return application == null ? 0 : DeviceUtil.getVersionCode(application, application.getPackageName());
    }
}
