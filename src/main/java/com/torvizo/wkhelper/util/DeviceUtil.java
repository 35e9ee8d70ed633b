/*
 * Identifies the device and the installed software, and looks up device and network facts on
 * Android boxes and TVs. A display name comes from matching Build.MODEL and Build.HOST against
 * known strings, and a settings screen is found by the same kind of matching. When no settings
 * match is known, a package name stored in preferences is used, or the device info is posted once
 * to a server. Two pairs of static flags memoize the cache check and the settings check. Other
 * helpers wrap PackageManager, ActivityManager, NetworkInterface and Wi-Fi lookups, and most turn
 * an exception into a default value.
 */
package com.torvizo.wkhelper.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.torvizo.cache.CacheManager;
import com.torvizo.utils.AppVersionHelper;
import com.torvizo.utils.RequestParams;
import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.ApiParams;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.common.StorageUtils;
import com.torvizo.wkhelper.controller.BaseController;
import com.torvizo.wkhelper.controller.ControllerManager;
import com.torvizo.wkhelper.controller.systemprocess.SystemProcessController;
import com.torvizo.wkhelper.domain.ApiClient;
import com.torvizo.wkhelper.app.AppHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Device, package and network helpers.
 */
@SuppressWarnings("deprecation")
public final class DeviceUtil {

    /**
     * Memo for isCacheReady: cacheChecked turns true on the first call, and cacheReady then keeps
     * that call's answer for the life of the process.
     */
    static private boolean cacheReady = false;
    static private boolean cacheChecked = false;
    /**
     * Memo for hasSettingsActivity: settingsResolved marks that hasSettingsEntry has been
     * computed, so the package queries and any upload run only once per process.
     */
    static private boolean settingsResolved = false;
    static private boolean hasSettingsEntry = false;

    /**
     * Maps the device model and build host to a display name for known boxes and TVs.
     * @param defaultName returned when the device is not recognized
     * @return
     */
    public static String getDeviceName(String defaultName) {
        // Model and host are joined into one lowercase string, and each branch tests it for a
        // substring. The first branch that matches wins, so the order matters. For example, a
        // model containing "mibox_mini" fails the "mibox" test because of its exclusion, and only
        // matches the later mibox_mini branch.
        String deviceInfo = Build.MODEL.toLowerCase() + Build.HOST.toLowerCase();
        String name = defaultName;
        if (deviceInfo.contains("mele_a100")) {
            name = "\u8fc8\u4e50\u76d2\u5b50";
        } else if (deviceInfo.contains("mele")) {
            name = "\u8fc8\u4e50\u76d2\u5b50";
        } else if (deviceInfo.contains("kiui")) {
            name = "\u5f00\u535a\u5c14";
        } else if (deviceInfo.contains("letv") || deviceInfo.contains("mstart")
                || deviceInfo.contains("mstart amber3")) {
            // Inside this group, "c1s" anywhere in model or host chooses the box name; any other
            // match gets the TV name.
            if (deviceInfo.contains("c1s")) {
                name = "\u4e50\u89c6\u76d2\u5b50";
            } else {
                name = "\u4e50\u89c6\u7535\u89c6";
            }
        } else if (deviceInfo.contains("janedoe") || deviceInfo.contains("amlogic8726mx")
                || deviceInfo.contains("c1subuntu")) {
            name = "\u4e50\u89c6\u76d2\u5b50";
        } else if (deviceInfo.contains("mygica")) {
            name = "\u7f8e\u5982\u753b\u76d2\u5b50";
        } else if (deviceInfo.contains("i5d")) {
            name = "\u6211\u64ad\u76d2\u5b50";
        } else if (deviceInfo.contains("mitv")) {
            name = "\u5c0f\u7c73\u7535\u89c6";
        } else if (deviceInfo.contains("mibox") && !deviceInfo.contains("mibox_mini")) {
            name = "\u5c0f\u7c73\u76d2\u5b50";
        } else if (deviceInfo.contains("aliyun")) {
            name = "\u963f\u91cc\u4e91\u76d2\u5b50";
        } else if (deviceInfo.contains("skyworth")) {
            name = "\u521b\u7ef4\u7535\u89c6";
        } else if (deviceInfo.contains("konka")) {
            name = "\u5eb7\u4f73\u7535\u89c6";
        } else if (deviceInfo.contains("tcl")) {
            name = "TCL\u7535\u89c6";
        } else if (deviceInfo.contains("hisense")) {
            name = "\u6d77\u4fe1\u7535\u89c6";
        } else if (deviceInfo.contains("wasu_")) {
            name = "\u534e\u6570\u76d2\u5b50";
        } else if (deviceInfo.contains("i71")) {
            name = "\u7231\u5947\u827a\u76d2\u5b50";
        } else if (deviceInfo.contains("diyomate")) {
            name = "\u8fea\u4f18\u7f8e\u7279";
        } else if (deviceInfo.contains("magicbox")) {
            name = "\u5929\u732b\u9b54\u76d2";
        } else if (deviceInfo.contains("tianyun")) {
            name = "\u5929\u654f\u76d2\u5b50";
        } else if (deviceInfo.contains("10moons")) {
            name = "\u5929\u654f\u76d2\u5b50";
        } else if (deviceInfo.contains("lcd1server")) {
            name = "\u521b\u7ef4\u7535\u89c6";
        } else if (Build.MODEL.toLowerCase().equals("histbandroidv5 hi3716cv200")
                && Build.HOST.toLowerCase().equals("platform")
                || deviceInfo.contains("full aosp on godbox") && deviceInfo.contains("debian-turui")) {
            // Because && binds tighter than ||, this matches either the exact model/host pair or
            // godbox together with debian-turui. It sits before the broader godbox/hiandroid
            // branch below, so these devices get this name and not that one.
            name = "\u4e5d\u5dde\u76d2\u5b50";
        } else if (deviceInfo.contains("full aosp on godbox") || deviceInfo.contains("hiandroid")
                || deviceInfo.contains("himedia") || deviceInfo.contains("histbandroid")) {
            name = "\u6d77\u7f8e\u8fea\u76d2\u5b50";
        } else if (deviceInfo.contains("s1001") && deviceInfo.contains("ubuntu")) {
            name = "\u98de\u770b\u76d2\u5b50";
        } else if (deviceInfo.contains("geeya_ott_v")) {
            name = "\u91d1\u4e9a\u667a\u80fd\u76d2";
        } else if (deviceInfo.contains("b-200")) {
            name = "\u767e\u5ea6\u5f71\u68d2";
        } else if (deviceInfo.contains("led50k600x3d")) {
            name = "\u6d77\u4fe1\u7535\u89c6";
        } else if (deviceInfo.contains("softwinerevb")) {
            name = "\u7cd6\u8c46\u76d2\u5b50";
        } else if (deviceInfo.contains("tp mini")) {
            name = "TPmini";
        } else if (deviceInfo.contains("aftb")) {
            name = "FireTV";
        } else if (deviceInfo.contains("mbx reference board")) {
            name = "\u5b8c\u7f8e\u661f\u7a7a";
        } else if (deviceInfo.contains("excheer b602")) {
            name = "\u8fb9\u950b\u76d2\u5b50";
        } else if (deviceInfo.contains("root-desktop")) {
            name = "\u7ea2\u5bcc\u58eb\u76d2\u5b50";
        } else if (deviceInfo.contains("mbx reference board")) {
            name = "\u6770\u79d1\u76d2\u5b50";
        } else if (deviceInfo.contains("inphic") || deviceInfo.contains("ninss")) {
            name = "\u82f1\u83f2\u514b";
        } else if (deviceInfo.contains("ubuntu-bsw")) {
            name = "\u8fea\u4f18\u7f8e\u7279";
        } else if (deviceInfo.contains("dm100")) {
            name = "\u5927\u9ea6\u76d2\u5b50";
        } else if (deviceInfo.contains("px2700")) {
            name = "\u6d77\u4fe1\u76d2\u5b50";
        } else if (deviceInfo.contains("pbfa3211a")) {
            name = "PPBOX";
        } else if (deviceInfo.contains("mibox_mini")) {
            name = "\u5c0f\u7c73\u5c0f\u76d2\u5b50";
        } else if (deviceInfo.contains("we20s")) {
            name = "\u6cf0\u6377\u76d2\u5b50";
        } else if (deviceInfo.contains("m321")) {
            name = "\u8363\u8000\u76d2\u5b50";
        } else if (deviceInfo.contains("m330")) {
            name = "\u534e\u4e3a\u76d2\u5b50";
        }
        return name;
    }

	/**
	 * Lists every activity in the launcher category and scans them in order. It returns true as
	 * soon as one belongs to packageName. A null context or an empty package name gives false
	 * without any query.
	 */
	public synchronized static boolean isLauncherPackage(Context context, String packageName){
		if(context == null || TextUtils.isEmpty(packageName)) return false;
		Intent intent = new Intent(Intent.ACTION_MAIN, null);  
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = AppVersionHelper.queryActivities(context, intent, 0);
        for (int i = 0; i < resolveInfos.size(); i++) {
			if(packageName.equals(resolveInfos.get(i).activityInfo.applicationInfo.packageName)){
				return true;
			}
		}
		return false;
	}

    /**
     * True only when the generic settings intent resolves to an activity and
     * getSettingsLaunchIntent returns non-null. The result is stored even when false, so a
     * settings app installed later is not noticed until the process restarts. The first call can
     * also trigger the one-time device upload inside getSettingsLaunchIntent.
     */
    public static synchronized boolean hasSettingsActivity(Context context) {
        if (!settingsResolved) {
            hasSettingsEntry = canResolveActivity(context, getSettingsIntent()) && getSettingsLaunchIntent(context) != null;
            settingsResolved = true;
        }
        return hasSettingsEntry;
    }

    /**
	 * Lookup settingActivity by known devices or from the stored setting package.
     * @param context
     * @return
     */
	public synchronized static Intent getSettingsLaunchIntent(Context context){
        // Model and host are lowercased here and trimmed in each comparison, so the device checks
        // below are case-insensitive exact matches unless they use contains.
        String model = Build.MODEL.toLowerCase();
        String host = Build.HOST.toLowerCase();
        Intent settIntent = null;
        // The first group of branches only sets settIntent. Control then skips the whole else
        // block, so the stored settingPkg is never read for these devices.
        if(model.trim().equals("yk-k1") && host.trim().equals("redmoon")){
            settIntent = new Intent();
            settIntent.setPackage("com.tvbox.setting");
            settIntent.setAction(Intent.ACTION_MAIN);
        }else if(model.trim().equals("magicbox1s_pro") && host.trim().equals("ubuntu")){
            settIntent = AppVersionHelper.getInstance().getLaunchIntent(context, "com.android.settings");
        }else if(model.trim().equals("pbfa3211a") && host.trim().equals("ott-poweredge-r610")){
            settIntent = AppVersionHelper.getInstance().getLaunchIntent(context, "com.android.settings");
        }else if(model.trim().equals("magicbox") && host.trim().equals("ubuntu")){
            settIntent = AppVersionHelper.getInstance().getLaunchIntent(context, "com.android.settings");
        }else if(model.trim().equals("himedia_hd600aii") && host.trim().equals("ubuntu")){
            settIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.settings");
        }else if(model.trim().equals("k220") && host.trim().equals("ubuntu-27-71")){
            settIntent  = AppVersionHelper.getInstance().getLaunchIntent(context, "com.hisense.tvset");
        }else {
            // For this family, two global-setting packages are tried in order by explicit
            // component. If neither is installed, control does not return here; it falls through
            // to the stored settingPkg lookup below.
            if(model.trim().equals("amlogic8726mx") && (host.trim().equals("letv.localhost")
                    || host.trim().equals("letv"))
                    || ( model.trim().equals("android tv on mstar amber3") && host.trim().equals("server.puppet.com"))
                    || ( model.trim().equals("letvx60") && host.trim().equals("letv-00"))
                    || (model.trim().contains("letv new c1s") )
                    || (model.trim().equals("letv s40 air"))){
                // isNotInstalled returns true when its check throws, so a failed lookup counts as
                // not installed and moves on to the next candidate.
                if(!isNotInstalled(context, "com.stv.t2.globalsetting")){
                    settIntent = new Intent();
                    ComponentName comp = new ComponentName("com.stv.t2.globalsetting", "com.stv.t2.globalsetting.GlobalSettingActivity");
                    settIntent.setComponent(comp);
                    return settIntent;
                }else if(!isNotInstalled(context, "com.letv.t2.globalsetting")){
                    settIntent = new Intent();
                    ComponentName comp = new ComponentName("com.letv.t2.globalsetting", "com.letv.t2.globalsetting.GlobalSettingActivity");
                    settIntent.setComponent(comp);
                    return settIntent;
                }
            }else if(model.trim().equals("amlogic8726mx") && host.trim().equals("janedoe-vostro-270")){
                return AppVersionHelper.getInstance().getLaunchIntent(context, "com.letv.t1.setting");
            }else if(model.trim().equals("mibox2") && host.trim().equals("sysserver3")){
                return AppVersionHelper.getInstance().getLaunchIntent(context, "com.xiaomi.mitv.settings");
            }else if(model.trim().equals("mitv") && host.trim().equals("sysserver2")){
                return AppVersionHelper.getInstance().getLaunchIntent(context, "com.xiaomi.mitv.settings");
            }else if(model.trim().equals("softwinner") && host.trim().equals("uniview-199")){
                return AppVersionHelper.getInstance().getLaunchIntent(context, "com.uniview.isettings");
            }else if(model.trim().replace(" ", "").equals("konkaandroidtv2992") && host.trim().equals("ubuntu")){
                return AppVersionHelper.getInstance().getLaunchIntent(context, "com.konka.systemsetting");
            }else if(model.trim().toLowerCase().contains("mitv") || model.trim().toLowerCase().contains("mibox")){
                return AppVersionHelper.getInstance().getLaunchIntent(context, "com.xiaomi.mitv.settings");
            }
            // The stored value is either "package/activity" or a plain package name. For example,
            // "a.b/a.b.Main" splits into two parts and yields ComponentName("a.b", "a.b.Main"). A
            // value such as "a/b/c" splits into three parts, so the whole string goes to
            // getLaunchIntent as a package name.
            String settingPkg = PrefsHelper.getString(context, "settingPkg");
            if(!TextUtils.isEmpty(settingPkg)){
                if(settingPkg.contains("/")){
                    String[] parts = settingPkg.split("/");
                    if(parts != null && parts.length == 2){
                        settIntent = new Intent();
                        ComponentName comp = new ComponentName(parts[0], parts[1]);
                        settIntent.setComponent(comp);
                        return settIntent;
                    }
                }
                settIntent = AppVersionHelper.getInstance().getLaunchIntent(context,settingPkg);
            }else{
                //try request setting pkg from cloud side.
                boolean isSent = PrefsHelper.getBoolean(context,"UPLOADED_SETTING_PKG", false);
                if(!isSent){
                    RequestParams params = new RequestParams();
                    String jsonParams = DeviceJson.build(context);
                    params.put("jsons", jsonParams);
                    WkHttpClient.getInstance().post(uploadDeviceInfo(), params.toRequestBody(), ApiClient.DEFAULT_CALLBACK);
                    PrefsHelper.putBoolean(context,"UPLOADED_SETTING_PKG", true);
                }
            }
        }
        return settIntent;
    }

    /**
     * Builds the upload URL with URL-encoded model and host as the "m" and "h" parameters. If
     * encoding throws, both stay empty strings and the request is still built.
     */
    private static String uploadDeviceInfo() {
        String model = "";
        String host = "";
        ApiParams params = new ApiParams();
        try {
            model = URLEncoder.encode(Build.MODEL, "utf-8");
            host = URLEncoder.encode(Build.HOST, "utf-8");
        } catch (Throwable e) {
        }
        params.put("m", model);
        params.put("h", host);
        return WkHttpClient.appendParams(UrlConfig.getApiUrl(UrlConfig.API_SETTING_PKG_UPLOAD), params);
    }

    /**
     * Returns the device settings intent, or the generic settings intent when none is found.
     * @return
     */
    public synchronized static Intent getSettingsIntentOrDefault(Context context) {
        // Device-specific intent first; when none is found, the plain ACTION_SETTINGS intent, so
        // callers always get a non-null Intent.
        Intent intent = getSettingsLaunchIntent(context);
        if(intent == null){
            return getSettingsIntent();
        }else{
            return intent;
        }
    }

    public synchronized static Intent getSettingsIntent() {
        return new Intent(android.provider.Settings.ACTION_SETTINGS);
    }

    /**
     * Available RAM in bytes, as reported by ActivityManager.MemoryInfo.
     */
    public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }
    
	/**
	 * Copies in 2 KB chunks until read returns -1. Neither stream is closed here; closing is left
	 * to the callers.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException{
   	 int bufferSize = 1024 * 2;
        byte[] buffer = new byte[bufferSize];
        int cnt;
        while((cnt = is.read(buffer)) != -1) {
            os.write(buffer, 0, cnt);
        }
   }
	/**
	 * Returns true only when copy, flush and close all finish. The caller's stream is closed by
	 * this method on every path.
	 */
	public static boolean copyAssetToStream(Context context, String assetName, FileOutputStream fos){
		boolean ret = false;
		InputStream assetStream = null;
		try{
			assetStream = context.getAssets().open(assetName);
			copyStream(assetStream, fos);
			// The asset stream is closed before flushing the caller's stream. An exception from
			// any of these steps skips ret = true and goes to the close calls in the catch block.
			assetStream.close();
			fos.flush();
			fos.close();
			ret = true;
		}catch(Exception e){
			e.printStackTrace();
			WkHttpClient.closeInputStream(assetStream);
			WkHttpClient.closeOutputStream(fos);
		}
		return ret;
	}
	/**
	 * Success is judged by whether the file exists afterwards. A copy that fails once the file is
	 * opened closes both streams and deletes what it wrote, so it gives false.
	 */
	public static boolean copyAssetToFile(Context context, String assetName, File file){
   	 // If the asset cannot be opened, fos is still null, so any existing file is neither deleted
   	 // nor overwritten, and its presence alone decides the result.
   	 InputStream assetStream = null;
   	 FileOutputStream fos = null;
   	 try{
   		 assetStream = context.getAssets().open(assetName);
   		 fos = new FileOutputStream(file);
   		 copyStream(assetStream, fos);
   		 assetStream.close();
   		 fos.flush();
   		 fos.close();
   	 }catch(Exception e){
   		 e.printStackTrace();
   		 WkHttpClient.closeInputStream(assetStream);
   		 if (fos != null) {
   			 WkHttpClient.closeOutputStream(fos);
   			 // Deleting the partly written file makes the final exists check report the failure.
   			 file.delete();
   		 }
   	 }
   	 return file.exists();
    }
 
	/**
	 * measure total of memory,size unit=byte
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
    public static long getTotalMemory(Context context) {
        // API 16 and later read totalMem directly. Older versions parse the first line of
        // /proc/meminfo. For example, "MemTotal:  2048000 kB" splits on whitespace to strs[1] =
        // "2048000", and 2048000 * 1024L = 2,097,152,000 bytes. The long literal keeps the
        // multiply from overflowing int. An IOException leaves the result at 0.
        long result = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
            am.getMemoryInfo(mi);  
            result =mi.totalMem;  
        }else {
            String file = "/proc/meminfo";  
            String memInfo = null;
            String[] strs = null;
            FileReader localFileReader = null;
            BufferedReader localBufferedReader = null;
            try {
                localFileReader = new FileReader(file);
                localBufferedReader = new BufferedReader(localFileReader, 8192);
                memInfo = localBufferedReader.readLine();
                strs = memInfo.split("\\s+");
                result = Integer.valueOf(strs[1]).intValue() * 1024L;
                localBufferedReader.close();
            } catch (IOException e) {}
        }
		return result;
	}
 
	/**
     * @param path : /data/xxxxx
     * if in the system area,will return systemSpace size
     * unit = MB
     * @return
     */
	public static long getStorageSpaceMb(String path) {
		// The test is a substring test on the data directory path: any path containing it is
		// measured as internal storage, and every other path as external. Shifting right by 20
		// divides bytes by 1,048,576; for example, 3,221,225,472 bytes >> 20 = 3072.
		if(path.contains(Environment.getDataDirectory().getPath()))
			return StorageUtils.getInternalAvailableBytes() >> 20;

		return StorageUtils.getExternalAvailableBytes() >> 20;
	}

	/**
	 * cacheReady is taken from getInstance before load is called. load runs only on the first
	 * call, and later calls return the stored value without checking again.
	 */
	public static boolean isCacheReady() {
    	if(!cacheChecked){
    		cacheChecked = true;
    		cacheReady = CacheManager.getInstance()!=null;
    		CacheManager.load();
    	}
    	return cacheReady;
	}

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. The method is true
     * when at least one matches.
     */
    public static boolean canResolveActivity(Context context, Intent intent){
        List<ResolveInfo> list = AppVersionHelper.queryActivities(context, intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

	/**
     * 
     * @return boolean true for canResolveService and false for not
     */
    public synchronized static boolean canResolveService(Context context, Intent intent){
    	// True when PackageManager resolves the intent to a service.
    	boolean result = false;
    	ResolveInfo info = context.getPackageManager().resolveService(intent, PackageManager.GET_SERVICES);
        result = null != info;
        return result;
    }

    /**
     * The result starts true and only becomes false when the installed version code is 19 or
     * higher. Any exception from the lookup leaves it true.
     */
    public synchronized static boolean isVersionSupported(Context context, String pkgName){
    	boolean result = true;
    	try {
    		result = AppVersionHelper.getInstance().getVersionCode(context, pkgName)<19;
		} catch (Exception e) {}
    	return result;
    }
    
    /**
     * The result starts true, so an exception during the check is reported as not installed.
     */
    public synchronized static boolean isNotInstalled(Context context, String pkgName){
    	boolean result = true;
    	try {
			result = !AppVersionHelper.isInstalled(context, pkgName);
		} catch (Exception e) {}
    	return result;
    }
    
    /**
     * Not installed gives true. Installed with outdatedCode 0 gives false. Otherwise the result is
     * a strict compare: for example, installed version 25 with outdatedCode 30 gives true, and 30
     * with 30 gives false.
     */
    public synchronized static boolean isPackageOutdated(Context context, String pkgName, int outdatedCode){
    	boolean result = true;
		if(AppVersionHelper.isInstalled(context, pkgName)){
    		if(outdatedCode != 0){
    			result = AppVersionHelper.getInstance().getVersionCode(context, pkgName)<outdatedCode;
    		}else{
    			result = false; // if outdatedCode is not set, treat the installed package as valid.
    		}
    	}
    	return result;
    }
    
    /**
     * An empty string when the lookup throws; otherwise the helper's value as returned.
     */
    public synchronized static String getVersionName(Context context, String pkgName){
    	String result = "";
    	try {
    		result = AppVersionHelper.getInstance().getVersionName(context, pkgName);
		} catch (Exception e) {}
    	return result;
    }
    
    /**
     * A null context or empty package name, or any exception from the lookup, gives an empty
     * string.
     */
    public static String getPackageLabel(Context context, String pkgName){
    	if(context == null || TextUtils.isEmpty(pkgName))return "";
    	String result = "";
    	try {
    		result = AppVersionHelper.getInstance().getPackageLabel(context, pkgName);
		} catch (Exception e) {}
    	return result;
    }
    
    /**
     * Null when the lookup throws, so callers must check for null before reading fields.
     */
    public synchronized static PackageInfo getPackageInfo(Context context ,String pkgName){
    	PackageInfo result = null;
    	try {
    		result = AppVersionHelper.getInstance().getPackageInfo(context, pkgName);
		} catch (Exception e) {}
    	return result;
    }
    
    /**
     * Goes through getPackageInfo, so a missing package or a failed lookup both give version code
     * 0.
     */
    public synchronized static int getVersionCode(Context context ,String pkgName) {
    	int result = 0;
    	try {
			PackageInfo info = getPackageInfo(context, pkgName);
			if(info != null){
				result = info.versionCode;
			}
		} catch (Exception e) {}
    	return result;
    }
    /**
     * Only the active network is checked. No ConnectivityManager, or no active network, gives
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Check if this app's input method is currently in use
     * (if set as the default input method)
     * @param context
     * @return current input method is this app's input method
     */
    public static boolean isAppInputMethod(Context context) {
        // Substring matching on the input method id, so any id containing either fragment counts.
        // A null or empty id, or an exception, gives false.
        try {
            String imeId = getDefaultInputMethod(context);
            if (!TextUtils.isEmpty(imeId)) {
                if (imeId.contains("com.app.wkinput")
                    || imeId.contains("torvizo")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Check if the default input method is the pinyin input method
     * @param context
     * @return currently used input method is the pinyin input method
     */
    public static boolean isPinyinIme(Context context) {
        // Exact comparison against one component id. Calling equals on the constant keeps a null
        // id from throwing.
        return "com.torvizo.wkhelper/.ime.PinyinIME".equals(getDefaultInputMethod(context));
    }

    /**
     * Get default input method
     * @param context
     * @return if an exception occurs returns an empty string
     */
    public static String getDefaultInputMethod(Context context) {
        // Settings.Secure.getString returns null when the key is unset, so callers can get null as
        // well as the empty string used on exception.
        String id = "";
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        } catch (Exception e) {
        }
        return id;
    }


    /**
     * Time check, at most once every four hours
     * @param context
     * @param updateKey: key of the stored last time
     * @return true if the interval has passed; the stored time is then updated
     */
    public static boolean isExpired(Context context, String updateKey) {
        // The check and the update happen in one step: a true result stores now, so the next call
        // in the same window is false. 14400000 ms is 4 hours. For example, with the last time
        // stored at t, a call at t+3h returns false and writes nothing, while a call at t+5h
        // stores t+5h and returns true. A null context gives false.
        boolean bool = false;
        if (context != null) {
            long lastLoadTime = PrefsHelper.getLong(context,updateKey);
            long now = System.currentTimeMillis();
            if ((now - lastLoadTime) > 14400000L) {
                PrefsHelper.putLong(context,updateKey, now);
                bool = true;
            }
        }
        return bool;
    }


    /**
     * Title: get wkhelper ethIp
     * Description:
     * @return
     */
    public static String getEthernetIp() {
        // Walks every interface but skips addresses unless the interface display name is exactly
        // "eth0". It returns the first non-loopback IPv4 address there. No match, or an exception,
        // gives "".
        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if(!"eth0".equals(netI.getDisplayName())){
                        continue;
                    }

                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress()
                                .toUpperCase();

                        if (inetAddress instanceof Inet4Address) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Same scan as getEthernetIp, limited to the interface named "wlan0".
     */
    public static String getWifiIp() {
        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if(!"wlan0".equals(netI.getDisplayName())){
                        continue;
                    }

                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress()
                                .toUpperCase();

                        if (inetAddress instanceof Inet4Address) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns "" unless the active network is of Wi-Fi type and both WifiManager and its
     * connection info exist.
     */
    public static String getWifiSsid(Context context){
        if (!DeviceUtil.isNetworkAvailable(context)) {
            return "";
        }
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null){
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info == null ||
                    ConnectivityManager.TYPE_WIFI != info.getType()) {
                return "";
            }
        }else{
            return "";
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        // The platform usually reports the SSID inside double quotes, so all quote characters are
        // removed; "\"HomeNet\"" becomes HomeNet.
        if (ssid.contains("\"")) {
            ssid = ssid.replaceAll("\"", "");
        }
        return ssid;
    }

    /**
     * Uses the first non-loopback IPv4 address found on any interface, then returns the first
     * broadcast address of that address's interface. A null interface lookup throws inside the
     * try, so the method returns null.
     */
    public static InetAddress getBroadcastAddress() {
        InetAddress localAddress = getLocalIpv4Address();
        if (localAddress == null) {
            return null;
        }

        try {
            for (InterfaceAddress address : NetworkInterface.getByInetAddress(
                    localAddress).getInterfaceAddresses()) {
                InetAddress broadcast = address.getBroadcast();
                if (broadcast != null) {
                    return broadcast;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the first non-loopback IPv4 address in interface enumeration order, with no filter on
     * the interface name. No match, or an exception, gives null.
     */
    private static InetAddress getLocalIpv4Address() {
        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface netInf : nis) {
                for (Enumeration<InetAddress> enumIpAddr = netInf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Two routes. When the current controller is named "OEMControlModule" and is a
     * SystemProcessController, the work goes to its bound service, and the method returns even if
     * that service is not connected. Otherwise it falls through to killing background processes
     * locally.
     */
    public static void clearMemory(Context context) {

        if(ControllerManager.getCurrentControllerName().equals("OEMControlModule")){
            BaseController current = AppHolder.getInstance().controllers.current;
            if(current instanceof SystemProcessController){
                SystemProcessController controller = (SystemProcessController) current;
                if(controller.connected && null != controller.service){
                    try {
                        controller.service.clearBackground();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }

        // Packages listed in the clear_memory_white_list resource are never passed to
        // killBackgroundProcesses.
        List<String> exceptionList = Arrays.asList(context.getResources().getStringArray(R.array.clear_memory_white_list));

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // get the info from the currently running appList
        List<ActivityManager.RunningAppProcessInfo> appList = activityManager
                .getRunningAppProcesses();

        if (appList != null)
            for (int i = 0; appList.size() > i; i++) {
                ActivityManager.RunningAppProcessInfo appInfo = appList.get(i);
                // Only processes whose importance value is greater than 130 are touched. Each
                // package of such a process is killed unless it is in the white list.
                if (appInfo.pkgList != null && (appInfo.importance > 130)) {
                    for (String pkg : appInfo.pkgList) {
                        if (!exceptionList.contains(pkg))
                            activityManager.killBackgroundProcesses(pkg);
                    }
                }
            }
    }
    
    public static boolean isAdbEnabled() {
    	boolean active = false;
        Socket socket;
        try {
            socket = new Socket("127.0.0.1", 5555);
        } catch (IOException e) {
            return active;
        }
        try {
            socket.close();
            active = true;
        } catch (IOException e) {
            throw new RuntimeException("You should handle this error.", e);
        }
        return active;
    }
    
}
