package com.torvizo.wkhelper.common;

/**
 * A text message from a device, posted on MessageBus. type 0x1001 marks a device result; source names the
 * control that received it ("ali", "weijing").
 */
public class CommonMessage {
    public final String content;
    public int type;
    public String source;

    public CommonMessage(String content) {
        this.content = content;
    }
}
