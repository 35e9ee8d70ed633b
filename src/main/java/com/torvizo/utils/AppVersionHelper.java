package com.torvizo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import java.util.List;

/**
 * Package manager look-ups. Those about one package throw an IllegalArgumentException when the
 * package is not installed.
 */
public final class AppVersionHelper {
    private static final AppVersionHelper instance = new AppVersionHelper();

    private AppVersionHelper() {
    }

    public static AppVersionHelper getInstance() {
        return instance;
    }

    public static List<ResolveInfo> queryActivities(Context context, Intent intent, int flags) {
        return context.getPackageManager().queryIntentActivities(intent, flags);
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package's launch intent, null when it has none or is not installed. */
    public Intent getLaunchIntent(Context context, String pkg) {
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    public PackageInfo getPackageInfo(Context context, String pkg) {
        return packageInfo(context, pkg, 0);
    }

    public int getVersionCode(Context context, String pkg) {
        return getPackageInfo(context, pkg).versionCode;
    }

    public String getVersionName(Context context, String pkg) {
        return getPackageInfo(context, pkg).versionName;
    }

    public String getPackageLabel(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(getPackageInfo(context, pkg).applicationInfo).toString();
    }

    public List<PackageInfo> getInstalledPackages(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }

    @SuppressWarnings("deprecation")
    public Signature[] getSignatures(Context context, String pkg) {
        return packageInfo(context, pkg, PackageManager.GET_SIGNATURES).signatures;
    }

    private static PackageInfo packageInfo(Context context, String pkg, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("not installed: " + pkg, e);
        }
    }
}
