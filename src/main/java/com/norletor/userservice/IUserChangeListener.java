/*
 * Binder interface for the two pre-change calls, willSignIn and willSignOut, each passing an
 * IApplicationReady binder across. Stub is what an app extends and registers; Proxy is what the
 * calling side uses to send. Both calls travel the same way, first the interface token and then
 * the listener's binder, and differ only in transaction code.
 */
package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener an app registers with IUserService.addUserChangeListener. Before a sign-in or sign-out the
 * service asks it, and the change goes on once the app has called onReady on the given listener (or
 * the service's wait has run out).
 */
public interface IUserChangeListener extends IInterface {
    void willSignIn(IApplicationReady applicationReadyListener) throws RemoteException;

    void willSignOut(IApplicationReady applicationReadyListener) throws RemoteException;

    public static abstract class Stub extends Binder implements IUserChangeListener {
        private static final String DESCRIPTOR = "com.norletor.userservice.IUserChangeListener";
        static final int TRANSACTION_willSignIn = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * Codes follow declaration order, and onTransact tells the two calls apart only by these
         * values, so both sides must agree on them.
         */
        static final int TRANSACTION_willSignOut = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object as the local implementation, so asInterface returns it
            // directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives its own object, any other a Proxy.
         */
        public static IUserChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IUserChangeListener ? (IUserChangeListener) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Lets a caller ask the binder for its descriptor; this is answered without
                // checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_willSignIn: {
                    // Rejects a call whose first value is not this descriptor, throwing
                    // SecurityException before willSignIn runs.
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder gives the caller's ready listener. asInterface wraps it in
                    // a Proxy, or returns the local object when the sender is in this process; a
                    // null binder becomes null.
                    this.willSignIn(IApplicationReady.Stub.asInterface(data.readStrongBinder()));
                    // Marks success, so the Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_willSignOut: {
                    data.enforceInterface(DESCRIPTOR);
                    this.willSignOut(IApplicationReady.Stub.asInterface(data.readStrongBinder()));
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
        private static class Proxy implements IUserChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void willSignIn(IApplicationReady applicationReadyListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the receiving side turns
                    // back into null.
                    _data.writeStrongBinder(applicationReadyListener != null ? applicationReadyListener.asBinder() : null);
                    // Two-way call: the caller blocks until the remote willSignIn returns.
                    // readException then rethrows any exception the remote reported.
                    mRemote.transact(TRANSACTION_willSignIn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The parcels return to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void willSignOut(IApplicationReady applicationReadyListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(applicationReadyListener != null ? applicationReadyListener.asBinder() : null);
                    // Same parcel layout as willSignIn; only the transaction code differs.
                    mRemote.transact(TRANSACTION_willSignOut, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
