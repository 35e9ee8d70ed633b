package com.torvizo.wkhelper.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {

    /** Each getter joins its own host with its own map; an empty key gives the host, a key of another map "". */
    @Test
    public void keysMapToUrlsOnTheirHost() {
        assertEquals("https://api.remotebox.example/box/initsetting", UrlConfig.getApiUrl(UrlConfig.API_FUN_SWITCH));
        assertEquals("https://api.remotebox.example", UrlConfig.getApiUrl(""));
        assertEquals("", UrlConfig.getApiUrl(UrlConfig.YAOKONG_VST));
        assertEquals("http://down1.remotebox.example/yaokongapk/i71_plugin.apk", UrlConfig.getPluginUrl(UrlConfig.DOWN1_PLUGIN_I71));
        assertEquals("http://yaokong.remotebox.example/appstore/yaokong.php?p=vst", UrlConfig.getYaokongUrl(UrlConfig.YAOKONG_VST));
        assertEquals("http://u.remotebox.example/tvupdate.php", UrlConfig.getShareUrl(UrlConfig.API_SERVER_UPDATE));
    }
}
