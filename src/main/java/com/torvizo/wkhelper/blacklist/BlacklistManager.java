package com.torvizo.wkhelper.blacklist;

import com.torvizo.control.RemoteManager;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.json.JSONArray;

/**
 * Keeps the server's app blacklist (the "app_blacklist" of the screensaver data) in the preferences.
 */
public final class BlacklistManager {

    static final String KEY_APP_BLACKLIST = "app_blacklist";

    public static void updateBlacklist(JSONArray blacklist) {
        PrefsHelper.putString(RemoteManager.application, KEY_APP_BLACKLIST, blacklist.toString());
    }
}
