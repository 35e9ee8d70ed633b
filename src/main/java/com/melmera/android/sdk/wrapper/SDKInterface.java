package com.melmera.android.sdk.wrapper;

import com.melmera.android.sdk.receiver.BatteryReceiver;
import com.melmera.android.sdk.receiver.ConnectivityReceiver;

import java.io.File;
import java.util.Timer;

/**
 * Java side of the native library. Its native methods only work after loadLibrary succeeds, so the
 * wrappers and callbacks check loaded first.
 */
public class SDKInterface {
    public ConnectivityReceiver networkMonitor;
    public BatteryReceiver batteryMonitor;
    /**
     * Set only by loadLibrary. Calling a native method before the library is loaded throws
     * UnsatisfiedLinkError.
     */
    public volatile boolean loaded = false;
    public static Timer timer = null;
    /**
     * checkIsCoreThread
     *
     * @param threadName 线程名称
     * @return 是否是关键线程方法
     */
    public native int checkIsCoreThread(String threadName);

    /**
     * versionJni
     *
     * @return jni版本号
     */
    public native String versionJni();

    /**
     * version
     *
     * @return 核心sdk版本号
     */
    public native String versionMelmera();

    /**
     * setNetWork
     *
     * @param networkType 网络类型
     */
    public native int setNetWork(int networkType);

    /**
     * initMelmeraV3
     *
     * @param quota      配额
     * @param battery    电池
     * @param net        网络
     * @param port       端口
     * @param sdCard     目录
     * @param registerId 注册ID
     */
    public native int initMelmeraV3(String md51, String md52, int quota, int battery, int net, int port, int sdCard, String registerId);
    /**
     * initMelmeraV4
     */
    public native int initMelmeraV4(String md51, String md52, String deviceId, int quota, int battery, int netWork, int port, int sdCard, String registerId);

    /**
     * getUrlV2
     *
     * @param localTestUrl 测试
     * @param localDomain  本地
     * @param localPort    本地端口
     * @param testKey      测试key
     */
    public native String getUrlV2(String localTestUrl, String localDomain, String localPort, String testKey);

    /**
     * releaseMelmera
     */
    public native int releaseMelmera();

    /**
     * 获取返回的动态端口
     *
     * @return port
     */
    public native int getDataPort();

    /**
     * setQuota
     *
     * @param quota 配额
     */
    public native int setQuota(int quota);

    /**
     * setBattery
     *
     * @param isChanging 是否启动电池检测
     */
    public native int setBattery(int isChanging);

    /**
     * setUploadRlim
     *
     * @param uploadRlim 上传Rlim
     */
    public native void setUploadRlim(int uploadRlim);

    public native int getUploadRlim();
    public native int clearUploadRlim();

    /**
     * Takes an absolute path. Returns false and clears loaded if the file is missing or loading
     * fails.
     */
    public final boolean loadLibrary(String libraryPath) {
        File file = new File(libraryPath);
        try {
            if (file.exists()) {
                System.load(libraryPath);
                loaded = true;
                return true;
            } else {
                loaded = false;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
            return false;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            loaded = false;
            return false;
        }
    }

    /**
     * Returns -1 without calling native code when the library was never loaded.
     */
    public final int releaseSdk() {
        if (loaded) {
            return releaseMelmera();
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 without calling native code when the library was never loaded.
     */
    public final int applyNetWork(int networkType) {
        if (loaded) {
            return setNetWork(networkType);
        } else {
            return -1;
        }
    }

    // Falls back to the app's private files dir when baseDir is unusable and cannot be created
    public static String resolveFilesDir(String packageName, String baseDir) {
        File extDir = new File(baseDir);
        // baseDir is kept only when it exists with read, write and execute access.
        if (extDir.exists() && extDir.canExecute() && extDir.canWrite() && extDir.canRead()) {
            return baseDir;
        } else if (extDir.exists()) {
            return "/data/data/" + packageName + "/files";
        } else {
            // mkdir creates only the last path component, so a missing parent leads to the
            // fallback.
            if (extDir.mkdir()) {
                return baseDir;
            } else {
                return "/data/data/" + packageName + "/files";
            }
        }
    }
}
