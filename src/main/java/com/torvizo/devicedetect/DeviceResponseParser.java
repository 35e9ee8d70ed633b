/*
 * Classifies the text of a device's discovery reply and picks the RemoteControl class that should
 * handle that device. It returns null when no rule matches.
 */
package com.torvizo.devicedetect;

import android.text.TextUtils;

import com.torvizo.control.HisenControl;
import com.torvizo.control.KuKaiControl;
import com.torvizo.control.PptvControl;
import com.torvizo.control.RemoteControl;

import java.nio.channels.DatagramChannel;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceResponseParser {
    public DatagramChannel channel = null;

    /**
     * The checks run in a fixed order. Any "STATUS 500" gives HisenControl. Otherwise, JSON whose
     * cmd is CONNECTSP returns KuKaiControl at once. Otherwise the text is split on " | " and
     * needs at least four fields. If the first contains "_anymote._tcp" and the third parses as a
     * positive integer, the result is PptvControl: "_anymote._tcp | a | 8000 | b" gives
     * PptvControl. Null or empty text gives null.
     */
    public static Class<? extends RemoteControl> parseProvider(String responseMessage) {
        Class<? extends RemoteControl> providerClass = null;
        if (!TextUtils.isEmpty(responseMessage)) {
            if (responseMessage.contains("STATUS 500")) {
                providerClass = HisenControl.class;
            } else {
                if (responseMessage.contains("CONNECTSP")) {
                    try {
                        JSONObject object = new JSONObject(responseMessage);
                        if(object.getString("cmd").equals("CONNECTSP")) {
                            return KuKaiControl.class;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String[] info = responseMessage.trim().split(" \\| ");
                if (info != null && info.length > 3) {
                    if (info[0].contains("_anymote._tcp")) {
                        try {
                            if (Integer.parseInt(info[2]) > 0) {
                                providerClass = PptvControl.class;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        return providerClass;
    }
}
