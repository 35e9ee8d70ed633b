package com.torvizo.wkhelper.pushscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.torvizo.wkhelper.R;

/**
 * The card shown when the trial of a CIBN programme is over: its name and the members' offer. OK or BACK closes it.
 */
public class CibnTrySeeEndActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_see_end);
        String name = getIntent().getStringExtra("cibn_try_see_video_name");
        ((TextView) findViewById(R.id.try_see_end)).setText(
                getString(R.string.cibn_video_try_see_finish, name == null ? "" : name));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
