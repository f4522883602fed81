/*
 * Binder contract through which another process registers or removes an ILockScreenStatusCallback
 * with the lock screen state service. A caller turns an IBinder into an ILockScreenStatus with
 * Stub.asInterface. Its calls then go through Proxy, which packs the callback's binder into a
 * Parcel and sends it under a transaction code. On the service side, Stub.onTransact unpacks the
 * Parcel and invokes the implementation. Both sides must agree on the descriptor, the codes and
 * the argument order, or a call is refused or misread.
 */
package com.norletor.lockscreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Lock screen state service for other apps: they register a callback for the locked state.
 */
public interface ILockScreenStatus extends IInterface {
    void setStatusCallback(ILockScreenStatusCallback callback) throws RemoteException;

    void removeStatusCallback(ILockScreenStatusCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements ILockScreenStatus {
        /**
         * Proxy writes this as the interface token, and enforceInterface checks it on arrival, so
         * a Parcel meant for another interface is refused with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.norletor.lockscreen.ILockScreenStatus";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, so with offsets 0 and 1 set maps to 1 and remove
         * to 2; renumbering only one side would send each call to the other method.
         */
        static final int TRANSACTION_setStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_removeStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object as its own local interface under DESCRIPTOR;
            // queryLocalInterface in asInterface can find it only because of this.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static ILockScreenStatus asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ILockScreenStatus ? (ILockScreenStatus) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface name with DESCRIPTOR and calls no method.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setStatusCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A callback sent as a null binder reaches setStatusCallback as null, since
                    // asInterface maps null to null.
                    this.setStatusCallback(ILockScreenStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeStatusCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // For a remote caller, asInterface wraps the binder in a new Proxy on each
                    // call, so the object given to removeStatusCallback is not the one given to
                    // setStatusCallback; only their asBinder() values match.
                    this.removeStatusCallback(ILockScreenStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes go to Binder.onTransact, which returns false for a code it does
                    // not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes the interface token, then the arguments in the order onTransact reads them.
         */
        private static class Proxy implements ILockScreenStatus {
            /**
             * The service's binder; every call made through this proxy is a transaction on it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on sends the original service
                // binder, not a wrapper.
                return mRemote;
            }

            @Override
            public void setStatusCallback(ILockScreenStatusCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make a two-way call: the thread blocks until the service's
                    // onTransact has returned and the reply is filled.
                    mRemote.transact(TRANSACTION_setStatusCallback, _data, _reply, 0);
                    // Rethrows an exception the service side reported in the reply; after
                    // writeNoException there is nothing to throw.
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool in finally, also when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeStatusCallback(ILockScreenStatusCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_removeStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
