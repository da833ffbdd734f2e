package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for a vendor device-ID service that takes a package name as its only argument.
 */
public interface IDeviceIdManager extends IInterface {
    String getDeviceIdForPackage(String paramString) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdManager {
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IDeviceIdManager {
            public IBinder remote;

            public Proxy(IBinder paramIBinder) {
                this.remote = paramIBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Transaction code 2. The package name is written after the token, and the remote side
             * reads in that order. The returned ID may be null.
             */
            public String getDeviceIdForPackage(String paramString) throws RemoteException {
                int i = 0;
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                    localParcel1.writeString(paramString);
                    if (!this.remote.transact(2, localParcel1, localParcel2, i))
                        i = DEFAULT_TRANSACTION;

                    // Remote exceptions are rethrown here, so the string is read only from a
                    // successful reply.
                    localParcel2.readException();
                    String str = localParcel2.readString();
                    return str;
                } finally {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
