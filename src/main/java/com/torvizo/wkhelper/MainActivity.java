package com.torvizo.wkhelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbezo.lc.LcManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.torvizo.tools.ChannelHelper;
import com.torvizo.wkhelper.controller.systemprocess.InstallPluginActivity;
import com.torvizo.wkhelper.controller.systemprocess.SystemProcessUtils;
import com.torvizo.wkhelper.util.BackgroundTask;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.FileUtils;
import com.torvizo.wkhelper.util.MainGuideUtils;
import com.torvizo.wkhelper.util.PrefsHelper;

import java.io.File;
import java.io.FileNotFoundException;

public class MainActivity extends BaseActivity {
    private ImageView qrCodeView = null;
    private TextView qrDescriptionView = null;
    private View menuView;
    private ImageView arrowsView;
    private LinearLayout guideLayout;
    private PluginCheckTask pluginTask;

    private boolean resumed;
    public MainGuideUtils.RollImageData guideData;
    private MainGuideUtils.GuideCallback guideCallback = new MainGuideUtils.GuideCallback() {
        @Override
        public void onGuideResult(int status, MainGuideUtils.RollImageData rollImageData) {
            if (status != 1028) {
                guideData = rollImageData;
                if (guideData != null) {
                    guideData.show();
                }
            }
        }
    };

    public File locatePluginFile() {
        File dir = getFilesDir();
        File file = new File(new File(dir,"WKHelper"), "onlineplugin.apk");
        if (!file.exists() || file.length() == 0) {
            file = FileUtils.getWritableFile("Plugin", "plugin.apk", this);
            if (!DeviceUtil.copyAssetToFile(this, "plugin.apk", file)) {
                file = new File("/data/local/tmp/plugin.apk");
                if (!DeviceUtil.copyAssetToFile(this, "plugin.apk", file)) {
                    try {
                        DeviceUtil.copyAssetToStream(this, "plugin.apk", openFileOutput("plugin.apk", MODE_PRIVATE | MODE_WORLD_READABLE));
                    } catch (FileNotFoundException e) {
                    }
                    file = new File(getFilesDir(), "plugin.apk");
                }
            }
        }
        return file;
    }

    private final class PluginCheckTask extends BackgroundTask {
        @Override
        protected Object doInBackground(Object[] params) {
            String result = "";
            boolean shouldInstall = PrefsHelper.getInt(MainActivity.this, "pluginTipsNew") >= 3
                    && SystemProcessUtils.isSupported(MainActivity.this);
            if (shouldInstall) {
                File file = locatePluginFile();
                if (file.exists()) {
                    result = file.getAbsolutePath();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            String path = (String) result;
            if (!TextUtils.isEmpty(path)) {
                Intent pluginIntent = new Intent(MainActivity.this, InstallPluginActivity.class);
                pluginIntent.putExtra("targetapkpath", path);
                pluginIntent.putExtra("packagename", "com.torvizo.wkhelper.remoteplugin2");
                pluginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(pluginIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcManager.init(this);

        setContentView(R.layout.main_new_act);
        guideLayout = (LinearLayout) findViewById(R.id.main_in_guide_layout);
        menuView = findViewById(R.id.tv_main_menu);
        arrowsView = (ImageView) findViewById(R.id.main_down_arrows);
        new MainGuideUtils().fetchGuideImages(this, guideCallback);
        com.f.a.a.a(ChannelHelper.getChannel(this));
        Intent serviceIntent = new Intent(this, RemoteService.class);
        ProxyActivity1.launchService(serviceIntent, this);

        qrCodeView = (ImageView) findViewById(R.id.main_qr_code);
        qrDescriptionView = (TextView) findViewById(R.id.main_qr_description);
        loadQrCode();


        ServerApp.register(this);
        Animation menuAnimation = AnimationUtils.loadAnimation(this, R.anim.tv_main_ment_anim);
        menuView.startAnimation(menuAnimation);

        pluginTask = new PluginCheckTask();
        pluginTask.start(new Void[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerApp.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        com.f.a.b.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        com.f.a.b.b(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);
        if (resumed) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU: {
                    SettingActivity.start(this, 0);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected void loadQrCode () {
        if (qrCodeView != null) {
            ImageLoader.getInstance().displayImage("http://img.tvhelper.example/app/icon/quickcast/yingyongbao.png", new ImageViewAware(qrCodeView), null, null);
        }
    }
}
