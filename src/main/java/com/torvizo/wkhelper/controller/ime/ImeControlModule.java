/*
 * Routes remote-control keys for the Wukong input method, either by changing the system volume
 * directly or by broadcasting them as "com.torvizo.ime.key_event" intents. init decides whether to
 * set up a delegate controller, flag the Wukong IME as the default, or mark that a confirm dialog
 * is needed, which startConfirm then launches. onKeyEvent and sendKeyPress both go through
 * dispatchKey, while forwardKey goes to the delegate instead.
 */
package com.torvizo.wkhelper.controller.ime;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.torvizo.wkhelper.controller.BaseController;
import com.torvizo.wkhelper.controller.input.WkInputController;
import com.torvizo.wkhelper.util.DeviceChecker;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.PrefsHelper;

/**
 * Key control for the Wukong input method. Each key becomes either a direct system volume change
 * or a "com.torvizo.ime.key_event" broadcast.
 */
public class ImeControlModule extends BaseController {

    /**
     * Only assigned in init, so before init it is null and dispatchKey then neither adjusts volume
     * nor broadcasts.
     */
    private Context context;
    /**
     * 根据配置情况进行提示框的显示
     */
    private boolean showConfirm = false;
    /**
     * 悟空输入法的时候，需要委派操作
     */
    private BaseController imeDelegate = null;
    /**
     * Fetched lazily on the first dispatchKey call that has a context.
     */
    private AudioManager audioManager = null;
    /**
     * When true, dispatchKey broadcasts only keyAction 0, so each press yields one broadcast
     * instead of two.
     */
    private boolean wkInputActive = false;

    public ImeControlModule() {
    }

    @Override
    public final String getName() {
        return "ImeControlModule";
    }

    @Override
    public final boolean isAvailable() {
        return DeviceUtil.isAppInputMethod(context);
    }

    @Override
    public final boolean init(Context context) {
        this.context = context;
        // This branch is taken for the device checks, when isAppInputMethod holds, or when
        // "imetips" is off. Only the isAppInputMethod case then succeeds. Every other case
        // keeps the module and shows the confirm dialog.
        if ((!DeviceChecker.hisenseAbsent && !DeviceChecker.jamdeoAbsent)
                || DeviceUtil.isAppInputMethod(this.context)
                || !PrefsHelper.getBoolean(this.context, "imetips", true)) {
            if (DeviceUtil.isAppInputMethod(context)) {
                imeDelegate = new WkInputController();
                // If the delegate fails to initialise it is dropped, and forwardKey then silently
                // ignores keys.
                if (!imeDelegate.init(context)) {
                    imeDelegate = null;
                }
                String defaultIme = DeviceUtil.getDefaultInputMethod(this.context);
                // The isEmpty check keeps contains from running on a null default IME id.
                wkInputActive = !TextUtils.isEmpty(defaultIme) && defaultIme.contains("com.app.wkinput");
                return true;
            } else {
                return false;
            }
        } else {
            showConfirm = true;
            return true;
        }
    }


    @Override
    public final BaseController startConfirm(Context context) {
        // Uses the context stored by init rather than the parameter; NEW_TASK is set because that
        // context may not be an activity.
        if (showConfirm) {
            Intent intent = new Intent(this.context, WKImeConfirmDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
        return this;
    }


    @Override
    public final void onKeyEvent(int type, int keycode, int action) {
        // ACTION_UP maps to 0 and every other action maps to 1.
        if (action == KeyEvent.ACTION_UP) {
            dispatchKey(keycode, 0);
        } else {
            dispatchKey(keycode, 1);
        }
    }

    @Override
    public final void forwardKey(int type, int keycode, int action) {
        if (imeDelegate != null) {
            imeDelegate.forwardKey(type, keycode, action);
        }
    }

    @Override
    public final void sendKeyPress(int type, int keycode, int ext) {
        // Dispatches 0 then 1, so a volume key changes the volume twice, e.g. 5 becomes 7. With
        // wkInputActive, only the first of the two is broadcast.
        dispatchKey(keycode, 0);
        dispatchKey(keycode, 1);
    }

    @Override
    public final void release() {
    }

    @Override
    public final void onDestroy(Context context) {
    }

    /**
     * 音量键在未标记有问题时直接调节系统音量，否则通过广播发送按键
     */
    private void dispatchKey(int keycode, int keyAction) {

        if (audioManager == null && context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        boolean volumeHasProblem;
        if (context != null) {
            // Read on every key, so changing the preference takes effect without re-initialising.
            volumeHasProblem = PrefsHelper.getBoolean(context, "ime_control_volume_has_problem", false);
        } else {
            volumeHasProblem = false;
        }
        if (audioManager != null && (keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && !volumeHasProblem) {
            // Each dispatch moves the system stream one step, e.g. 5 to 6 on volume up.
            // FLAG_SHOW_UI shows the volume panel.
            int streamType = AudioManager.STREAM_SYSTEM;
            int currentVolume = audioManager.getStreamVolume(streamType);
            switch (keycode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    audioManager.setStreamVolume(streamType,
                            currentVolume + 1,
                            AudioManager.FLAG_SHOW_UI);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audioManager.setStreamVolume(streamType,
                            currentVolume - 1,
                            AudioManager.FLAG_SHOW_UI);
                    break;
            }
        } else {
            // Reached for non-volume keys, when no AudioManager was obtained, or when the volume
            // preference is flagged.
            Intent keyIntent = new Intent("com.torvizo.ime.key_event");
            keyIntent.putExtra("keycode", keycode);
            keyIntent.putExtra("action", keyAction);
            if (context != null) {
                if (wkInputActive) {
                    if (keyAction == 0) {
                        context.sendBroadcast(keyIntent);
                    }
                } else {
                    context.sendBroadcast(keyIntent);
                }

            }
        }
    }

}
