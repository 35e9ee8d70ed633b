package com.torvizo.wkhelper.common;

/**
 * The device started or finished text input, posted on MessageBus.
 */
public class ImeMessage {

    public enum ImeAction {
        IME_START_INPUT, IME_FINISH_INPUT
    }

    public final ImeAction action;
    public boolean fromRemote;
    public int source;

    public ImeMessage(ImeAction action) {
        this.action = action;
    }
}
