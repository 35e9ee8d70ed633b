package com.torvizo.wkhelper.controller.input;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.torvizo.wkhelper.controller.BaseController;
import com.torvizo.wkhelper.util.DeviceUtil;

/**
 * Sends keys to the app's own input method with the "com.torvizo.ime.key_event" broadcast.
 * Usable while that IME is the default one.
 */
public class WkInputController extends BaseController {

    private static final String ACTION_KEY_EVENT = "com.torvizo.ime.key_event";

    private Context context;

    @Override
    public String getName() {
        return "WkInputController";
    }

    @Override
    public boolean isAvailable() {
        return context != null && DeviceUtil.isAppInputMethod(context);
    }

    @Override
    public boolean init(Context context) {
        this.context = context.getApplicationContext();
        return DeviceUtil.isAppInputMethod(context);
    }

    @Override
    public BaseController startConfirm(Context context) {
        return this;
    }

    @Override
    public void onKeyEvent(int type, int keycode, int action) {
        forwardKey(type, keycode, action);
    }

    @Override
    public void forwardKey(int type, int keycode, int action) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_KEY_EVENT);
        intent.putExtra("keycode", keycode);
        intent.putExtra("action", action);
        context.sendBroadcast(intent);
    }

    @Override
    public void sendKeyPress(int type, int keycode, int ext) {
        forwardKey(type, keycode, KeyEvent.ACTION_DOWN);
        forwardKey(type, keycode, KeyEvent.ACTION_UP);
    }

    @Override
    public void release() {
    }

    @Override
    public void onDestroy(Context context) {
    }
}
