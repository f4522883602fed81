/*
 * Defines a Binder callback contract through which one process delivers app information to
 * another. It carries a single AppInfo on a state change or on request, or lists of AppInfo for
 * all apps and for the notification center. Every proxy call is one-way, so the caller sends the
 * parcel and returns without a result or a remote exception. Stub.asInterface picks the in-process
 * Stub or a Proxy, and Stub.onTransact unpacks each parcel in the order the proxy wrote it before
 * calling the matching method. A process-wide default implementation, set at most once, takes over
 * only when transact returns false.
 */
package com.norletor.commonframework.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.norletor.commonframework.app.model.AppInfo;

import java.util.List;

public interface IAppCallback extends IInterface {

    void onAppStateChanged(AppInfo appInfo) throws RemoteException;

    void onAllAppsRequested(List<AppInfo> list) throws RemoteException;

    void onAppStateRequested(AppInfo appInfo) throws RemoteException;

    void onAllAppsForNotificationCenterRequested(List<AppInfo> list) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppCallback {
        /**
         * Every proxy call writes this interface token first, and enforceInterface checks it
         * before any argument is read.
         */
        private static final String DESCRIPTOR = "com.norletor.commonframework.app.IAppCallback";
        static final int TRANSACTION_onAllAppsForNotificationCenterRequested = 4;
        static final int TRANSACTION_onAllAppsRequested = 2;
        static final int TRANSACTION_onAppStateChanged = 1;
        static final int TRANSACTION_onAppStateRequested = 3;

        private static class Proxy implements IAppCallback {
            /**
             * One fallback shared by all callback proxies in the process, set only through
             * setDefaultImpl.
             */
            public static IAppCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * A nullable AppInfo goes out as a presence int followed by its fields: 1 then
             * writeToParcel for an object, or a lone 0 for null, which onTransact turns back into
             * null.
             */
            public void onAppStateChanged(AppInfo app) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (app != null) {
                        _data.writeInt(1);
                        app.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY means no reply parcel is used and the call returns without
                    // waiting for the receiver. The default implementation is used
                    // only when transact returns false and one is installed.
                    if (this.mRemote.transact(TRANSACTION_onAppStateChanged, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onAppStateChanged(app);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * writeTypedList writes the element count and then each AppInfo, and the receiver
             * rebuilds an ArrayList with createTypedArrayList; a null list is written as a count
             * of -1 and arrives as null.
             */
            public void onAllAppsRequested(List<AppInfo> apps) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(apps);
                    // Only a data parcel exists here because a one-way call has no reply.
                    if (this.mRemote.transact(TRANSACTION_onAllAppsRequested, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onAllAppsRequested(apps);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Same null-marker layout as onAppStateChanged but under its own code, so the receiver
             * can tell a requested state apart from a change notice.
             */
            public void onAppStateRequested(AppInfo app) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (app != null) {
                        _data.writeInt(1);
                        app.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(TRANSACTION_onAppStateRequested, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onAppStateRequested(app);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Same list layout as onAllAppsRequested, under its own transaction code.
             */
            public void onAllAppsForNotificationCenterRequested(List<AppInfo> apps) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(apps);
                    if (this.mRemote.transact(TRANSACTION_onAllAppsForNotificationCenterRequested, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onAllAppsForNotificationCenterRequested(apps);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder from this process that implements the interface is
         * returned as is; any other binder is wrapped in a new Proxy.
         */
        public static IAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAppCallback)) {
                return new Proxy(obj);
            }
            return (IAppCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each callback code checks the token, reads the argument and calls the implementation;
         * nothing is written to reply for these codes because the proxy sends them one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts as null so that a 0 presence marker delivers null to the callback; every case
            // that sets it returns at once, so no value leaks into another case.
            AppInfo appInfo = null;
            switch (code) {
                case TRANSACTION_onAppStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        appInfo = AppInfo.CREATOR.createFromParcel(data);
                    }
                    onAppStateChanged(appInfo);
                    return true;
                case TRANSACTION_onAllAppsRequested:
                    data.enforceInterface(DESCRIPTOR);
                    onAllAppsRequested(data.createTypedArrayList(AppInfo.CREATOR));
                    return true;
                case TRANSACTION_onAppStateRequested:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        appInfo = AppInfo.CREATOR.createFromParcel(data);
                    }
                    onAppStateRequested(appInfo);
                    return true;
                case TRANSACTION_onAllAppsForNotificationCenterRequested:
                    data.enforceInterface(DESCRIPTOR);
                    onAllAppsForNotificationCenterRequested(data.createTypedArrayList(AppInfo.CREATOR));
                    return true;
                // Replies with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Rejects a null impl and any second install, returning false; the first non-null impl
         * stays for the life of the process.
         */
        public static boolean setDefaultImpl(IAppCallback impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IAppCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op callback with a null binder, usable as the default implementation where callbacks can
     * be ignored.
     */
    class Default implements IAppCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onAppStateChanged(AppInfo app) throws RemoteException {
        }

        public void onAllAppsRequested(List<AppInfo> list) throws RemoteException {
        }

        public void onAppStateRequested(AppInfo app) throws RemoteException {
        }

        public void onAllAppsForNotificationCenterRequested(List<AppInfo> list) throws RemoteException {
        }
    }
}
