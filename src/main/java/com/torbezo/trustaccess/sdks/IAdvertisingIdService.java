package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy for the remote advertising-ID service. Each call's interface token and
 * transaction code must match the remote service's descriptor and method numbering, or the remote
 * side rejects the call.
 */
public interface IAdvertisingIdService extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean setLimitAdTracking(boolean isAdTrackingLimited) throws RemoteException;

    public static  abstract class Stub extends Binder implements IAdvertisingIdService {

        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IAdvertisingIdService {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            /**
             * Uses transaction code 1. The reply carries either a remote exception or the
             * identifier string, which may be null.
             */
            public String getAdvertisingId() throws RemoteException {
                int i;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    if (!this.remote.transact(1, obtain, obtain2, DEFAULT_TRANSACTION)) {
                        i = DEFAULT_TRANSACTION;
                    }
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool, even when the
                    // transact call or a read throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Uses transaction code 2. The reply int is read as a boolean: any nonzero value means
             * true.
             */
            public boolean setLimitAdTracking(boolean isAdTrackingLimited) throws RemoteException {
                int i = DEFAULT_TRANSACTION;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // A boolean is sent as the int 1 or 0, because the call writes no boolean
                    // type.
                    obtain.writeInt(isAdTrackingLimited ? 1 : DEFAULT_TRANSACTION);
                    if (!this.remote.transact(2, obtain, obtain2, DEFAULT_TRANSACTION)) {
                        i = DEFAULT_TRANSACTION;
                    }
                    obtain2.readException();
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
