/*
 * Runs a background update check for this app. A start with no action reports a changed version
 * code once, stamps the check time on the very first start or checks when due, and then starts a
 * 30-minute poll. The poll calls checkUpdate when more than 20 hours have passed since the last
 * stamp, and checkUpdate's handlers stamp the time and restart the poll. FORCE_UPDATE_ACTION shows
 * the update screen from JSON in an extra, and EXECUTE_CHECK_UPDATE_ACTION runs a user check that
 * reports "no update" by toast. A per-version counter in preferences limits automatic prompts.
 */
package com.torvizo.wkhelper.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.torvizo.utils.AppVersionHelper;
import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.SimpleJsonListener;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.stat.StatManager;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.InputMethodHelper;
import com.torvizo.wkhelper.util.PrefsHelper;
import com.torvizo.wkhelper.util.UrlConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

    public static final String EXECUTE_CHECK_UPDATE_ACTION = "com.torvizo.wkhelper.update.UpdateService.EXECUTE_CHECK_UPDATE_ACTION";
    public static final String FORCE_UPDATE_ACTION = "com.torvizo.wkhelper.update.UpdateService.FORCE_UPDATE_ACTION";
    public static final String FORCE_UPDATE_INFO_EXTRA = "force_update_info_extra";

    /**
     * Created on the thread that constructs the service, Android's main thread, so every delayed
     * runnable here runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * When no check is due it reposts itself after 30 minutes; when one is due it leaves
     * rescheduling to checkUpdate's handlers.
     */
    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (isCheckDue()) {
                checkUpdate(false);
            } else {
                handler.postDelayed(this, 30 * 60000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Reads a "version_count" string: "105_2" gives 2 for version 105 and 0 for 106; a malformed
     * value or one without exactly one underscore gives 0.
     */
    private int getDialogCountForVersion(int currentVersion) {
        String countMsg = (String) PrefsHelper.getValue(this, "show_update_dialog_count", "");
        if (!TextUtils.isEmpty(countMsg)) {
            String[] parts = countMsg.split("_");
            if (parts.length == 2) {
                try {
                    if (Integer.valueOf(parts[0]) == currentVersion) {
                        return Integer.valueOf(parts[1]);
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        }
        return 0;
    }


    private void scheduleCheck() {
        // Removing first keeps at most one pending poll, so repeated calls don't stack checks.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, 30 * 60000);
    }

    private void showUpdateActivity(UpdateInfo info) {
        StatManager.getInstance().reportTvUpdateFunc(this, "tv_show_update_activity");
        Intent intent = new Intent(this, UpdateActivity.class);
        // A service has no task of its own, so starting an Activity from it needs NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("update_msg", info);
        startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = "";
        if (null != intent) {
            action = intent.getAction();
        }
        // A null intent is treated as a plain start.
        if (null == intent || TextUtils.isEmpty(action)) {

            int last = PrefsHelper.getInt(UpdateService.this, "version");
            int current = DeviceUtil.getVersionCode(this, getPackageName());
            // A changed version code is stored and reported once to the install endpoint; the
            // response is ignored.
            if (last != current) {
                PrefsHelper.putValue(UpdateService.this, "version", current);
                String url = StatManager.buildUrlWithParams(UpdateService.this, "http://up.tvhelper.example/install/update/tvinstall?s=success");
                WkHttpClient.getInstance().get(url, null, new SimpleJsonListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
            // isNewUser clears its flag, so only the very first plain start skips checking and
            // just stamps the time, which delays the first check by at least 20 hours.
            if (isNewUser(this)) {
                recordCheckTime();
            } else {
                if (isCheckDue()) {
                    checkUpdate(false);
                }
            }
            scheduleCheck();
        } else {
            // The extra must hold UpdateInfo JSON; a bad string is logged and nothing is shown.
            if (FORCE_UPDATE_ACTION.equals(action)) {
                String force = intent.getStringExtra(FORCE_UPDATE_INFO_EXTRA);
                if (!TextUtils.isEmpty(force)) {
                    try {
                        JSONObject forceObj = new JSONObject(force);
                        UpdateInfo info = new UpdateInfo(forceObj);
                        if (info.enabled) {
                            showUpdateActivity(info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (EXECUTE_CHECK_UPDATE_ACTION.equals(action)) {
                checkUpdate(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * userTriggered turns on the "no update" toasts and bypasses the ignored-version and
     * prompt-count limits.
     */
    private void checkUpdate(final boolean userTriggered) {
        String url = getUpdateUrl(this);
        // With no URL the attempt still counts as a check, so the next one waits the full
        // interval.
        if (TextUtils.isEmpty(url)) {
            recordCheckTime();
            scheduleCheck();
            return;
        }
        WkHttpClient.getInstance().get(url, null, new SimpleJsonListener() {
            @Override
            public void onSuccess(JSONObject response) {
                final UpdateInfo info = new UpdateInfo(response);
                if (info.enabled) {
                    // Compares the installed version code with the server's; equal or higher means
                    // nothing to install.
                    if (AppVersionHelper.getInstance().getVersionCode(UpdateService.this,
                            UpdateService.this.getPackageName()) >= info.versionCode) {
                        if (userTriggered) {
                            Toast.makeText(UpdateService.this, getString(R.string.check_no_update), Toast.LENGTH_SHORT).show();
                        }
                        // up to date: the periodic check goes on
                        recordCheckTime();
                        scheduleCheck();
                    } else {
                        // no delay when this app is the default input method
                        long delayMillis = 60000;
                        String defaultInputMethod = InputMethodHelper.getDefaultInputMethodPackage(UpdateService.this);
                        if (!TextUtils.isEmpty(defaultInputMethod)
                                && defaultInputMethod.equals(UpdateService.this.getPackageName())) {
                            delayMillis = 0;
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordCheckTime();
                                // The default of -1 lets every version pass when none is ignored.
                                int ignoredVersion = (Integer) PrefsHelper.getValue(UpdateService.this, "update_ignore_version", -1);
                                int dialogCount = getDialogCountForVersion(info.versionCode);
                                // unless asked by the user, show at most three times per version and never for an ignored one
                                if (userTriggered || (info.versionCode > ignoredVersion && dialogCount < 3)) {
                                    showUpdateActivity(info);
                                    // The count is read again and stored incremented: the first
                                    // prompt for 105 stores "105_1", and the third stores "105_3",
                                    // which stops automatic prompts; user prompts can raise it to
                                    // "105_4", after which it stays unchanged.
                                    int dialogCount2 = getDialogCountForVersion(info.versionCode);
                                    if (dialogCount2 <= 3) {
                                        dialogCount2 += 1;
                                        PrefsHelper.putValue(UpdateService.this, "show_update_dialog_count", info.versionCode + "_" + dialogCount2);
                                    }
                                }
                                scheduleCheck();
                            }
                        }, delayMillis);
                    }
                } else {
                    if (userTriggered) {
                        Toast.makeText(UpdateService.this, getString(R.string.check_no_update), Toast.LENGTH_SHORT).show();
                    }
                    recordCheckTime();
                    scheduleCheck();
                }

            }

            @Override
            public void onSuccess(JSONArray response) {
            }

            @Override
            public void onFailure() {
                // A failed request still stamps the time, so a failing server is retried after 20
                // hours, not every 30 minutes.
                recordCheckTime();
                scheduleCheck();
                if (userTriggered) {
                    Toast.makeText(UpdateService.this, getString(R.string.check_no_update), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void recordCheckTime() {
        PrefsHelper.putValue(this, "last_request_check_update", System.currentTimeMillis());
    }

    private boolean isCheckDue() {
        long lastCheckDate = PrefsHelper.getLong(this, "last_request_check_update");
        // Due once 72,000,000 ms (20 hours) have passed since the last stamp.
        if (System.currentTimeMillis() > (lastCheckDate + 72000000L)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getUpdateUrl(Context context) {
        // A null context gives an empty URL, which checkUpdate treats as a finished check.
        return null == context ? "" : StatManager.buildUrlWithParams(context, UrlConfig.getShareUrl("API_SERVER_UPDATE"));
    }

    /**
     * Reads and clears the flag: it returns true only on the first call ever and false afterwards,
     * so any caller uses up the first-run state.
     */
    public static boolean isNewUser(Context context) {
        boolean isNewUser = (Boolean) PrefsHelper.getValue(context, "new_user", true);
        if (isNewUser) {
            PrefsHelper.putValue(context, "new_user", false);
        }
        return isNewUser;
    }
}
