package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy for a vendor device-ID service. Its numbering differs from the other proxies:
 * isSupported is code 1 and getDeviceId is code 3.
 */
public interface IDidAidlInterface extends IInterface {
    String getDeviceId() throws RemoteException;

    boolean isSupported() throws RemoteException;

    abstract class Stub extends Binder implements IDidAidlInterface {
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IDidAidlInterface {
            public IBinder remote;

            public Proxy(IBinder paramIBinder) {
                this.remote = paramIBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Transaction code 3 fetches the ID. The returned string may be null.
             */
            public String getDeviceId() throws RemoteException {
                int i = 0;
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    if (!this.remote.transact(3, localParcel1, localParcel2, i))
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
             * Transaction code 1 checks support. Exceptions from the remote side are rethrown
             * before the reply int is read.
             */
            public boolean isSupported() throws RemoteException {
                int i = 0;
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                    localParcel1.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                    if (!this.remote.transact(1, localParcel1, localParcel2, i))
                        i = DEFAULT_TRANSACTION;

                    localParcel2.readException();
                    // Any nonzero int in the reply means the service is supported.
                    int k = localParcel2.readInt();
                    if (k != 0)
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
