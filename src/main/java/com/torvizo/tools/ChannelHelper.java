package com.torvizo.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The packaging channel and the carrier/country of the box.
 */
public final class ChannelHelper {
    /** The manifest meta-data that names the channel the build was packaged for. */
    static final String CHANNEL_META = "UMENG_CHANNEL";
    static final String DEFAULT_CHANNEL = "client";

    private ChannelHelper() {
    }

    /** The channel from the manifest meta-data, "client" when there is none. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object value = meta.get(CHANNEL_META);
                if (value != null && !TextUtils.isEmpty(value.toString())) {
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package: cannot happen
        }
        return DEFAULT_CHANNEL;
    }

    /** The SIM's MCC+MNC, else the network's, "" when there is none. */
    public static String getOperatorCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String code = tm.getSimOperator();
        if (TextUtils.isEmpty(code)) {
            code = tm.getNetworkOperator();
        }
        return code == null ? "" : code;
    }

    /** The SIM's country ISO code, else the network's, else the locale's country. */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = null;
        if (tm != null) {
            code = tm.getSimCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return code;
    }
}
