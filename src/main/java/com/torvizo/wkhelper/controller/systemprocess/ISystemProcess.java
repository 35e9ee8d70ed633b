package com.torvizo.wkhelper.controller.systemprocess;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the platform-signed plugin (com.torvizo.wkhelper.remoteplugin2), which
 * may do what a normal app may not: clear background apps and inject keys. Written as the AIDL
 * tool would write its client side; the service side lives in the plugin.
 */
public interface ISystemProcess extends IInterface {
    String DESCRIPTOR = "com.torvizo.wkhelper.controller.systemprocess.ISystemProcess";
    int TRANSACTION_CLEAR_BACKGROUND = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_INJECT_KEY = IBinder.FIRST_CALL_TRANSACTION + 1;

    void clearBackground() throws RemoteException;

    void injectKey(int keycode, int action) throws RemoteException;

    /** Calls the plugin through its binder. */
    final class Proxy implements ISystemProcess {
        private final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void clearBackground() throws RemoteException {
            call(TRANSACTION_CLEAR_BACKGROUND, null);
        }

        @Override
        public void injectKey(int keycode, int action) throws RemoteException {
            call(TRANSACTION_INJECT_KEY, new int[]{keycode, action});
        }

        private void call(int code, int[] args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (args != null) {
                    for (int arg : args) {
                        data.writeInt(arg);
                    }
                }
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
