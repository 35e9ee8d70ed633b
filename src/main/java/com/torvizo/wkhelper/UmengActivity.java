package com.torvizo.wkhelper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torvizo.tools.ChannelHelper;

public class UmengActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.f.a.a.a(ChannelHelper.getChannel(this));
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.f.a.b.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.f.a.b.b(this);
    }

}
