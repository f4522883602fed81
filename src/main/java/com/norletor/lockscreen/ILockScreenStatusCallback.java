/*
 * Binder contract through which the lock screen state service pushes the locked flag to a
 * registered client. The client subclasses Stub, whose onTransact decodes the flag and calls
 * onLockScreenStatusChange. The service holds a Proxy over the client's binder and encodes the
 * flag into a transaction. Each push is a blocking two-way call, so the sender waits until the
 * client's handler has returned.
 */
package com.norletor.lockscreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told the lock screen state: once when registered, then on every change.
 */
public interface ILockScreenStatusCallback extends IInterface {
    void onLockScreenStatusChange(boolean locked) throws RemoteException;

    public static abstract class Stub extends Binder implements ILockScreenStatusCallback {
        private static final String DESCRIPTOR = "com.norletor.lockscreen.ILockScreenStatusCallback";
        /**
         * Offset 0 makes this the only method code, equal to FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onLockScreenStatusChange = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object itself inside the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static ILockScreenStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ILockScreenStatusCallback ? (ILockScreenStatusCallback) iin : new Proxy(obj);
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
                case TRANSACTION_onLockScreenStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag crosses as an int, and any nonzero value reads as true.
                    this.onLockScreenStatusChange(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes other than the interface query and the single method code fall through
                    // to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the interface token, then the arguments in the order onTransact reads them.
         */
        private static class Proxy implements ILockScreenStatusCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onLockScreenStatusChange(boolean locked) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is written as 1 and false as 0, which matches the nonzero test in
                    // onTransact.
                    _data.writeInt(locked ? 1 : 0);
                    mRemote.transact(TRANSACTION_onLockScreenStatusChange, _data, _reply, 0);
                    // Rethrows an exception the client reported while handling the change.
                    _reply.readException();
                } finally {
                    // Recycled in finally so the Parcels return to the pool even when the
                    // transaction throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
