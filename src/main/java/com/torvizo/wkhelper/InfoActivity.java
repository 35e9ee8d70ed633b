package com.torvizo.wkhelper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.TextView;

import com.torvizo.tools.ChannelHelper;
import com.torvizo.wkhelper.controller.ControllerManager;
import com.torvizo.wkhelper.controller.systemprocess.SystemProcessUtils;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.FileUtils;

import java.io.File;

/**
 * The hidden diagnostics page (seven clicks on the device row of the settings): the facts support asks
 * for. BACK closes it.
 */
public class InfoActivity extends Activity {
    private static final String PLUGIN_PACKAGE = "com.torvizo.wkhelper.remoteplugin2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        show(R.id.device_info_model, "Model: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        show(R.id.device_info_host, "Host: " + Build.HOST);
        boolean adb = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
        show(R.id.device_info_adb, "ADB: " + (adb ? "on" : "off"));
        show(R.id.device_info_root, "Root: " + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ? "yes" : "no"));
        String control = ControllerManager.getCurrentControllerName();
        show(R.id.device_info_control, "Control module: " + (TextUtils.isEmpty(control) ? "none" : control));

        PackageInfo plugin = null;
        try {
            plugin = getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        show(R.id.device_info_plugin, "Plugin: " + (plugin == null ? "not installed" : plugin.versionName));
        show(R.id.device_info_plugin_match, "Plugin made for this box: " + (SystemProcessUtils.isSupported(this) ? "yes" : "no"));
        show(R.id.device_info_plugin_md5, "Plugin MD5: " + (plugin == null ? "-" : FileUtils.md5Hex(new File(plugin.applicationInfo.sourceDir))));

        show(R.id.device_info_net, "Network: " + networkName(this) + "  IP: " + DeviceUtil.getEthernetIp() + " " + DeviceUtil.getWifiIp());
        show(R.id.device_info_channel, "Channel: " + ChannelHelper.getChannel(this));
        show(R.id.device_info_storage_title, "Free space");
        show(R.id.device_info_storage_detail1, "Internal: " + DeviceUtil.getStorageSpaceMb(Environment.getDataDirectory().getPath()) + " MB");
        show(R.id.device_info_storage_detail2, "External: " + DeviceUtil.getStorageSpaceMb(Environment.getExternalStorageDirectory().getPath()) + " MB");
        show(R.id.device_info_storage_detail3, "Memory: " + Formatter.formatShortFileSize(this, DeviceUtil.getAvailMemory(this))
                + " of " + Formatter.formatShortFileSize(this, DeviceUtil.getTotalMemory(this)));
    }

    private void show(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private static String networkName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "none" : info.getTypeName();
    }
}
