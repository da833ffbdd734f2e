/*
 * Client-side binder proxy that asks a remote service for the device identifier tied to a given
 * package name. Proxy wraps an IBinder the caller already holds and turns the one call into a
 * blocking transaction whose parcel carries the descriptor followed by the package name.
 */
package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdManager extends IInterface {
    String getDeviceIdForPackage(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdManager {
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IDeviceIdManager {
            public IBinder remote;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getDeviceIdForPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    data.writeString(packageName);
                    // Code 2 selects the remote method, and flags 0 wait for the reply. The
                    // parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    this.remote.transact(2, data, reply, 0);

                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
