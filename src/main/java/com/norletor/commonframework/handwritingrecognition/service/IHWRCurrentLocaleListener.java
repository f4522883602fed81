/*
 * Defines a Binder callback with one blocking call that passes a locale as a string.
 * Stub.asInterface gives back the same-process Stub itself, or a Proxy around a remote binder. The
 * Proxy sends the token and the string with flag 0, waits, and rethrows through readException any
 * exception recorded in the reply. onTransact checks the token, reads the string, calls onChange
 * and writes a no-exception marker. A fallback set once through setDefaultImpl takes calls that
 * transact reports unhandled, and Default does nothing.
 */
package com.norletor.commonframework.handwritingrecognition.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHWRCurrentLocaleListener extends IInterface {
    void onChange(String locale) throws RemoteException;

    public static abstract class Stub extends Binder implements IHWRCurrentLocaleListener {
        private static final String DESCRIPTOR = "com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener";
        static final int TRANSACTION_onChange = 1;

        private static class Proxy implements IHWRCurrentLocaleListener {
            public static IHWRCurrentLocaleListener sDefaultImpl;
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
             * The string is written as is, so null arrives as null. The call returns only after
             * the receiver's onChange has finished and the reply has been read.
             */
            public void onChange(String locale) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(locale);
                    if (this.mRemote.transact(Stub.TRANSACTION_onChange, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        // The fallback receives the same locale string the caller passed.
                        Stub.getDefaultImpl().onChange(locale);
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

        /**
         * Returns null for a null binder, the local object when one is attached under DESCRIPTOR,
         * and a new Proxy otherwise.
         */
        public static IHWRCurrentLocaleListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHWRCurrentLocaleListener)) {
                return new Proxy(iBinder);
            }
            return (IHWRCurrentLocaleListener) queryLocalInterface;
        }

        /**
         * Keeps the first non-null listener only and returns false for every later or null
         * argument.
         */
        public static boolean setDefaultImpl(IHWRCurrentLocaleListener iHWRCurrentLocaleListener) {
            if (Proxy.sDefaultImpl != null || iHWRCurrentLocaleListener == null) {
                return false;
            }
            Proxy.sDefaultImpl = iHWRCurrentLocaleListener;
            return true;
        }

        public static IHWRCurrentLocaleListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Besides onChange, the descriptor query is answered, with DESCRIPTOR.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onChange) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, parcel, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // The token check comes first, so a request written under another descriptor throws
            // before onChange runs.
            parcel.enforceInterface(DESCRIPTOR);
            onChange(parcel.readString());
            reply.writeNoException();
            return true;
        }
    }

    /**
     * A no-op listener with a null binder, usable as the fallback.
     */
    class Default implements IHWRCurrentLocaleListener {
        public IBinder asBinder() {
            return null;
        }

        public void onChange(String locale) throws RemoteException {
        }
    }
}
