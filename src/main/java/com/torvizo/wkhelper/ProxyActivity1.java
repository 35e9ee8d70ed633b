package com.torvizo.wkhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torvizo.tools.ChannelHelper;

public class ProxyActivity1 extends Activity {
    public static void launchService(Intent intent, Context context) {
        context.startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.f.a.a.a(ChannelHelper.getChannel(this));
        Intent serviceIntent = new Intent(this, RemoteService.class);
        ProxyActivity1.launchService(serviceIntent, this);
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
