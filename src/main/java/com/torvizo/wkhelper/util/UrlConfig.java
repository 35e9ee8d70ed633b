/*
 * Builds the full URLs the app calls from short string keys. Four hosts are each passed once
 * through DomainConfig.replaceHost when the class loads. Three static tables map keys to paths:
 * API endpoints, plugin APK files and remote-control store pages. Every getter follows the same
 * rule: an empty or null key returns a bare host, a key absent from its table returns an empty
 * string, and a known key returns a host plus the path. getShareUrl puts the web host, instead of
 * the API host, in front of a known API path.
 */
package com.torvizo.wkhelper.util;

import android.text.TextUtils;

import com.torvizo.wkhelper.domain.DomainConfig;

import java.util.HashMap;
import java.util.Map;

public final class UrlConfig {
	
	/**
	 * These hosts are evaluated when the class loads, so the DomainConfig instance is consulted
	 * before any URL is built. Being final, they are not recomputed afterwards.
	 */
	private static final String apiHost = DomainConfig.getInstance().replaceHost("https://api.remotebox.example");
	public static final String webHost = DomainConfig.getInstance().replaceHost("http://u.remotebox.example");
	public static final String yaokongHost = DomainConfig.getInstance().replaceHost("http://yaokong.remotebox.example");
	private static final String downloadHost = DomainConfig.getInstance().replaceHost("http://down1.remotebox.example");

	/**
	 * Each key constant equals its own name, and lookups match the exact string, so callers pass
	 * these constants.
	 */
	public static final String API_REPORT_BOX = "API_REPORT_BOX";
	public static final String API_SIDE_BAR = "API_SIDE_BAR";
	public static final String API_SETTING_PKG = "API_SETTING_PKG";
	public static final String API_SETTING_PKG_UPLOAD = "API_SETTING_PKG_UPLOAD";
	public static final String API_FUN_SWITCH = "API_FUN_SWITCH";
	public static final String ADB_UPLOAD = "ADB_UPLOAD";
	public static final String API_TV_IMAGE = "API_TV_IMAGE";
	public static final String API_INIT_PERIOD = "API_INIT_PERIOD";
	public static final String DOWNLOAD_SOURCE = "DOWNLOAD_SOURCE";
	public static final String API_DANMAKU = "API_DANMAKU";
	public static final String API_APP_UPDATE = "API_APP_UPDATE";
	public static final String API_SERVER_UPDATE = "API_SERVER_UPDATE";
	public static final String API_CIBN_TRY_SEE_END = "API_CIBN_TRY_SEE_END";


	public static final String DOWN1_PLUGIN_MIBOX1 = "DOWN1_PLUGIN_MIBOX1";
	public static final String DOWN1_PLUGIN_MIBOX1S = "DOWN1_PLUGIN_MIBOX1S";
	public static final String DOWN1_PLUGIN_I71 = "DOWN1_PLUGIN_I71";
	public static final String YAOKONG_TUZI = "YAOKONG_TUZI";
	public static final String YAOKONG_VST = "YAOKONG_VST";
	public static final String YAOKONG_MORETV = "YAOKONG_MORETV";
	public static final String YAOKONG_MHT = "YAOKONG_MHT";
	public static final String YAOKONG_SUNING = "YAOKONG_SUNING";
	public static final String YAOKONG_QIHU = "YAOKONG_QIHU";
	public static final String YAOKONG_CIBN = "YAOKONG_CIBN";

	/**
	 * Filled only in the static block below; the code here only reads it after that.
	 */
	private static Map<String, String> yaokongPaths = new HashMap<>();

	static {
		yaokongPaths.put(YAOKONG_TUZI, "/appstore/yaokong.php?p=tuzi");
		yaokongPaths.put(YAOKONG_VST, "/appstore/yaokong.php?p=vst");
		yaokongPaths.put(YAOKONG_MORETV, "/appstore/yaokong.php?p=moretv");
		yaokongPaths.put(YAOKONG_MHT, "/appstore/yaokong.php?p=mht");
		yaokongPaths.put(YAOKONG_SUNING, "/appstore/yaokong.php?p=suning");
		// The key YAOKONG_QIHU maps to p=qihusafe, not to a value matching its key name.
		yaokongPaths.put(YAOKONG_QIHU, "/appstore/yaokong.php?p=qihusafe");
		yaokongPaths.put(YAOKONG_CIBN, "/appstore/yaokong.php?p=cibn");
	}

	private static Map<String, String> pluginPaths = new HashMap<>();

	static {
		pluginPaths.put(DOWN1_PLUGIN_MIBOX1, "/yaokongapk/xiaomione_plugin.apk");
		pluginPaths.put(DOWN1_PLUGIN_MIBOX1S, "/yaokongapk/xiaomiones_plugin.apk");
		pluginPaths.put(DOWN1_PLUGIN_I71, "/yaokongapk/i71_plugin.apk");
	}

	private static Map<String, String> apiPaths = new HashMap<>();

	static {
		apiPaths.put(API_REPORT_BOX, "/report/box1");
		apiPaths.put(API_SIDE_BAR, "/recommend/sidebar1");
		apiPaths.put(API_SETTING_PKG, "/box/setpkg");
		apiPaths.put(API_SETTING_PKG_UPLOAD, "/box/pkgreport");
		apiPaths.put(API_FUN_SWITCH, "/box/initsetting");
		apiPaths.put(ADB_UPLOAD, "/report/adb");
		apiPaths.put(API_TV_IMAGE, "/box/tvimg");
		apiPaths.put(API_INIT_PERIOD, "/box/initperiod");
		apiPaths.put(DOWNLOAD_SOURCE, "/box/downsource");
		apiPaths.put(API_DANMAKU, "/danmu/commentList");
		apiPaths.put(API_APP_UPDATE,"/appstore/my2");
		apiPaths.put(API_SERVER_UPDATE,"/tvupdate.php");
		apiPaths.put(API_CIBN_TRY_SEE_END, "/dianbo/recommendtv");
	}

	/**
	 * Supplies the host that every API getter puts in front of its path, and that they return
	 * alone for an empty key.
	 */
	private static String getBaseApiUrl() {
		if ("client".trim().toLowerCase().equals("zhegequdaoshiceshi")) {
			return "http://test.api.remotebox.example";
		} else {
			return apiHost;
		}
	}

	/**
	 * Example: getApiUrl(API_FUN_SWITCH) returns the API host followed by /box/initsetting.
	 * getApiUrl("other") returns "", and getApiUrl(null) returns the host alone.
	 */
	public static String getApiUrl(String key) {
		if (TextUtils.isEmpty(key)) {
            return getBaseApiUrl();
        }
		if (!apiPaths.containsKey(key)) {
            return "";
        }

        return getBaseApiUrl() + apiPaths.get(key);
    }

	/**
	 * Example: getPluginUrl(DOWN1_PLUGIN_I71) gives the download host plus
	 * /yaokongapk/i71_plugin.apk, and an unknown key gives "".
	 */
	public static String getPluginUrl(String key) {
		if (TextUtils.isEmpty(key)) {
			return downloadHost;
		}
		if (!pluginPaths.containsKey(key)) {
			return "";
		}
		return downloadHost + pluginPaths.get(key);
	}

	/**
	 * Applies the same three cases to yaokongPaths, e.g. YAOKONG_CIBN gives the yaokong host plus
	 * /appstore/yaokong.php?p=cibn.
	 */
	public static String getYaokongUrl(String key) {
		if (TextUtils.isEmpty(key)) {
			return yaokongHost;
		}
		if (!yaokongPaths.containsKey(key)) {
			return "";
		}
		return yaokongHost + yaokongPaths.get(key);
	}

	/**
	 * Returns the same result as getApiUrl for every key, including empty and unknown ones.
	 */
	public static String getApiUrlFallback(String key) {
		if (TextUtils.isEmpty(key)) {
            return getBaseApiUrl();
        }
		if (!apiPaths.containsKey(key)) {
            return "";
        }

        return getBaseApiUrl() + apiPaths.get(key);
    }

	/**
	 * Also returns the same result as getApiUrl for every key.
	 */
	public static String getApiUrlDefault(String key) {
		if (TextUtils.isEmpty(key)) {
            return getBaseApiUrl();
        }
		if (!apiPaths.containsKey(key)) {
            return "";
        }
		
		return getBaseApiUrl() + apiPaths.get(key);
	}

	/**
	 * Reuses the API path table with the web host in front, e.g. API_TV_IMAGE gives the web host
	 * plus /box/tvimg. An empty key still returns the API host.
	 */
	public static String getShareUrl(String key) {
		if (TextUtils.isEmpty(key)) {
            return getBaseApiUrl();
        }
		if (!apiPaths.containsKey(key)) {
            return "";
        }
		
		return webHost + apiPaths.get(key);
	}
}
