/*
 * Client-side binder proxy for a remote device-identifier service with a call that fetches the
 * identifier and a call that reports support. It follows the same descriptor, transact,
 * exception-check and read steps as IDeviceidInterface, but the transaction codes are reversed:
 * getDeviceId sends 3 and isSupported sends 1.
 */
package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDidAidlInterface extends IInterface {
    String getDeviceId() throws RemoteException;

    boolean isSupported() throws RemoteException;

    abstract class Stub extends Binder implements IDidAidlInterface {
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IDidAidlInterface {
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
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    // The code must match this service's own numbering, so it can't be copied from
                    // IDeviceidInterface, where 1 and 3 map the other way round.
                    this.remote.transact(3, data, reply, 0);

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
                    data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    this.remote.transact(1, data, reply, 0);

                    // Support is reported as an int, and only zero means unsupported.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
