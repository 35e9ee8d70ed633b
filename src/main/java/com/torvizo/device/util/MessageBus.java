package com.torvizo.device.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands messages from the controls (CommonMessage, ImeMessage) to whoever subscribed: the server library the
 * app loads. post delivers on the caller's thread; the callers post on the main thread.
 */
public final class MessageBus {

    public interface Listener {
        void onMessage(Object message);
    }

    private static final MessageBus INSTANCE = new MessageBus();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void post(Object message) {
        for (Listener listener : listeners) {
            listener.onMessage(message);
        }
    }
}
