package com.torvizo.devicedetect;

import android.app.Application;
import android.content.pm.PackageManager;

import com.torvizo.control.RemoteManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * What the controls tell a device about this one: its address and this app's version.
 */
public final class DeviceInfo {

    /**
     * This device's IPv4 address on wlan0, else on eth0; "" when neither has one.
     */
    public static String getLocalIp() {
        String ip = interfaceIp("wlan0");
        return ip.length() > 0 ? ip : interfaceIp("eth0");
    }

    private static String interfaceIp(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            if (networkInterface != null) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This app's versionCode; 0 before RemoteManager.application is set.
     */
    public static int getVersion() {
        Application application = RemoteManager.application;
        if (application != null) {
            try {
                return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
