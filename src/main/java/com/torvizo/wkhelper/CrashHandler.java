package com.torvizo.wkhelper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.torvizo.http.core.ApiParams;
import com.torvizo.utils.AppVersionHelper;
import com.torvizo.wkhelper.stat.StatManager;
import com.torvizo.wkhelper.util.PrefsHelper;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static volatile boolean crashing = false;
    private PendingIntent restartIntent;
    private AlarmManager alarmManager;
    private SharedPreferences prefs;
    private long startTime;

    public CrashHandler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Intent intent = new Intent(this.context, ProxyActivity1.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromcrashrestart", true);
        restartIntent = PendingIntent.getActivity(this.context, 819, intent, 0);
        prefs = this.context.getSharedPreferences("crash_preference", Context.MODE_PRIVATE);
        startTime = System.currentTimeMillis();
    }

    public static void resetCrashCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("crash_preference",Context.MODE_PRIVATE);
        preferences.edit().putInt("totalcrashednum", 0).apply();
    }

    public static boolean isCrashLoop(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("crash_preference",Context.MODE_PRIVATE);
        int count = preferences.getInt("totalcrashednum",0);
        return count > 5;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        if (!crashing) {
            crashing = true;
            boolean shouldRestart = true;
            int count = prefs.getInt("totalcrashednum",0);
            long endTime = System.currentTimeMillis();
            boolean isFrequently = (endTime - startTime) < 5000;
            if (count > 5 && isFrequently) shouldRestart = false;
            prefs.edit().putInt("totalcrashednum", count+1).commit();
            if (context != null) {
                String versionName =  AppVersionHelper.getInstance().getVersionName(context, context.getPackageName());
                PrefsHelper.putValue(context,"exception_exit", versionName);
                StatManager.getInstance().post("http://dd2.tvhelper.example/tvclient/appdestory", new ApiParams(), context);
            }

            try {
                long time = SystemClock.elapsedRealtime() + 5000;
                if (shouldRestart) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, time, restartIntent);
                }
                if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
            } catch (Throwable e) {
            }
        }
    }
}
