/*
 * Holds the one active RemoteControl and forwards key input to it. setControl disconnects and
 * drops any previous control before installing the new one, so the manager holds at most one
 * control at a time. isReady reads the control's public connected flag rather than calling
 * connect.
 */
package com.torvizo.control;

import android.app.Application;
import android.os.Handler;

import com.torvizo.devicedetect.ProviderRegistry;
import com.torvizo.wkhelper.common.BaseManager;

public final class RemoteManager extends BaseManager {

    // control module names.
    private static final String[] moduleNames = new String[]{
            "OEMControlModule",
            "RootControlModule"
    };

    public static Application application = null;
    public static Handler handler = null;

    public RemoteControl control = null;
    public boolean ready = false;

    public final void sendKey(int keycode, int action) {
        if (control != null) {
            control.dispatchKey(keycode, action);
        }

    }

    public final boolean isReady() {
        return control != null && control.connected;
    }


    /**
     * set a remote control module.
     *
     * @return true on success, false otherwise.
     */
    public final boolean setControl(RemoteControl control) {
        // The old control is disconnected even when the argument is null, which leaves no control
        // and returns false.
        if (this.control != null) {
            this.control.disconnect();
            this.control = null;
        }
        if (control != null) {
            this.control = control;
            return true;
        }
        return false;
    }

    public final String describeControl() {
        // Returns an empty string with no control; otherwise the provider key and control name,
        // separated by a space and a newline.
        return control != null ? ProviderRegistry.providerKeyOf(control) + " \n" + control.getName() : "";
    }
}
