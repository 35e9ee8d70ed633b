package com.torvizo.wkhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvizo.utils.AppVersionHelper;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.domain.NetworkMonitor;
import com.torvizo.wkhelper.stat.StatManager;
import com.torvizo.wkhelper.util.DeviceInfo;
import com.torvizo.wkhelper.util.DeviceUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private boolean visible;
    private TextView deviceNameView;
    private int clickCount = 0;
    private int startFrom;

    private View wifiLayout;
    private View occupiedView;
    int occupiedWidth = 0;

    private AppHolder.ConfigListener configListener = new AppHolder.ConfigListener() {
        @Override
        public void onChanged() {
            if (visible) {
                deviceNameView.removeCallbacks(refreshRunnable);
                deviceNameView.post(refreshRunnable);
            }
        }
    };

    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onChanged() {
            if (visible) {
                deviceNameView.removeCallbacks(refreshRunnable);
                deviceNameView.post(refreshRunnable);
            }
        }
    };

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                updateDeviceName();
            }
        }
    };

    private Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    private void updateDeviceName() {
        DeviceInfo.requestInfo(this, new DeviceInfo.UpdateListener() {
            @Override
            public void onUpdated() {
                String deviceName = DeviceInfo.getDeviceName(SettingActivity.this);
                deviceNameView.setText(deviceName);
            }
        });
    }

    private void updateNetworkInfo() {
        TextView ipAddressView = (TextView) findViewById(R.id.tv_setting_ipaddress);
        TextView wifiView = (TextView) findViewById(R.id.tv_setting_wifi);
        TextView qrcodeView = (TextView) findViewById(R.id.tv_setting_qqcode);
        TextView versionNameView = (TextView) findViewById(R.id.tv_setting_versionname);

        try {
            String ssid = DeviceUtil.getWifiSsid(this);
            String ip = DeviceUtil.getEthernetIp();
            if (!TextUtils.isEmpty(ssid)) {
                String wifiIp = DeviceUtil.getWifiIp();
                if (!TextUtils.isEmpty(wifiIp)) {
                    ip = wifiIp;
                }
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) occupiedView.getLayoutParams();
            if (TextUtils.isEmpty(ssid)) {
                wifiLayout.setVisibility(View.GONE);
                lp.width = occupiedWidth * 2;
            } else {
                wifiLayout.setVisibility(View.VISIBLE);
                lp.width = occupiedWidth;
            }
            occupiedView.setLayoutParams(lp);

            wifiView.setText(ssid);
            ipAddressView.setText(ip);
        } catch (Exception e) {
        }
        try {
            String versionName = AppVersionHelper.getInstance().getVersionName(this, this.getPackageName());
            versionNameView.setText(versionName);
        } catch (Exception e) {
        }
        qrcodeView.setText("123456789");
    }

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && DeviceUtil.isNetworkAvailable(context)) {
                updateNetworkInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        Intent intent = getIntent();
        if (intent != null) {
            startFrom = intent.getIntExtra("START_FROM", 0);
        }
        wifiLayout = findViewById(R.id.wifi_layout);
        occupiedView = findViewById(R.id.occupied_view);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) occupiedView.getLayoutParams();
        occupiedWidth = lp.width;
        deviceNameView = (TextView) findViewById(R.id.tv_setting_devicename);
        findViewById(R.id.device_info_layout).setOnClickListener(this);
        findViewById(R.id.ll_curr_version).setOnClickListener(this);

        //statistics
        if (startFrom == 0) {
            StatManager.getInstance().reportScreensaverFunc(this, "setting_show_from_main");
        } else if (startFrom == 1) {
            StatManager.getInstance().reportScreensaverFunc(this, "setting_show_from_screensaver");
        }
    }

    public static void start(Context context, int startFrom) {
        Intent i = new Intent(context, SettingActivity.class);
        i.putExtra("START_FROM", startFrom);
        context.startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                finish();
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        finish();
        NetworkMonitor.getInstance(this).listener = null;
        AppHolder.getInstance().configListener = null;
        com.f.a.b.a(this);
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        updateNetworkInfo();
        updateDeviceName();
        AppHolder.getInstance().configListener = configListener;
        NetworkMonitor.getInstance(this).listener = networkListener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.device_info_layout:
                if (clickCount == 0) {
                    view.postDelayed(resetClickRunnable, 3000);
                }
                if (clickCount > 5) {
                    startActivity(new Intent(this, InfoActivity.class));
                }
                clickCount++;
                break;
            default:
                break;
        }
    }
}
