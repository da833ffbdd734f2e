/*
 * Cross-process Binder interface through which another component reads this app's authentication
 * results: whether auth succeeded, the gateway and port, the cookie, the session id name and the
 * nc flag. AuthInfoStub is the serving side; it registers itself under DESCRIPTOR, and onTransact
 * maps each transaction code to the matching getter and writes the result into the reply.
 * AuthInfoProxy is the calling side; each method writes the interface token, sends a code with no
 * arguments and reads back one value. Both sides must agree on DESCRIPTOR and the code numbers. A
 * static defaultImpl, settable once, answers proxy calls that the remote does not handle.
 */
package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthInfo extends IInterface {

    boolean getAppUseNc() throws RemoteException;

    String getAppGateway() throws RemoteException;

    String getAppSessionIDName() throws RemoteException;

    String getAppCookie() throws RemoteException;

    int getAppPort() throws RemoteException;

    boolean isAppAuthSucceed() throws RemoteException;

    abstract class AuthInfoStub extends Binder implements IAuthInfo {

        /**
         * Interface token that the proxy writes first in every request and the stub checks with
         * enforceInterface. It is also the value the stub returns for INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.torbezo.trustaccess.sdks.IAuthInfo";
        /**
         * Transaction codes shared by stub and proxy. Their numbering follows this list, not the
         * order in which the methods are declared, and renumbering breaks any peer that still uses
         * the old numbers.
         */
        public static final int TRANSACTION_isAppAuthSucceed = 1;
        public static final int TRANSACTION_getAppGateway = 2;
        public static final int TRANSACTION_getAppPort = 3;
        public static final int TRANSACTION_getAppCookie = 4;
        public static final int TRANSACTION_getAppSessionIDName = 5;
        public static final int TRANSACTION_getAppUseNc = 6;

        /**
         * attachInterface lets queryLocalInterface on this same Binder return this object, which
         * is how asInterface avoids marshalling within one process.
         */
        public AuthInfoStub () {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object itself when the binder lives in this
         * process. In every other case it returns a new proxy that marshals every call.
         */
        public static IAuthInfo asInterface (IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IAuthInfo) {
                return (IAuthInfo)localInterface;
            }
            return new AuthInfoProxy(binder);
        }

        public static IAuthInfo getDefaultImpl() {
            return AuthInfoProxy.defaultImpl;
        }

        /**
         * Installs the fallback that proxies use when transact returns false. Once a default
         * exists, any further call throws, even with null. With no default set yet, null is
         * ignored and false is returned.
         */
        public static boolean setDefaultImpl(IAuthInfo impl) {
            if (AuthInfoStub.getDefaultImpl() != null) {
                throw new IllegalStateException ("setDefaultImpl() called twice");
            } else if (impl != null) {
                AuthInfoProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each known code checks the caller's token, runs the local getter, writes the
         * no-exception header and then the value. Booleans travel as int 1 or 0 and strings as
         * written. Returning true marks the code as handled; unknown codes fall through to
         * Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
            case TRANSACTION_isAppAuthSucceed:
                data.enforceInterface(descriptor);
                boolean isAuth = this.isAppAuthSucceed();
                reply.writeNoException();
                reply.writeInt(isAuth ? 1 : 0);
                return true;
            case TRANSACTION_getAppGateway:
                data.enforceInterface(descriptor);
                String appGateway = this.getAppGateway();
                reply.writeNoException();
                reply.writeString(appGateway);
                return true;
            case TRANSACTION_getAppPort:
                data.enforceInterface(descriptor);
                int appPort = this.getAppPort();
                reply.writeNoException();
                reply.writeInt(appPort);
                return true;
            case TRANSACTION_getAppCookie:
                data.enforceInterface(descriptor);
                String appCookie = this.getAppCookie();
                reply.writeNoException();
                reply.writeString(appCookie);
                return true;
            case TRANSACTION_getAppSessionIDName:
                data.enforceInterface(descriptor);
                String sessionId = this.getAppSessionIDName();
                reply.writeNoException();
                reply.writeString(sessionId);
                return true;
            case TRANSACTION_getAppUseNc:
                data.enforceInterface(descriptor);
                boolean nc = this.getAppUseNc();
                reply.writeNoException();
                reply.writeInt(nc ? 1 : 0);
                return true;
            // The descriptor query is answered without checking a token.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(descriptor);
                return true;
            default:
                break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class AuthInfoProxy implements IAuthInfo {

            public IBinder remote;
            /**
             * Static, so one fallback serves every proxy instance; it is set through
             * setDefaultImpl.
             */
            public static IAuthInfo defaultImpl;

            public AuthInfoProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Every proxy method follows the same flow: write the token first, then call transact.
             * If the remote reports the code as unhandled and a default exists, the call is
             * delegated. Otherwise readException rethrows any exception the stub side reported,
             * and a nonzero int means true. The finally block recycles both parcels on every path,
             * including the delegated return.
             */
            @Override
            public boolean getAppUseNc() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean res = this.remote.transact(TRANSACTION_getAppUseNc, data, reply, 0);
                    // transact returns false when the remote did not handle the code. With no
                    // default set, execution carries on and reads the reply.
                    if (!res && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppUseNc();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getAppGateway() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean res = this.remote.transact(TRANSACTION_getAppGateway, data, reply, 0);
                    if (!res && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppGateway();
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getAppSessionIDName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean res = this.remote.transact(TRANSACTION_getAppSessionIDName, data, reply, 0);
                    if (!res && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppSessionIDName();
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getAppCookie() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean res = this.remote.transact(TRANSACTION_getAppCookie, data, reply, 0);
                    if (!res && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppCookie();
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * The port comes back as a raw int with no range check here.
             */
            @Override
            public int getAppPort() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean res = this.remote.transact(TRANSACTION_getAppPort, data, reply, 0);
                    if (!res && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppPort();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * A nonzero reply int maps to true, matching the stub's 1/0 encoding.
             */
            @Override
            public boolean isAppAuthSucceed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean res = this.remote.transact(TRANSACTION_isAppAuthSucceed, data, reply, 0);
                    if (!res && getDefaultImpl() != null) {
                        return getDefaultImpl().isAppAuthSucceed();
                    }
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
