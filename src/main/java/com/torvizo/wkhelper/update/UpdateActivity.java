package com.torvizo.wkhelper.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.DownloadCallback;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.FileUtils;

import java.io.File;

/**
 * Shows the UpdateInfo that UpdateService found (extra "update_msg"). "Now" downloads the apk, checks its md5
 * and hands it to the package installer; the download goes on when the dialog is left with "in the background".
 * A forced update offers no way out.
 */
public class UpdateActivity extends Activity implements View.OnClickListener {

    private UpdateInfo info;
    private View progressView;
    private Button nowButton;
    private Button laterButton;
    private boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = (UpdateInfo) getIntent().getSerializableExtra("update_msg");
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.dialog_layout);
        ((TextView) findViewById(R.id.update_title)).setText(getString(R.string.new_version, info.versionName));
        String desc = TextUtils.isEmpty(info.desc) ? "" : info.desc;
        ((TextView) findViewById(R.id.tv_update_text)).setText(getString(R.string.update_liangdian) + "\n" + desc);
        progressView = findViewById(R.id.update_progress);
        progressView.setVisibility(View.GONE);
        nowButton = (Button) findViewById(R.id.yes);
        laterButton = (Button) findViewById(R.id.no);
        nowButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        laterButton.setVisibility(info.force ? View.GONE : View.VISIBLE);
        nowButton.requestFocus();
    }

    @Override
    public void onBackPressed() {
        if (!info.force) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nowButton) {
            if (!downloading) {
                download();
            }
        } else {
            // "not now", or "in the background" while the apk downloads
            finish();
        }
    }

    private void download() {
        downloading = true;
        nowButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        laterButton.setText(R.string.update_in_back);
        final Context appContext = getApplicationContext();
        File apk = FileUtils.getWritableFile("update", "update.apk", appContext);
        WkHttpClient.getInstance().downloadFile(info.url, new DownloadCallback(apk) {
            @Override
            public void onSuccess(File file) {
                if (!TextUtils.isEmpty(info.md5) && info.md5.equalsIgnoreCase(FileUtils.md5Hex(file))) {
                    install(appContext, file);
                    finish();
                } else {
                    file.delete();
                    failed(appContext);
                }
            }

            @Override
            public void onFailure(int statusCode, byte[] body, Throwable error) {
                failed(appContext);
            }
        });
    }

    private void failed(Context appContext) {
        downloading = false;
        Toast.makeText(appContext, R.string.toast_install_error, Toast.LENGTH_SHORT).show();
        if (!isFinishing()) {
            progressView.setVisibility(View.GONE);
            nowButton.setEnabled(true);
            nowButton.requestFocus();
            laterButton.setText(R.string.update_not_now);
        }
    }

    static void install(Context context, File apk) {
        apk.setReadable(true, false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
