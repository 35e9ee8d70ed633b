package com.torvizo.wkhelper.controller.ime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.PrefsHelper;

/**
 * Asks the user to make the app's input method the default one (shown by ImeControlModule.startConfirm).
 * "Not again" turns off the "imetips" preference that ImeControlModule.init reads.
 */
public class WKImeConfirmDialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wkime_guider);
        findViewById(R.id.btn_ime_guider_ok).setOnClickListener(this);
        findViewById(R.id.btn_ime_guider_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ime_guider_not_notify).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ime_guider_ok) {
            Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.btn_ime_guider_not_notify) {
            PrefsHelper.putBoolean(this, "imetips", false);
        }
        finish();
    }
}
