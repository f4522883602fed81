/*
 * Lets a profile lookup answer its caller in another process with either six profile strings or
 * one error string. Stub.onTransact checks the token, reads the arguments and calls the receiving
 * process's implementation. asInterface returns a Proxy for a remote binder; the Proxy writes the
 * same values and waits for the reply. Both sides rely on the same DESCRIPTOR, the same
 * transaction codes and the same string order.
 */
package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer to IUserService.getUserInfo: the signed-in user's profile, or the reason it could not be read.
 */
public interface IUserInfoListener extends IInterface {
    /**
     * avatar is the picture URL.
     */
    void onUserSuccess(String userId, String displayName, String givenName, String familyName, String avatar, String email) throws RemoteException;

    void onUserFailed(String error) throws RemoteException;

    public static abstract class Stub extends Binder implements IUserInfoListener {
        /**
         * This token is sent ahead of every call and checked by enforceInterface, so both
         * processes must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserInfoListener";
        /**
         * The codes follow declaration order from FIRST_CALL_TRANSACTION, so adding a method
         * anywhere but at the end renumbers the methods after it.
         */
        static final int TRANSACTION_onUserSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onUserFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object, so a caller in the same
            // process calls it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static IUserInfoListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IUserInfoListener ? (IUserInfoListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onUserSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the six readString calls take the
                    // strings in the order the Proxy wrote them, userId first and email last. Any
                    // of them can arrive as null, because writeString accepts null.
                    this.onUserSuccess(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUserFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null error string arrives as null.
                    this.onUserFailed(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the interface token, then the arguments in the order onTransact reads them.
         */
        private static class Proxy implements IUserInfoListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUserSuccess(String userId, String displayName, String givenName, String familyName, String avatar, String email) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the order of these writes matches each string to its parameter on the
                    // other side. Swapping two lines swaps the fields without any error.
                    _data.writeString(userId);
                    _data.writeString(displayName);
                    _data.writeString(givenName);
                    _data.writeString(familyName);
                    _data.writeString(avatar);
                    _data.writeString(email);
                    // Flag 0 makes this a two-way call, so it returns after the remote
                    // onUserSuccess has run.
                    mRemote.transact(TRANSACTION_onUserSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUserFailed(String error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(error);
                    mRemote.transact(TRANSACTION_onUserFailed, _data, _reply, 0);
                    // Rethrows on this side any exception that the reply records.
                    _reply.readException();
                } finally {
                    // The parcels are recycled in finally, so a failing transact still returns
                    // both to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
