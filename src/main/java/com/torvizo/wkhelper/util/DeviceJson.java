package com.torvizo.wkhelper.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.torvizo.utils.AppVersionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The device description the server chooses the settings package by.
 */
public final class DeviceJson {

    private DeviceJson() {
    }

    /** model, host, brand, manufacturer, product, device, sdk and the launcher packages. */
    public static String build(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("model", Build.MODEL);
            json.put("host", Build.HOST);
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("product", Build.PRODUCT);
            json.put("device", Build.DEVICE);
            json.put("sdk", Build.VERSION.SDK_INT);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            Set<String> pkgs = new LinkedHashSet<String>();
            for (ResolveInfo info : AppVersionHelper.queryActivities(context, intent, 0)) {
                pkgs.add(info.activityInfo.packageName);
            }
            json.put("pkgs", new JSONArray(pkgs));
        } catch (JSONException e) {
            // put with a non-null key does not throw
        }
        return json.toString();
    }

    public static boolean isSystemApp(PackageInfo info) {
        return info.applicationInfo != null && (info.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
