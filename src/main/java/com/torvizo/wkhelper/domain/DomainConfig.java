/*
 * Holds a replacement API host that rewrites URLs through replaceHost. onPrepare restores the last
 * host from preferences using the inherited context. requestSettings fetches a new one from the
 * domain endpoint and saves it both in memory and in preferences. The class is a lazily created
 * singleton.
 */
package com.torvizo.wkhelper.domain;

import android.content.Context;
import android.text.TextUtils;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.SimpleJsonListener;
import com.torvizo.utils.AppVersionHelper;
import com.torvizo.tools.ChannelHelper;
import com.torvizo.wkhelper.BaseConfig;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainConfig extends BaseConfig {
    /**
     * Null or empty means replaceHost leaves URLs unchanged.
     */
    String host;

    public static DomainConfig getInstance() {
        if (instance == null) {
            // The lock is only taken while no instance exists yet; the second null check stops two
            // threads from both creating one.
            synchronized (DomainConfig.class) {
                if (instance == null) {
                    instance = new DomainConfig();
                }
            }
        }
        return instance;
    }

    private static DomainConfig instance;

    private DomainConfig() {
    }
    public final String replaceHost(String url) {
        if (!TextUtils.isEmpty(host)) {
            return url.replace("mainhost.example", host);
        } else {
            return url;
        }
    }

    @Override
    protected final void onPrepare() {
        // Lets replaceHost use the previously fetched host before any network reply arrives.
        host = PrefsHelper.getString(context, "BACKUP_API_INTERFACE_HOST");
    }

    private static String buildQuery(Context appContext) {
        String thisQuery = "";
        if (appContext != null) {
            // Stays -1 if the version lookup throws, giving e.g. "?c=<channel>&v=-1&dev=android".
            // A null context gives an empty query.
            int versionCode = -1;
            try {
                versionCode = AppVersionHelper.getInstance().getVersionCode(appContext, appContext.getPackageName());
            } catch (Exception ignore) {
            }
            thisQuery = "?c=" + ChannelHelper.getChannel(appContext)
                    + "&v=" + versionCode
                    + "&dev=android";
        }
        return thisQuery;
    }
    @Override
    protected final void requestSettings() {
        WkHttpClient.getInstance()
                .get("https://api.confighost.example:20000/setting/domain"
                        + buildQuery(context), null, new SimpleJsonListener() {
                    // Array replies and failures are ignored, so the current host is kept.
                    @Override
                    public final void onSuccess(JSONArray jsonData) {

                    }

                    @Override
                    public final void onFailure() {

                    }

                    @Override
                    public final void onSuccess(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            final JSONObject hostJson = jsonObject.optJSONObject("data");
                            if (hostJson != null) {
                                // optString returns "" for a missing key, so host and the stored
                                // value become empty and URLs stay unrewritten.
                                host = hostJson.optString("host").trim();
                                PrefsHelper.putString(context, "BACKUP_API_INTERFACE_HOST", host);
                            }
                        }
                    }
                });
    }


}
