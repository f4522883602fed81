/*
 * Defines a Binder interface with nine one-way calls that carry package names, App parcelables or
 * callback binders. A caller turns an IBinder into an IAppsService with Stub.asInterface. A Stub
 * in the same process is returned as is; otherwise a Proxy packs each call into a Parcel and sends
 * it under its transaction code. On the serving side, a Stub subclass gets the request in
 * onTransact, which reads the arguments back in the order they were written and calls the matching
 * abstract method. A process-wide fallback, set once through setDefaultImpl, takes a call when
 * transact reports it unhandled, and Default is a no-op implementation.
 */
package com.norletor.commonframework.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.norletor.commonframework.app.model.App;

/**
 * Every method returns void, matching the one-way transactions the Proxy sends, so no result and
 * no remote exception travels back to a remote caller.
 */
public interface IAppsService extends IInterface {
    void deleteByPackage(String packageName) throws RemoteException;

    void install(App app) throws RemoteException;

    void requestAllBoardApps() throws RemoteException;

    void requestAllBoardAppsForNotificationCenter() throws RemoteException;

    void requestBoardAppState(App app) throws RemoteException;

    void setNotificationsEnabledForPackage(String packageName, boolean enabled) throws RemoteException;

    void stopApp(String packageName) throws RemoteException;

    void subscribe(IAppCallback iAppCallback) throws RemoteException;

    void unsubscribe(IAppCallback iAppCallback) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppsService {
        /**
         * Written as the interface token at the start of every request and checked by
         * enforceInterface before any argument is read, so both peers need the identical string;
         * the Stub also attaches itself under this key for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.norletor.commonframework.app.IAppsService";
        /**
         * These codes are the wire protocol. Proxy and onTransact both use them, so every peer must
         * agree on each value.
         */
        static final int TRANSACTION_deleteByPackage = 4;
        static final int TRANSACTION_install = 3;
        static final int TRANSACTION_requestAllBoardApps = 1;
        static final int TRANSACTION_requestAllBoardAppsForNotificationCenter = 9;
        static final int TRANSACTION_requestBoardAppState = 2;
        static final int TRANSACTION_setNotificationsEnabledForPackage = 6;
        static final int TRANSACTION_stopApp = 5;
        static final int TRANSACTION_subscribe = 7;
        static final int TRANSACTION_unsubscribe = 8;

        /**
         * Client side, used when the binder has no local IAppsService attached. Each method
         * obtains a Parcel, writes DESCRIPTOR and then the arguments, and sends them one-way. It
         * recycles the Parcel in finally, whether the send succeeds, throws or falls back.
         */
        private static class Proxy implements IAppsService {
            /**
             * Fallback for the whole process, shared by all Proxy instances; it is written only
             * through Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static IAppsService sDefaultImpl;
            /**
             * Target of every transact, and also what asBinder returns, so a Proxy hands back
             * exactly the binder it wraps.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Answers from the local constant without a transaction; a remote Stub gives the same
             * string for INTERFACE_TRANSACTION.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void requestAllBoardApps() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // FLAG_ONEWAY makes the call one-way, which is why the reply is null. transact
                    // returns false only when the remote side did not handle the code. Only then,
                    // and only if a fallback is set, is the call rerouted to it.
                    if (this.mRemote.transact(Stub.TRANSACTION_requestAllBoardApps, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().requestAllBoardApps();
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * A nullable App is sent as an int marker, followed by the App's own fields only when
             * the marker is 1, so onTransact can rebuild null as null. For example, null writes
             * just the token and 0, and the Stub then skips App.CREATOR.
             */
            public void requestBoardAppState(App app) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (app != null) {
                        data.writeInt(1);
                        app.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_requestBoardAppState, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        // The fallback receives the caller's own App reference, not an object
                        // rebuilt from the parcel.
                        Stub.getDefaultImpl().requestBoardAppState(app);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Uses the same marker encoding as requestBoardAppState, and onTransact decodes it the
             * same way before calling install.
             */
            public void install(App app) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (app != null) {
                        data.writeInt(1);
                        app.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_install, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().install(app);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void deleteByPackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Parcel.writeString accepts null and readString returns it as null, so a null
                    // package name reaches deleteByPackage unchanged.
                    data.writeString(packageName);
                    if (this.mRemote.transact(Stub.TRANSACTION_deleteByPackage, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().deleteByPackage(packageName);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void stopApp(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    if (this.mRemote.transact(Stub.TRANSACTION_stopApp, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().stopApp(packageName);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void setNotificationsEnabledForPackage(String packageName, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(packageName);
                    // The boolean travels as an int. For example, ("a.b", true) writes the token,
                    // "a.b" and 1, and onTransact turns any nonzero int back into true.
                    data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setNotificationsEnabledForPackage, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().setNotificationsEnabledForPackage(packageName, enabled);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void subscribe(IAppCallback iAppCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the callback's binder is written, and a null callback writes a null
                    // binder. The Stub turns it back into an IAppCallback with
                    // IAppCallback.Stub.asInterface before subscribe sees it.
                    IBinder iBinder = null;
                    if (iAppCallback != null) {
                        iBinder = iAppCallback.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(Stub.TRANSACTION_subscribe, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().subscribe(iAppCallback);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Sends the same binder form as subscribe, under its own code, 8.
             */
            public void unsubscribe(IAppCallback iAppCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    IBinder iBinder = null;
                    if (iAppCallback != null) {
                        iBinder = iAppCallback.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(Stub.TRANSACTION_unsubscribe, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().unsubscribe(iAppCallback);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Takes no arguments, so only the interface token is sent.
             */
            public void requestAllBoardAppsForNotificationCenter() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_requestAllBoardAppsForNotificationCenter, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().requestAllBoardAppsForNotificationCenter();
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Attaching this object under DESCRIPTOR lets asInterface, when called in this process on
         * this binder, return the object itself instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If queryLocalInterface finds an IAppsService, it is
         * returned directly, and calls become ordinary synchronous method calls with no parceling,
         * even though a Proxy would send them one-way. Otherwise every call goes through a new
         * Proxy.
         */
        public static IAppsService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IAppsService)) {
                return new Proxy(iBinder);
            }
            return (IAppsService) queryLocalInterface;
        }

        /**
         * The first non-null argument wins and returns true; later calls and null arguments return
         * false and leave the fallback as it was, so setting A and then B keeps A.
         */
        public static boolean setDefaultImpl(IAppsService iAppsService) {
            if (Proxy.sDefaultImpl != null || iAppsService == null) {
                return false;
            }
            Proxy.sDefaultImpl = iAppsService;
            return true;
        }

        public static IAppsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The Stub is its own binder, the one that peers wrap in a Proxy.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case runs enforceInterface first, so a wrong token throws before any argument is
         * read. Each case then reads in exactly the order the matching Proxy method wrote. Only
         * the descriptor query writes to reply, since the one-way Proxy calls pass no reply
         * parcel.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                // Shared by the two App-taking cases; it stays null when the marker int is 0.
                App app = null;
                switch (code) {
                    case TRANSACTION_requestAllBoardApps:
                        parcel.enforceInterface(DESCRIPTOR);
                        requestAllBoardApps();
                        return true;
                    case TRANSACTION_requestBoardAppState:
                        parcel.enforceInterface(DESCRIPTOR);
                        if (parcel.readInt() != 0) {
                            app = App.CREATOR.createFromParcel(parcel);
                        }
                        requestBoardAppState(app);
                        return true;
                    case TRANSACTION_install:
                        parcel.enforceInterface(DESCRIPTOR);
                        if (parcel.readInt() != 0) {
                            app = App.CREATOR.createFromParcel(parcel);
                        }
                        install(app);
                        return true;
                    case TRANSACTION_deleteByPackage:
                        parcel.enforceInterface(DESCRIPTOR);
                        deleteByPackage(parcel.readString());
                        return true;
                    case TRANSACTION_stopApp:
                        parcel.enforceInterface(DESCRIPTOR);
                        stopApp(parcel.readString());
                        return true;
                    case TRANSACTION_setNotificationsEnabledForPackage:
                        parcel.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the string is read before the
                        // int, matching the Proxy's write order.
                        setNotificationsEnabledForPackage(parcel.readString(), parcel.readInt() != 0);
                        return true;
                    case TRANSACTION_subscribe:
                        parcel.enforceInterface(DESCRIPTOR);
                        subscribe(IAppCallback.Stub.asInterface(parcel.readStrongBinder()));
                        return true;
                    case TRANSACTION_unsubscribe:
                        parcel.enforceInterface(DESCRIPTOR);
                        unsubscribe(IAppCallback.Stub.asInterface(parcel.readStrongBinder()));
                        return true;
                    case TRANSACTION_requestAllBoardAppsForNotificationCenter:
                        parcel.enforceInterface(DESCRIPTOR);
                        requestAllBoardAppsForNotificationCenter();
                        return true;
                    default:
                        // Codes not listed go to Binder.onTransact, and its result is returned as
                        // is.
                        return super.onTransact(code, parcel, reply, flags);
                }
            } else {
                // Answers the descriptor query by writing DESCRIPTOR, with no token check.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }

    /**
     * Every method is a no-op and asBinder is null, so no binder stands behind it. It can be
     * registered through Stub.setDefaultImpl like any other implementation.
     */
    class Default implements IAppsService {
        public IBinder asBinder() {
            return null;
        }

        public void deleteByPackage(String packageName) throws RemoteException {
        }

        public void install(App app) throws RemoteException {
        }

        public void requestAllBoardApps() throws RemoteException {
        }

        public void requestAllBoardAppsForNotificationCenter() throws RemoteException {
        }

        public void requestBoardAppState(App app) throws RemoteException {
        }

        public void setNotificationsEnabledForPackage(String packageName, boolean enabled) throws RemoteException {
        }

        public void stopApp(String packageName) throws RemoteException {
        }

        public void subscribe(IAppCallback iAppCallback) throws RemoteException {
        }

        public void unsubscribe(IAppCallback iAppCallback) throws RemoteException {
        }
    }
}
