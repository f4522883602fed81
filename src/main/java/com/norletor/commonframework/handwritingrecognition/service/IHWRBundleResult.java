/*
 * Defines a Binder callback that delivers either a result Bundle or a failure message, each as a
 * blocking two-way call. Stub.asInterface returns a same-process Stub directly, or wraps a remote
 * binder in a Proxy. The Proxy writes the token and the argument, waits for the reply, and
 * rethrows through readException any exception the receiver recorded there. On the receiving side,
 * onTransact rebuilds the argument, runs the subclass method and then marks success in the reply.
 * A fallback set once via setDefaultImpl handles calls that transact reports unhandled, and
 * Default does nothing.
 */
package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHWRBundleResult extends IInterface {
    void onFail(String message) throws RemoteException;

    void onResult(Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IHWRBundleResult {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult";
        /**
         * Wire codes shared by Proxy and onTransact: onResult is 1 and onFail is 2.
         */
        static final int TRANSACTION_onFail = 2;
        static final int TRANSACTION_onResult = 1;

        private static class Proxy implements IHWRBundleResult {
            public static IHWRBundleResult sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Flag 0 makes this call block until the receiver's onTransact returns. A Bundle goes
             * behind an int marker: 1 and then its contents, or just 0 for null.
             */
            public void onResult(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_onResult, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        // Throws the exception the receiver wrote into the reply, if any. After a
                        // normal return the Stub writes writeNoException, so in that case this
                        // returns quietly.
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onResult(bundle);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFail(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(message);
                    if (this.mRemote.transact(Stub.TRANSACTION_onFail, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        // The fallback gets the caller's own message string.
                        Stub.getDefaultImpl().onFail(message);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHWRBundleResult asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHWRBundleResult)) {
                return new Proxy(iBinder);
            }
            return (IHWRBundleResult) queryLocalInterface;
        }

        /**
         * Only the first non-null fallback is stored; later calls and null arguments return false.
         */
        public static boolean setDefaultImpl(IHWRBundleResult iHWRBundleResult) {
            if (Proxy.sDefaultImpl != null || iHWRBundleResult == null) {
                return false;
            }
            Proxy.sDefaultImpl = iHWRBundleResult;
            return true;
        }

        public static IHWRBundleResult getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Besides onResult and onFail, only the descriptor query is answered here. Any other
            // code is left to Binder.
            if (code != TRANSACTION_onResult) {
                if (code != TRANSACTION_onFail) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, parcel, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                parcel.enforceInterface(DESCRIPTOR);
                onFail(parcel.readString());
                // Reached only after onFail returns normally; if onFail throws, this is skipped
                // and the exception leaves onTransact.
                reply.writeNoException();
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            // The marker int comes first: 0 gives null without reading further, and any other
            // value rebuilds the Bundle through Bundle.CREATOR.
            onResult(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
            reply.writeNoException();
            return true;
        }
    }

    /**
     * A no-op implementation with no binder behind it, which can be set as the fallback through
     * Stub.setDefaultImpl.
     */
    class Default implements IHWRBundleResult {
        public IBinder asBinder() {
            return null;
        }

        public void onFail(String message) throws RemoteException {
        }

        public void onResult(Bundle bundle) throws RemoteException {
        }
    }
}
