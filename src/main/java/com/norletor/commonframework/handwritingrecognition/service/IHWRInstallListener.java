/*
 * Defines a Binder callback with one blocking call that passes an optional Bundle.
 * Stub.asInterface returns a same-process Stub directly, or wraps a remote binder in a Proxy. The
 * Proxy writes the token, an int marker and the Bundle when present, sends them with flag 0 and
 * then rethrows through readException any exception the receiver recorded. onTransact checks the
 * token, rebuilds the Bundle or null from the marker, calls onChange and writes a no-exception
 * marker. A fallback set once with setDefaultImpl takes calls that transact reports unhandled, and
 * Default does nothing.
 */
package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHWRInstallListener extends IInterface {
    void onChange(Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IHWRInstallListener {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRInstallListener";
        static final int TRANSACTION_onChange = 1;

        private static class Proxy implements IHWRInstallListener {
            public static IHWRInstallListener sDefaultImpl;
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
             * Blocks until the receiver has handled the change. A null Bundle is sent as the
             * single int 0, and any other Bundle as 1 followed by its contents.
             */
            public void onChange(Bundle bundle) throws RemoteException {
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
                    if (this.mRemote.transact(Stub.TRANSACTION_onChange, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        // The fallback gets the caller's own Bundle reference, not a copy rebuilt
                        // from the parcel.
                        Stub.getDefaultImpl().onChange(bundle);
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

        public static IHWRInstallListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHWRInstallListener)) {
                return new Proxy(iBinder);
            }
            return (IHWRInstallListener) queryLocalInterface;
        }

        /**
         * Stores only the first non-null listener; a second call or a null argument returns false
         * and changes nothing.
         */
        public static boolean setDefaultImpl(IHWRInstallListener iHWRInstallListener) {
            if (Proxy.sDefaultImpl != null || iHWRInstallListener == null) {
                return false;
            }
            Proxy.sDefaultImpl = iHWRInstallListener;
            return true;
        }

        public static IHWRInstallListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Besides onChange, the descriptor query is answered. Anything else goes to Binder.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onChange) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, parcel, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            // Mirrors the Proxy's write order: a marker of 0 gives null, and any other value makes
            // Bundle.CREATOR read the contents that follow.
            onChange(parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
            reply.writeNoException();
            return true;
        }
    }

    /**
     * A no-op listener whose asBinder is null; it can serve as the fallback through
     * Stub.setDefaultImpl.
     */
    class Default implements IHWRInstallListener {
        public IBinder asBinder() {
            return null;
        }

        public void onChange(Bundle bundle) throws RemoteException {
        }
    }
}
