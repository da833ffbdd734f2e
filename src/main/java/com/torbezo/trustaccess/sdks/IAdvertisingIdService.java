/*
 * Client-side binder proxy for a remote service that hands back an advertising identifier and
 * takes a limit-ad-tracking switch. A caller wraps an IBinder it already holds in Stub.Proxy. Each
 * method writes the interface descriptor and its arguments into a Parcel, makes a blocking
 * transact call, rethrows any remote exception and reads one result.
 */
package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAdvertisingIdService extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean setLimitAdTracking(boolean isAdTrackingLimited) throws RemoteException;

    public static  abstract class Stub extends Binder implements IAdvertisingIdService {

        /**
         * Used as the transact flags: zero makes a normal two-way call that waits for the reply.
         */
        public static final int DEFAULT_TRANSACTION = 0;

        public static class Proxy implements IAdvertisingIdService {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public String getAdvertisingId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    this.remote.transact(1, data, reply, DEFAULT_TRANSACTION);
                    // Rethrows an exception the remote side reported, so it has to run before the
                    // result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean setLimitAdTracking(boolean isAdTrackingLimited) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // The boolean goes over as 1 or 0, and the reply is an int where any non-zero
                    // value means true.
                    data.writeInt(isAdTrackingLimited ? 1 : 0);
                    this.remote.transact(2, data, reply, DEFAULT_TRANSACTION);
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
