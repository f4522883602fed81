/*
 * Carries an entitlement, or the status code of a failed fetch, back across processes over Binder.
 * The receiving process implements the two abstract methods through Stub, whose onTransact checks
 * the token, reads the arguments and calls them. A caller in another process gets a Proxy from
 * asInterface; the Proxy packs the arguments into a Parcel and waits in transact for the reply.
 * Both sides share DESCRIPTOR, the two transaction codes and the argument order, so these must
 * match in every process that uses the interface. A success payload travels as a presence flag
 * followed by the UserEntitlement's own parcel form.
 */
package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the user's entitlement from IUserService, or the HTTP status code of a failed fetch
 * (401 when the user's session is no longer authorized).
 */
public interface IUserEntitlementListener extends IInterface {
    void onUserEntitlementSuccess(UserEntitlement userEntitlement) throws RemoteException;

    void onUserEntitlementFailed(int statusCode) throws RemoteException;

    public static abstract class Stub extends Binder implements IUserEntitlementListener {
        /**
         * Every call writes this token first and enforceInterface checks it, so a mismatch between
         * the two processes makes the receiver throw instead of running a method.
         */
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserEntitlementListener";
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order, so reordering or
         * inserting a method shifts every code after it on one side only.
         */
        static final int TRANSACTION_onUserEntitlementSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onUserEntitlementFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // returns it directly inside the same process, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static IUserEntitlementListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IUserEntitlementListener ? (IUserEntitlementListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the descriptor; no token is sent with this code, so
                // enforceInterface is not called.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onUserEntitlementSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the null flag the Proxy writes: 0 delivers null to the
                    // implementation, and any other value makes CREATOR read the three entitlement
                    // fields that follow.
                    this.onUserEntitlementSuccess(data.readInt() != 0 ? UserEntitlement.CREATOR.createFromParcel(data) : null);
                    // Marks the reply as successful, so the Proxy's readException returns without
                    // throwing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUserEntitlementFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUserEntitlementFailed(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Binder handles the system's own codes and returns false for any other
                    // unknown code.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the interface token, then the arguments in the order onTransact reads them.
         */
        private static class Proxy implements IUserEntitlementListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onUserEntitlementSuccess(UserEntitlement userEntitlement) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (userEntitlement != null) {
                        _data.writeInt(1);
                        userEntitlement.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call, so it returns only after onTransact on the
                    // other side has finished.
                    mRemote.transact(TRANSACTION_onUserEntitlementSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUserEntitlementFailed(int statusCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(statusCode);
                    mRemote.transact(TRANSACTION_onUserEntitlementFailed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
