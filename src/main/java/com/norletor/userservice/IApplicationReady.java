/*
 * Binder interface with a single call, onReady, made across processes. Stub is the receiving side:
 * an app extends it, and it runs onReady when a transaction arrives. Proxy is the sending side and
 * marshals the call into a transaction. Callers get either through Stub.asInterface, and both
 * sides must use the same descriptor or the receiver rejects the call.
 */
package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of an app asked about a user change: it calls onReady once it is ready for the change.
 */
public interface IApplicationReady extends IInterface {
    void onReady() throws RemoteException;

    public static abstract class Stub extends Binder implements IApplicationReady {
        private static final String DESCRIPTOR = "com.norletor.userservice.IApplicationReady";
        /**
         * The code Proxy sends and onTransact matches. FIRST_CALL_TRANSACTION + 0 is the first
         * code free for user calls, kept apart from system codes such as INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_onReady = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registers this object as the local implementation, which lets asInterface return it
            // directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static IApplicationReady asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IApplicationReady ? (IApplicationReady) iin : new Proxy(obj);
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
                case TRANSACTION_onReady: {
                    // Checks the token the Proxy wrote first and throws SecurityException on a
                    // mismatch, so onReady never runs for another interface's call.
                    data.enforceInterface(DESCRIPTOR);
                    this.onReady();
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
        private static class Proxy implements IApplicationReady {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a two-way call that blocks until the remote onReady returns.
                    // readException then rethrows any exception the remote reported.
                    mRemote.transact(TRANSACTION_onReady, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and go back in finally, even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
