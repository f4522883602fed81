/*
 * Binder callback that carries the outcome of one asynchronous board client call back to its
 * caller, as either a result string or an error string. The caller passes a Stub subclass as its
 * listener. The service side receives a Proxy over that listener and reports through onSuccess or
 * onError. Each report is a blocking two-way transaction that Stub.onTransact decodes and sends to
 * the matching method. Nothing here makes sure that exactly one of the two is called.
 */
package com.norletor.smartid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Result of an asynchronous call to the board client service: a value or an error message.
 */
public interface IAsyncListener extends IInterface {
    void onSuccess(String result) throws RemoteException;

    void onError(String error) throws RemoteException;

    public static abstract class Stub extends Binder implements IAsyncListener {
        private static final String DESCRIPTOR = "com.norletor.smartid.IAsyncListener";
        /**
         * onSuccess uses FIRST_CALL_TRANSACTION and onError the next code; swapping them on only
         * one side would report results as errors and errors as results.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface hand back this same listener object
            // when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static IAsyncListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAsyncListener ? (IAsyncListener) iin : new Proxy(obj);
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
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // A string sent as null is read back as null, so an implementation may see a
                    // success with no value.
                    this.onSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Any other code goes to Binder.onTransact, which returns false for a code it
                    // does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the interface token, then the arguments in the order onTransact reads them.
         */
        private static class Proxy implements IAsyncListener {
            /**
             * The listener's binder in the caller's process.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and readString on the other side gives it back as
                    // null.
                    _data.writeString(result);
                    // Blocks until the listener's method has run, so a slow listener also holds up
                    // the side that reports.
                    mRemote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(String error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(error);
                    mRemote.transact(TRANSACTION_onError, _data, _reply, 0);
                    // Rethrows an exception the listener's process reported for onError.
                    _reply.readException();
                } finally {
                    // Recycled in finally, whether or not the transaction succeeded.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
