/*
 * Collects device and app details and sends them as query parameters to statistics endpoints with
 * WkHttpClient GET requests. A lazily created singleton keeps the application context, a Handler
 * and a CommonParams snapshot built once by init. post and the report methods merge that snapshot
 * into each request, and call init first when a context is passed. statRunnable reposts itself
 * every ten minutes: it sends an init report on the first run or on a new calendar day, then sends
 * the monthly list of installed non-system apps. Send times are stored through PrefsHelper, so
 * these limits hold across restarts; DeviceIds builds the device hash from MAC addresses and a
 * telephony or Android ID.
 */
package com.torvizo.wkhelper.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.torvizo.utils.AppVersionHelper;
import com.torvizo.tools.ChannelHelper;
import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.Header;
import com.torvizo.http.core.ResponseCallback;
import com.torvizo.wkhelper.domain.ApiClient;
import com.torvizo.wkhelper.util.DeviceJson;
import com.torvizo.wkhelper.util.FileUtils;
import com.torvizo.wkhelper.util.ParamSigner;
import com.torvizo.wkhelper.util.PrefsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * 数据统计管理类, 负责发送统计数据
 */
public class StatManager {

    /**
     * Application context set by init; it stays null until then, and reportExistApps checks for
     * that.
     */
    private Context context;
    private static StatManager instance;

    /**
     * Preferences key for the time in milliseconds of the last successful init report;
     * statRunnable treats a stored 0 as never sent.
     */
    private static final String LAST_TIME = "statmanagerlastsenttime";
    /**
     * Created in init; statRunnable reposts itself on it.
     */
    public Handler handler;

    /**
     * Stays null until init runs, so init and post use it as the already-initialised flag.
     */
    private CommonParams params;

    /**
     * Init公共参数
     */
    public final void init(Context context) {
        // Only the first call does anything; later calls, even with another context, keep the
        // first snapshot.
        if (params == null) {
            this.context = context.getApplicationContext();
            // The no-argument Handler binds to the calling thread's Looper, so init must run on a
            // thread that has one, such as the main thread.
            handler = new Handler();
            params = new CommonParams();
            // A failed version lookup leaves 0 and "" rather than aborting init.
            params.versionCode = getVersionCode(this.context);
            params.versionName = getVersionName(this.context);
            params.model = Build.MODEL;
            params.product = Build.PRODUCT;
            params.host = Build.HOST;
            params.androidVersion = Build.VERSION.SDK_INT;
            params.deviceId = DeviceIds.getDeviceHash(context); // 设备唯一标识
            params.operatorCode = ChannelHelper.getOperatorCode(context);
            params.countryCode = ChannelHelper.getCountryCode(context);
        }
    }

    /**
     * Device fields captured once at init; only the t value is recomputed, at each fillParams
     * call.
     */
    private static final class CommonParams {
        int versionCode;
        String versionName;
        String countryCode;
        String operatorCode;
        String model;
        String product;
        String host;
        int androidVersion;
        String deviceId;

        /**
         * Writes the common keys into the caller's object, or into a new one when it is null,
         * after any keys the caller already put, and returns that same object.
         */
        public final ApiParams fillParams(ApiParams params) {
            if (params == null) {
                params = new ApiParams();
            }
            params.put("vn", versionName);
            params.put("vc", versionCode);
            params.put("oc", operatorCode);
            params.put("cc", countryCode);
            params.put("m", model);
            params.put("h", host);
            params.put("av", androidVersion);
            params.put("p", product);
            params.put("id", deviceId);
            // Stamped at each call, so every request carries its own send time.
            params.put("t", System.currentTimeMillis());
            return params;
        }
    }

    /**
     * 值不为空时才加入参数
     */
    public static void putIfNotEmpty(ApiParams params, String key, String value) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither adds the key.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Any exception from the lookup gives 0.
     */
    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = AppVersionHelper.getInstance().getVersionCode(context, context.getPackageName());
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Any exception from the lookup gives "".
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = AppVersionHelper.getInstance().getVersionName(context, context.getPackageName());
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * 在地址后附加设备公共参数
     * @param context context
     * @param url 地址
     */
    public static String buildUrlWithParams(Context context, String url) {
        // Works without init and computes every value fresh; it uses the keys c and v, where
        // fillParams uses oc and vc.
        ApiParams params = new ApiParams();
        params.put("c", ChannelHelper.getOperatorCode(context));
        params.put("v", getVersionCode(context));
        try {
            // Only these three values are URL-encoded; if one encode call throws, the ones after
            // it in this block are skipped.
            params.put("m", URLEncoder.encode(Build.MODEL, "utf-8"));
            params.put("h", URLEncoder.encode(Build.HOST, "utf-8"));
            params.put("p", URLEncoder.encode(Build.PRODUCT, "utf-8"));
        } catch (Throwable e) {
        }
        params.put("av", Build.VERSION.SDK_INT);
        // The hash is recomputed on each call, which reads the network interfaces and telephony
        // again.
        params.put("id", DeviceIds.getDeviceHash(context));
        params.put("t", System.currentTimeMillis());
        return WkHttpClient.appendParams(url, params);
    }

    /**
     * The context is used only to run init when the common parameters are missing.
     */
    public final void reportScreensaverFunc(Context context, String func) {
        ApiParams params = new ApiParams();
        params.put("func", func);
        post("http://stat.example/tvclient/func/screensaver", params, context);
    }

    public final void reportTvUpdateFunc(Context context, String func) {
        ApiParams params = new ApiParams();
        params.put("func", func);
        post("http://stat.example/tvclient/func/tvUpdate", params, context);
    }

    /**
     * 发送openapp的点击请求
     * @param context context
     * @param packageName 包名
     * @param from 入口类别
     */
    public final void reportOpenApp(Context context, String packageName, String from) {
        ApiParams params = new ApiParams();
        params.put("bm", packageName);
        params.put("from", from);
        // pc carries ParamSigner.hashPrimary of the package name, while reportAppMarket uses
        // hashSecondary for the same key.
        params.put("pc", ParamSigner.hashPrimary(packageName));
        post("http://stat.example/tvclient/openapp", params, context);
    }

    /**
     * 应用市场安装回调状态
     */
    public final void reportAppMarket(Context context, String packageName, boolean success) {
        ApiParams params = new ApiParams();
        params.put("bm", packageName);
        // The flag is inverted: 0 means success and 1 means failure.
        params.put("s", success ? 0 : 1);
        params.put("pc", ParamSigner.hashSecondary(packageName));
        post("http://stat.example/tvclient/appmarket/i", params, context);
    }


    /**
     * 发送接口请求
     * @param server 地址
     * @param params 参数
     * @param context context (如果公共参数没有设置的话)
     */
    public final void post(String server, ApiParams params, Context context) {
        // Without common params and without a context the report is silently dropped. Given a
        // context, this triggers init first.
        // 如果公共参数不存在
        if (this.params == null) {
            if (context == null) {
                return;
            } else {
                init(context);
            }
        }

        // Sent as a GET, so all parameters go in the query string; DEFAULT_CALLBACK is used, so
        // these reports never update LAST_TIME.
        WkHttpClient.getInstance().get(
                server, this.params.fillParams(params), ApiClient.DEFAULT_CALLBACK
        );
    }

    private StatManager() { }
    /**
     * Locks on the class only while the instance is still null, and creates it once.
     */
    public static StatManager getInstance() {

        if (instance == null) {
            synchronized (StatManager.class) {
                if (instance == null) {
                    instance = new StatManager();
                }
            }
        }
        return instance;
    }

    /**
     * 避免重复发送
     */
    public ResponseCallback sendCallback = new ResponseCallback() {
        @Override
        public final void onStart() {

        }

        @Override
        public final void onSuccess(int code, Header[] headers, byte[] body) {
            // Only success records the time, so a failed init report leaves LAST_TIME unchanged
            // and is sent again on the next run ten minutes later.
            long curTime = System.currentTimeMillis();
            PrefsHelper.putLong(context, LAST_TIME, curTime);
        }
    };

    /**
     * Periodic task that needs init to have run first, because it reads params, handler and
     * context without the null check that post has.
     */
    public Runnable statRunnable = new Runnable() {

        @Override
        public void run() {
            long lastSentTime = PrefsHelper.getLong(context, LAST_TIME);
            // First-run branch: f=1, and a is "update" when the installaction preference is true,
            // otherwise "new".
            if (lastSentTime == 0) {
                boolean installAction = PrefsHelper.getBoolean(context, "installaction", false);
                ApiParams params1 = new ApiParams();
                params1.put("f", "1");
                params1.put("a", installAction ? "update" : "new");
                ApiParams apiParams = params.fillParams(params1);
                WkHttpClient.getInstance().get(
                    "http://stat.example/tvclient/init",
                        apiParams,
                        sendCallback
                );
            } else if (isNewDay(lastSentTime))  {
                ApiParams params1 = new ApiParams();
                params1.put("f", "0");
                ApiParams apiParams = params.fillParams(params1);
                WkHttpClient.getInstance().get(
                    "http://stat.example/tvclient/init",
                        apiParams,
                        sendCallback
                );
            }

            // 10 * 60 * 1000 = 600000 ms, or ten minutes; it is posted before reportExistApps, so
            // the next run is already queued when that call starts.
            handler.postDelayed(this, 10 * 60 * 1000);
            reportExistApps();
        }
    };

    /**
     * 返回设备ID的MD5值, 空字符串或十六进制字符串
     */
    public static final class DeviceIds {
        /**
         * Returns "" when the seed is empty, otherwise a 32-character lowercase hex MD5 of the
         * seed.
         */
        public static String getDeviceHash(Context context) {
            String deviceSeed = getDeviceSeed(context);
            return TextUtils.isEmpty(deviceSeed) ? "" : md5(deviceSeed);
        }

        private static String md5(String pwd) {
            String s = "";
            try {
                byte[] secretBytes = null;
                MessageDigest md = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset.
                md.update(pwd.getBytes());
                secretBytes = md.digest();
                StringBuilder sb = new StringBuilder();
                for (byte bt : secretBytes) {
                    // The & 0xff makes the byte unsigned and %02x pads it, so -1 becomes "ff" and
                    // 10 becomes "0a".
                    sb.append(String.format("%02x", bt & 0xff));
                }
                s = sb.toString();
            } catch (NoSuchAlgorithmException e) {
            }
            // Stays "" if the MD5 algorithm is unavailable.
            return s;
        }

        /**
         * The seed is the MAC string followed by the IMEI, or by ANDROID_ID when the IMEI is
         * empty.
         */
        private static String getDeviceSeed(Context context) {
            String macAddress = getMacAddress();
            String tmDevice = "";
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The ANDROID_ID fallback sits in the same try, so if getDeviceId throws, tmDevice
                // stays "" and the fallback is skipped.
                tmDevice = tm.getDeviceId();
                if (TextUtils.isEmpty(tmDevice)) {
                    tmDevice = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            } catch (Exception e) {
            }
            return macAddress + tmDevice;
        }

        /**
         * 拼接eth0和wlan0的mac地址
         */
        public static String getMacAddress() {
            String eth0ethAddr = "";
            String wlan0wifiAddr = "";
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    String name = intf.getDisplayName();
                    if (name == null) {
                        continue;
                    } else if (name.equals("eth0")) {
                        // Any exception in the loop ends the scan, keeping the addresses found so
                        // far.
                        byte[] mac = intf.getHardwareAddress();
                        eth0ethAddr = toMacString(mac);
                        if (eth0ethAddr.startsWith("0:")) {
                            eth0ethAddr = "0" + eth0ethAddr;
                        }
                    } else if (name.equals("wlan0")) {
                        byte[] mac = intf.getHardwareAddress();
                        wlan0wifiAddr = toMacString(mac);
                        if (wlan0wifiAddr.startsWith("0:")) {
                            wlan0wifiAddr = "0" + wlan0wifiAddr;
                        }
                    }
                }
            } catch (Exception e) {

            }
            return eth0ethAddr + wlan0wifiAddr;
        }

        /**
         * Writes each byte as two lowercase hex digits joined by colons, so {0x0A, -1} gives
         * "0a:ff".
         */
        private static String toMacString(byte[] mac) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                int bt = mac[i];
                if (bt >= 0 && bt < 0x10) {
                    // Values below 0x10 get a leading zero, for example 5 -> "05".
                    stringBuilder.append("0").append(Integer.toHexString(bt));
                } else if (bt >= 0x10) {
                    stringBuilder.append(Integer.toHexString(bt));
                } else {
                    // Negative bytes wrap into 128..255, so -1 % 256 + 256 = 255 gives "ff", and
                    // -128 gives 128, or "80".
                    bt = bt % 256 + 256;
                    stringBuilder.append(Integer.toHexString(bt));
                }
                // Adds no colon after the last byte.
                if (i != mac.length - 1) {
                    stringBuilder.append(":");
                }
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Compares year, then day of year, in the default time zone; it returns true only when now
     * falls in a later year, or in a later day of the same year.
     */
    public static boolean isNewDay(long milliSeconds) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(milliSeconds); // 之前保存的

        Calendar priCalendar = Calendar.getInstance();
        priCalendar.setTimeInMillis(System.currentTimeMillis());

        int prevYear = mCalendar.get(Calendar.YEAR);
        int curYear = priCalendar.get(Calendar.YEAR);

        if (curYear > prevYear) {
            return true;
        } else if (curYear == prevYear) {
            int preYearDay = mCalendar.get(Calendar.DAY_OF_YEAR);
            int curYearDay = priCalendar.get(Calendar.DAY_OF_YEAR);
            // For example, a stored time on day 100 at 23:59 and now on day 101 at 00:01 gives
            // true; a stored time later than now gives false.
            return curYearDay > preYearDay;
        }
        return false;
    }

    /**
     * 每月发送一次已安装的非系统应用列表
     */
    public final void reportExistApps() {
        // A null context means init has not run, so nothing is sent.
        if (context == null) {
            return;
        }

        // Holds the "yyyy-MM" string of the last send; any current month string that differs from
        // it, including the "" default, triggers a send.
        String lastExistAppSendTime = (String) PrefsHelper.getValue(context, "install_app_send_stat_last_time", "");
        // Uses the default locale and time zone.
        String yearMonth = new SimpleDateFormat("yyyy-MM").format(new Date());
        Log.i("statdev", "tryFirstInstallApp yearMonth : " + yearMonth);
        if (!lastExistAppSendTime.equals(yearMonth)) {
            Log.i("statdev", "install time  :true:");

            List<PackageInfo> installedPackages = AppVersionHelper.getInstance().getInstalledPackages(context);
            StringBuilder installApps = new StringBuilder();
            for (int i = 0; i < installedPackages.size(); i ++) {
                PackageInfo packageInfo = installedPackages.get(i);

                // Apps that DeviceJson.isSystemApp flags are left out of the list.
                if (DeviceJson.isSystemApp(packageInfo)) continue;

                installApps.append(packageInfo.packageName);
                installApps.append(",");
            }

            // A length above 1 means at least one name plus its comma was added; deleteCharAt
            // removes the trailing comma, so "a,b," becomes "a,b".
            if (installApps.length() > 1) {
                installApps.deleteCharAt(installApps.length() - 1);
                ApiParams params1 = new ApiParams();
                params1.put("bm", installApps.toString());

                // The list is sent as plain comma-separated text; with no non-system apps nothing
                // is sent and the month is not recorded, so the next run tries again.
                post("http://stat.example/tvclient/existapp", params1, context);


                // Recorded right after the request is dispatched, whatever its outcome.
                PrefsHelper.putValue(context, "install_app_send_stat_last_time", yearMonth);
            }
        }
    }

    /**
     * 上报已安装应用列表, 至少间隔4小时
     */
    public final void reportApps(Context context) {
        if (context == null) return;

        // Stored as a Long in milliseconds; the 0 default lets the first call through.
        long lastReportApps = (Long) PrefsHelper.getValue(context, "install_app_send_stat_last_time2", Long.valueOf(0));
        // 4 * 60 * 60 * 1000 = 14400000 ms; any call four hours or less after the last report
        // returns early.
        if (System.currentTimeMillis() - lastReportApps <= 4 * 60 * 60 * 1000) return;

        List<PackageInfo> installedPackages = AppVersionHelper.getInstance().getInstalledPackages(context);
        StringBuilder installApps = new StringBuilder();
        for (int i = 0; i < installedPackages.size(); i ++) {
            PackageInfo packageInfo = installedPackages.get(i);

            if (DeviceJson.isSystemApp(packageInfo)) continue;

            installApps.append(packageInfo.packageName);
            installApps.append(",");
        }

        // Unlike reportExistApps, this sends even with no apps, leaving out bm but still adding
        // mac.
        ApiParams params1 = new ApiParams();
        if (installApps.length() > 1) {
            String appsStr = installApps.deleteCharAt(installApps.length() - 1).toString();
            // Here the list is gzip-compressed and base64-encoded rather than sent as plain text.
            params1.put("bm", gzipBase64(appsStr));
        }
        params1.put("mac", DeviceIds.getMacAddress());
        // MD5 hex of the first signature of the settings provider package; an empty result leaves
        // sign out.
        String sign = getSignatureHash(context);
        if (!TextUtils.isEmpty(sign))
            params1.put("sign", sign);

        String serviceCreate = (String) PrefsHelper.getValue(context, "serviceCreate", "default");
        // The kill key is added through the single-argument put only when the stored value is
        // exactly "serviceCreate"; the "default" fallback never matches.
        if (!TextUtils.isEmpty(serviceCreate) && serviceCreate.equals("serviceCreate")) {
            params1.put("kill");
        }
        post("http://stat.example/tvclient/reportApps", params1, context);

        // The time is stored after dispatch, whatever the request's outcome.
        PrefsHelper.putValue(context, "install_app_send_stat_last_time2", System.currentTimeMillis());
    }

    /**
     * Hashes the bytes of the package's first signature with FileUtils.md5Hex; if hashing throws,
     * the stack trace is printed and "" is returned.
     */
    private static String getSignatureHash(Context ctx) {
        Signature[] signatures = AppVersionHelper.getInstance().getSignatures(ctx, "com.android.providers.settings");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(signatures[0].toByteArray());
        String signatureHash = "";
        try {
            signatureHash = FileUtils.md5Hex(byteArrayInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signatureHash;
    }

    /*
     * 返回gzip压缩并base64编码后的内容
     * @param src 原始字符串
     */
    private static String gzipBase64(String src) {
        // Returns null for empty input or when an IOException occurs.
        String base64_str = null;
        if (!TextUtils.isEmpty(src)) {
            try {
                ByteArrayOutputStream outo = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(outo) {
                    {
                        // The instance initializer sets the protected Deflater field def to its
                        // highest level before any data is written.
                        this.def.setLevel(Deflater.BEST_COMPRESSION);
                    }
                };
                gos.write(src.getBytes());
                // Closing before toByteArray writes the gzip trailer; reading the bytes earlier
                // would return an incomplete stream.
                gos.close();
                byte[] gzip = outo.toByteArray();
                outo.flush();
                outo.close();
                base64_str = base64Encode(gzip);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return base64_str;
    }

    /**
     * Standard base64 alphabet with = padding and no line breaks; the output length is 4 * ceil(n
     * / 3), so 4 input bytes give 8 characters.
     */
    private static String base64Encode(byte[] data) {
        if (data == null) {
            return null;
        }
        final char[] Base64EncMap =
                {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
                        'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
                        'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e',
                        'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
                        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
                        'z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
                        '9', '+', '/'};
        final char equalsChar = '=';
        int length = data.length;
        boolean gotMultipleOf3 = length % 3 == 0;
        // For example, length 5 gives (5 / 3 + 1) * 4 = (1 + 1) * 4 = 8 characters.
        char encodedData[] = new char[(length / 3 + (gotMultipleOf3 ? 0
                : 1)) * 4];
        byte base64N[] = new byte[3];

        int count = 0;
        int i;
        for (i = 0; i < length / 3; i++) {
            base64N[0] = data[count++];
            base64N[1] = data[count++];
            base64N[2] = data[count++];
            // Bytes are signed, so >> sign-extends and the masks drop the extra bits; for example,
            // "Man" (77, 97, 110) gives indexes 19, 22, 5, 46, which is "TWFu".
            encodedData[i * 4] = Base64EncMap[(base64N[0] >> 2) & 0x3f];
            encodedData[i * 4 + 1] = Base64EncMap[(base64N[0] & 0x3) << 4
                    | ((base64N[1] >> 4) & 0xf)];
            encodedData[i * 4 + 2] = Base64EncMap[(base64N[1] & 0xf) << 2
                    | ((base64N[2] >> 6) & 0x3)];

            encodedData[i * 4 + 3] = Base64EncMap[base64N[2] & 0x3f];

        }

        // After the loop i equals length / 3, so i * 4 points at the last output block.
        if (!gotMultipleOf3) { // 剩余1或2个字节, 需要补'='
            base64N[0] = data[count++];

            encodedData[i * 4] = Base64EncMap[(base64N[0] >> 2) & 0x3f];
            // Both padding slots are set first; with two leftover bytes, slot 2 is overwritten
            // below.
            encodedData[i * 4 + 3] = equalsChar;
            encodedData[i * 4 + 2] = equalsChar;

            if (length % 3 == 1) { // 剩余1个字节
                // For one leftover byte such as 'M' (77): 77 >> 2 = 19 gives T and (77 & 3) << 4 =
                // 16 gives Q, so the output is "TQ==".
                encodedData[i * 4 + 1] = Base64EncMap[(base64N[0] & 0x3) << 4];
            } else { // 剩余2个字节
                base64N[1] = data[count++];
                encodedData[i * 4 + 1] = Base64EncMap[(base64N[0] & 0x3) << 4
                        | ((base64N[1] >> 4) & 0xf)];
                // For two leftover bytes such as "Ma": (97 & 15) << 2 = 4 gives E, so the output
                // is "TWE=".
                encodedData[i * 4 + 2] = Base64EncMap[(base64N[1] & 0xf) << 2];
            }
        }

        return new String(encodedData);
    }

}
