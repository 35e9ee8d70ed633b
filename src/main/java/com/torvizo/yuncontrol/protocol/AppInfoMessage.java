package com.torvizo.yuncontrol.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the TV's app list (message 20000), a JSON object such as
 * {"name":"com.yunos.idc.appstore","mid":12} or {"name":"RemoteControlServer","version":2100200800}.
 */
final class AppInfoMessage {
    String raw;
    int mid;
    int version;

    /**
     * Takes mid from the app store's entry and version from the RemoteControlServer entry; other text is
     * ignored.
     */
    void parse(String json) {
        try {
            JSONObject entry = new JSONObject(json);
            String name = entry.optString("name");
            if (name.contains("com.yunos.idc.appstore")) {
                mid = entry.optInt("mid");
            }
            if (name.contains("RemoteControlServer")) {
                version = entry.optInt("version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
