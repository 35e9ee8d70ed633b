package com.torvizo.devicedetect;

import com.torvizo.control.BaiduControl;
import com.torvizo.control.ChangHongControl;
import com.torvizo.control.HaiMeiDiControl;
import com.torvizo.control.HisenControl;
import com.torvizo.control.HonorControl;
import com.torvizo.control.IQiYiControl;
import com.torvizo.control.KonkaControl;
import com.torvizo.control.KuKaiControl;
import com.torvizo.control.PptvControl;
import com.torvizo.control.SocketControl;
import com.torvizo.control.SocketRemoteControl;
import com.torvizo.control.TclControl;
import com.torvizo.control.WebSocketControl;
import com.torvizo.control.WeiJingControl;
import com.torvizo.control.YunControlImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ProviderRegistryTest {

    @Test
    public void detectProviderFromBuildProperties() {
        Object[][] cases = {
                {"MiTV4", "x", "", SocketRemoteControl.class},
                {"box", "MagicBox1", "", YunControlImpl.class},
                {"himedia_3798m", "Ubuntu", "", YunControlImpl.class},
                {"c2", "x", "full_mstarnapoli_stb", SocketControl.class},
                {"Letv_X60", "x", "", SocketControl.class},
                {"LED55K380", "x", "", HisenControl.class},
                {"konka_tv", "x", "", KonkaControl.class},
                {"himedia_q5", "x", "", HaiMeiDiControl.class},
                {"M321", "x", "", HonorControl.class},
                {"tcl_tv", "Amlogic", "", TclControl.class},
                {"tv", "SmartGroup", "", ChangHongControl.class},
                {"box", "Baidu_1", "", BaiduControl.class},
                {"i71", "x", "", IQiYiControl.class},
                {"skyworth_9r", "x", "", KuKaiControl.class},
                {"ppbox", "x", "", PptvControl.class},
                {"generic android on mt5882", "x", "", TclControl.class},
                {"W43F", "x", "", WeiJingControl.class},
                {"MeizuBox", "x", "", WebSocketControl.class},
        };
        for (Object[] c : cases) {
            assertSame(c[0] + "/" + c[1], c[3], ProviderRegistry.detectProvider((String) c[0], (String) c[1], (String) c[2]));
        }
        assertNull(ProviderRegistry.detectProvider("phone", "generic", "board"));
    }

    @Test
    public void providerKeysAndClassesAgree() throws Exception {
        for (String key : Arrays.asList("xiaomi", "honor", "haimeidi", "konka", "haixin", "kukai", "baidu", "tcl", "ali",
                "pptv", "baofeng", "meizu", "leshi", "iqiyi", "weijing", "haier", "changhong")) {
            assertEquals(key, ProviderRegistry.providerKeyOf(ProviderRegistry.providerForKey(key).newInstance()));
        }
        assertNull(ProviderRegistry.providerForKey("unknown"));
    }

    @Test
    public void discoveryRepliesThatNameNoProvider() {
        assertNull(DeviceResponseParser.parseProvider("_anymote._tcp | box | 0 | x"));
        assertNull(DeviceResponseParser.parseProvider("_anymote._tcp | box | 3"));
        assertNull(DeviceResponseParser.parseProvider("{\"cmd\":\"CONNECTSP2\"}"));
        assertNull(DeviceResponseParser.parseProvider("CONNECTSP"));
        assertNull(DeviceResponseParser.parseProvider(null));
    }
}
