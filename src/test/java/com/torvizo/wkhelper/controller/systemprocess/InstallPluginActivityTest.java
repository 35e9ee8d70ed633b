package com.torvizo.wkhelper.controller.systemprocess;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallPluginActivityTest {
    private static final String PLUGIN = "com.torvizo.wkhelper.remoteplugin2";

    private InstallPluginActivity open(String apkPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallPluginActivity.class)
                .putExtra("targetapkpath", apkPath).putExtra("packagename", PLUGIN);
        return Robolectric.buildActivity(InstallPluginActivity.class, intent).setup().get();
    }

    @Test
    public void installHandsTheApkToTheSystemInstaller() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plugin.apk");
        assertTrue(apk.createNewFile());
        InstallPluginActivity activity = open(apk.getPath());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.install_btn).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void installWithoutTheApkShowsTheFailure() {
        InstallPluginActivity activity = open("/nowhere/plugin.apk");
        View failure = activity.findViewById(R.id.install_failure);
        assertEquals(View.GONE, failure.getVisibility());

        activity.findViewById(R.id.install_btn).performClick();
        assertEquals(View.VISIBLE, failure.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dontRemindMeStopsTheHomeScreenAskingAndCloses() {
        PrefsHelper.putValue(RuntimeEnvironment.getApplication(), "pluginTipsNew", 3);
        InstallPluginActivity activity = open("/nowhere/plugin.apk");

        activity.findViewById(R.id.install_not_notify).performClick();
        assertEquals(0, PrefsHelper.getInt(activity, "pluginTipsNew"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesOnceThePluginIsInstalled() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertTrue(open("/nowhere/plugin.apk").isFinishing());
    }
}
