/*
 * Fetches remote feature settings, keeps them in shared preferences and reads them back.
 * requestSettings sends the channel and version code to the initsetting endpoint. It copies each
 * known field of the response's "data" object into preferences under the same key, then broadcasts
 * ACTION_SETTINGS_UPDATED. getSetting and getQqGroupUrl read those stored values through the
 * context inherited from BaseConfig, returning an empty string or a built-in group link when
 * nothing is available. One instance is created lazily through getInstance.
 */
package com.torvizo.wkhelper.util;

import android.content.Intent;
import android.text.TextUtils;

import com.torvizo.tools.ChannelHelper;
import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.Header;
import com.torvizo.http.core.ResponseCallback;
import com.torvizo.wkhelper.BaseActivity;
import com.torvizo.wkhelper.BaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSettings extends BaseConfig {
    private static RemoteSettings instance;
    /**
     * Resolved once at class load to the API base plus /box/initsetting.
     */
    private static final String funSwitchUrl = UrlConfig.getApiUrl(UrlConfig.API_FUN_SWITCH);
    private RemoteSettings(){}
    /**
     * Lazily creates the instance. The second null check under the class lock stops two threads
     * that both saw null from each creating one.
     */
    public static RemoteSettings getInstance() {
        if( null == instance ){
            synchronized (RemoteSettings.class){
                if( null == instance )
                    instance = new RemoteSettings();
            }
        }
        return instance;
    }

    /**
     * Returns "" for an empty key or when no context is set. Otherwise it returns whatever
     * PrefsHelper holds for the key, e.g. the "qq" value after a successful request.
     */
    public final String getSetting(String key){
        if(!TextUtils.isEmpty(key) && null != context) {
            return PrefsHelper.getString(context, key);
        }

        return "";
    }

    @Override
    protected final void onPrepare() {

    }

    @Override
    protected final void requestSettings() {
        ApiParams params = new ApiParams();
        params.put("c", ChannelHelper.getChannel(context));
        params.put("v", DeviceUtil.getVersionCode(context, context.getPackageName()));
        // c carries the channel from ChannelHelper, and v carries the version code of this
        // package.
        WkHttpClient.getInstance().get(funSwitchUrl, params, new ResponseCallback() {

            @Override
            public final void onFailure(int status, byte[] body,
                                      Throwable throwable) {

            }

            @Override
            public final void onSuccess(int status, Header[] headers, byte[] body) {
                // Decoded with the platform default charset. An empty body stops here without
                // writing preferences or broadcasting.
                String response = new String(body);
                if(TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    // getJSONObject throws when "data" is missing, so the catch below skips every
                    // write and the broadcast.
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("data");

                    // optString yields "" for an absent key, and that "" is passed on to
                    // PrefsHelper for the key.
                    String dsj_hint = jsonObj.optString("dsj_hint");
                    PrefsHelper.putString(context, "dsj_hint", dsj_hint);

                    String qq = jsonObj.optString("qq");
                    PrefsHelper.putString(context, "qq", qq);

                    String three_jar_add = jsonObj.optString("three_jar_add");
                    PrefsHelper.putString(context, "three_jar_add", three_jar_add);

                    String childlockbg = jsonObj.optString("childlockbg");
                    PrefsHelper.putString(context, "childlockbg", childlockbg);

                    String qqGroupUrl = jsonObj.optString("qq_group_url");
                    PrefsHelper.putString(context, "qq_group_url", qqGroupUrl);

                    String qrCodeUrl = jsonObj.optString("qrcodeurl");
                    PrefsHelper.putString(context, "qrcodeurl", qrCodeUrl);

                    // Turns each literal backslash-and-n pair from the server into a real line
                    // break, so Scan\nto join, written with a backslash and an n, becomes two
                    // lines.
                    String qrCodeDescription = jsonObj.optString("qrcodedescription").replace("\\n", "\n");
                    PrefsHelper.putString(context, "qrcodedescription",qrCodeDescription);

                    // Sent only after all seven values have been written.
                    Intent intent = new Intent(BaseActivity.ACTION_SETTINGS_UPDATED);
                    if (context != null) {
                        context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Prefers the group link stored by requestSettings. An empty or missing value, or no context,
     * falls back to the built-in link.
     */
    public final String getQqGroupUrl(){
        if(null != context){
            String qqGroupUrl = PrefsHelper.getString(context,"qq_group_url");
            if( !TextUtils.isEmpty(qqGroupUrl) )
                return qqGroupUrl;
        }
        return "http://jq.qq.com/?_wv=1027&k=2AVL2xJ";
    }

}
