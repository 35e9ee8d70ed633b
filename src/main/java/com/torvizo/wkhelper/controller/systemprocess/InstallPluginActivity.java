package com.torvizo.wkhelper.controller.systemprocess;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torvizo.utils.AppVersionHelper;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.PrefsHelper;

import java.io.File;

/**
 * Asks the user to install the remote-control plugin apk ("targetapkpath") with the system installer.
 * "Install" opens the installer, "Don't remind me" stops the home screen from asking again. The screen
 * closes itself once the plugin package ("packagename") is installed.
 */
public class InstallPluginActivity extends Activity implements View.OnClickListener {
    private String apkPath;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_plugin);
        apkPath = getIntent().getStringExtra("targetapkpath");
        packageName = getIntent().getStringExtra("packagename");
        View installButton = findViewById(R.id.install_btn);
        installButton.setOnClickListener(this);
        findViewById(R.id.install_not_notify).setOnClickListener(this);
        installButton.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (packageName != null && AppVersionHelper.isInstalled(this, packageName)) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.install_btn:
                install();
                break;
            case R.id.install_not_notify:
                // MainActivity asks while "pluginTipsNew" is 3 or more.
                PrefsHelper.putValue(this, "pluginTipsNew", 0);
                finish();
                break;
            default:
                break;
        }
    }

    private void install() {
        File apk = apkPath == null ? null : new File(apkPath);
        if (apk != null && apk.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // no installer on this box
            }
        }
        findViewById(R.id.install_failure).setVisibility(View.VISIBLE);
    }
}
