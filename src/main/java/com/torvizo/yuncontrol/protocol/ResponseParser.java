package com.torvizo.yuncontrol.protocol;

import com.torvizo.control.RemoteManager;
import com.torvizo.device.util.MessageBus;
import com.torvizo.wkhelper.common.CommonMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads numbers out of the TV's text replies (app list, version, app status).
 */
final class ResponseParser {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /**
     * The mid after "com.yunos.idc.appstore", 0 when absent.
     */
    static int parseAppStoreMid(String raw) {
        int start = raw.indexOf("com.yunos.idc.appstore");
        return start < 0 ? 0 : findInt(raw.substring(start), "mid", ",");
    }

    /**
     * The RemoteControlServer version, 0 when absent.
     */
    static int parseVersion(String text) {
        int start = text.indexOf("RemoteControlServer");
        return start < 0 ? 0 : findInt(text.substring(start), "version", ",");
    }

    /**
     * The first integer after key and before sep (or the end), 0 when absent. "status":2, gives 2.
     */
    static int findInt(String text, String key, String sep) {
        int start = text.indexOf(key);
        if (start >= 0) {
            start += key.length();
            int end = text.indexOf(sep, start);
            Matcher matcher = NUMBER.matcher(end < 0 ? text.substring(start) : text.substring(start, end));
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    static void handleAppStatus(String text) {
        post("appStatus", findInt(text, "appStatus", ","));
    }

    static void handleResult(String text) {
        post("result", findInt(text, "result", ","));
    }

    /**
     * Posts {name: value} as RemoteConnection.postResult does: a CommonMessage (0x1001, "ali") on
     * RemoteManager.handler's thread, nothing without a handler.
     */
    private static void post(String name, int value) {
        final JSONObject object = new JSONObject();
        try {
            object.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (RemoteManager.handler != null) {
            RemoteManager.handler.post(new Runnable() {
                @Override
                public void run() {
                    CommonMessage message = new CommonMessage(object.toString());
                    message.type = 0x1001;
                    message.source = "ali";
                    MessageBus.getInstance().post(message);
                }
            });
        }
    }
}
