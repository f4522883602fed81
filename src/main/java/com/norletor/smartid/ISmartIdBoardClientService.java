/*
 * Binder contract between a client and the board account service, with Stub dispatching nine
 * transaction codes and Proxy encoding them. Six methods send an IAsyncListener's binder and
 * return once the service method has returned; their outcome arrives separately through that
 * listener's onSuccess or onError. resetAccount and invalidateAndDeleteAccount carry no arguments
 * and no result. getDebugDisplayProperties is the only call with a value in its reply. Every call
 * is two-way, so the caller's thread waits for the service method to return.
 */
package com.norletor.smartid;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Board SMART-ID account service of the command service app. Calls that take an IAsyncListener
 * answer through it; the others return when done.
 */
public interface ISmartIdBoardClientService extends IInterface {
    void getAccessToken(IAsyncListener listener) throws RemoteException;

    void refreshAccessToken(String refreshToken, IAsyncListener listener) throws RemoteException;

    void getAccountId(IAsyncListener listener) throws RemoteException;

    void getKId(IAsyncListener listener) throws RemoteException;

    void getPrivateKey(IAsyncListener listener) throws RemoteException;

    void deleteAccount(IAsyncListener listener) throws RemoteException;

    void resetAccount() throws RemoteException;

    void invalidateAndDeleteAccount() throws RemoteException;

    /**
     * Keys: token, accountId (strings), issueTime, expireTime (longs, ms).
     */
    Bundle getDebugDisplayProperties() throws RemoteException;

    public static abstract class Stub extends Binder implements ISmartIdBoardClientService {
        /**
         * Checked by enforceInterface before any arguments are read, so a Parcel from another
         * interface never reaches a method.
         */
        private static final String DESCRIPTOR = "com.norletor.smartid.ISmartIdBoardClientService";
        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0 to 8 in declaration order; for example, getKId
         * is 1 + 3 = 4. Stub and Proxy here share these constants, but a peer built with another
         * order would run the wrong method.
         */
        static final int TRANSACTION_getAccessToken = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_refreshAccessToken = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAccountId = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getKId = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPrivateKey = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_deleteAccount = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resetAccount = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_invalidateAndDeleteAccount = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDebugDisplayProperties = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // attachInterface lets queryLocalInterface in asInterface find this object inside the
            // service's own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static ISmartIdBoardClientService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Inside the service's own process this returns the implementation itself, so calls
            // skip Parcels and listeners are passed as plain objects.
            return iin instanceof ISmartIdBoardClientService ? (ISmartIdBoardClientService) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For calls from another process this runs on a binder thread of the service process.
            // Each case checks the token before it reads any arguments.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getAccessToken: {
                    data.enforceInterface(DESCRIPTOR);
                    // A listener sent as a null binder reaches the implementation as null, since
                    // asInterface maps null to null.
                    this.getAccessToken(IAsyncListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshAccessToken: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the order Proxy wrote: the refresh token string first, then the
                    // listener binder. Reading them the other way round would misinterpret the
                    // data.
                    this.refreshAccessToken(data.readString(), IAsyncListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccountId: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getAccountId(IAsyncListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getKId: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getKId(IAsyncListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPrivateKey: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getPrivateKey(IAsyncListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deleteAccount(IAsyncListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token; the reply only records that the method did
                    // not throw.
                    this.resetAccount();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invalidateAndDeleteAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    this.invalidateAndDeleteAccount();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDebugDisplayProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    // The implementation may return null, and the marker below carries that
                    // across.
                    Bundle _result = this.getDebugDisplayProperties();
                    reply.writeNoException();
                    // A leading 1 or 0 tells whether a value follows, so null can cross.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE flags the Bundle as a return value written
                        // into a reply.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder.onTransact, which returns false for
                    // them.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the interface token, then the arguments in the order onTransact reads them.
         */
        private static class Proxy implements ISmartIdBoardClientService {
            /**
             * The service's binder; all nine calls are transactions on it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, so passing this proxy on hands over the
                // service, not the wrapper.
                return mRemote;
            }

            @Override
            public void getAccessToken(IAsyncListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder and arrives at the service as null.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_getAccessToken, _data, _reply, 0);
                    // Returning here means only that the service accepted the call; the value
                    // comes later through the listener.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshAccessToken(String refreshToken, IAsyncListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes in before the listener, matching the read order in
                    // onTransact.
                    _data.writeString(refreshToken);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_refreshAccessToken, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAccountId(IAsyncListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_getAccountId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getKId(IAsyncListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_getKId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getPrivateKey(IAsyncListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_getPrivateKey, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteAccount(IAsyncListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_deleteAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetAccount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; the reply carries nothing but the
                    // exception header.
                    mRemote.transact(TRANSACTION_resetAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invalidateAndDeleteAccount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_invalidateAndDeleteAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getDebugDisplayProperties() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the service has built the Bundle and written the reply.
                    mRemote.transact(TRANSACTION_getDebugDisplayProperties, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker gives null without reading further. Otherwise Bundle.CREATOR
                    // rebuilds the Bundle from the bytes that follow the marker.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
