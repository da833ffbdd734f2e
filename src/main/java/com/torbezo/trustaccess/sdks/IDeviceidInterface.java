package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for a vendor device-ID service. Here getDeviceId uses transaction code 1 and
 * isSupported uses code 3, matching the remote numbering.
 */
public interface IDeviceidInterface extends IInterface {
    String getDeviceId() throws RemoteException;

    boolean isSupported() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceidInterface {
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IDeviceidInterface {
            public IBinder remote;

            public Proxy(IBinder paramIBinder) {
                this.remote = paramIBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends only the interface token. The reply holds a possible exception, then the ID
             * string.
             */
            public String getDeviceId() throws RemoteException {
                int i = 0;
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    if (!this.remote.transact(1, localParcel1, localParcel2, i))
                        i = DEFAULT_TRANSACTION;

                    localParcel2.readException();
                    String str = localParcel2.readString();
                    return str;
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }

            /**
             * Queries support with transaction code 3. Remote exceptions are thrown before the
             * result is read.
             */
            public boolean isSupported() throws RemoteException {
                int i = 0;
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    if (!this.remote.transact(3, localParcel1, localParcel2, i))
                        i = DEFAULT_TRANSACTION;

                    localParcel2.readException();
                    // The reply int is converted to a boolean: zero gives false, and any other
                    // value gives true.
                    int j = localParcel2.readInt();
                    if (j != 0)
                        i = 1;

                    return i != 0;
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
