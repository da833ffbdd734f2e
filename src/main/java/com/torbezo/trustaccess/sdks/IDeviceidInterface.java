/*
 * Client-side binder proxy for a remote device-identifier service with two calls: one fetches the
 * identifier and one reports whether the service supports it. Both follow the same steps of
 * descriptor, blocking transact, exception check and single-value read, and they differ only in
 * transaction code and result type. Either call can throw RemoteException, for example when the
 * remote process is gone.
 */
package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceidInterface extends IInterface {
    String getDeviceId() throws RemoteException;

    boolean isSupported() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceidInterface {
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IDeviceidInterface {
            public IBinder remote;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    // This call uses code 1 and isSupported uses 3, so the two calls reach
                    // different methods on the remote side.
                    this.remote.transact(1, data, reply, 0);

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(3, data, reply, 0);

                    reply.readException();
                    // The support flag arrives as an int, and any non-zero value counts as
                    // supported.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
