package com.torvizo.wkhelper.update;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The update server's answer: {"enabled":true,"versionCode":..,"versionName":"..","url":"..",
 * "md5":"..","desc":"..","force":false}. Missing keys read as false, 0 or "".
 */
public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;
    public int versionCode;
    public String versionName;
    public String url;
    public String md5;
    public String desc;
    public boolean force;

    public UpdateInfo(JSONObject json) {
        enabled = json.optBoolean("enabled");
        versionCode = json.optInt("versionCode");
        versionName = json.optString("versionName");
        url = json.optString("url");
        md5 = json.optString("md5");
        desc = json.optString("desc");
        force = json.optBoolean("force");
    }
}
