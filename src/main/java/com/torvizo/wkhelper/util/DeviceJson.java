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
            JSONArray pkgs = new JSONArray();
            for (ResolveInfo info : AppVersionHelper.queryActivities(context, intent, 0)) {
                String pkg = info.activityInfo.packageName;
                if (!contains(pkgs, pkg)) {
                    pkgs.put(pkg);
                }
            }
            json.put("pkgs", pkgs);
        } catch (JSONException e) {
            // put with a non-null key does not throw
        }
        return json.toString();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSystemApp(PackageInfo info) {
        return info.applicationInfo != null && (info.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
