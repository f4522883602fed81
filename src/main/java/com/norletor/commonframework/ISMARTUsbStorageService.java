/*
 * Defines a Binder IPC contract for volume operations keyed by a volume path string: listing a
 * volume's users as an int array, unmounting, remounting, remounting to owner, and listing volumes
 * that are not accessible under given flags. A client passes an IBinder to Stub.asInterface and
 * gets back either the in-process Stub implementation or a Proxy. The Proxy marshals each argument
 * into a Parcel and sends it with a fixed transaction code. On the service side, Stub.onTransact
 * checks the interface token, reads the arguments in the same order, calls the abstract method,
 * and writes a no-exception marker followed by the result. A process-wide default implementation,
 * which can be set only once, serves proxy calls when transact returns false.
 */
package com.norletor.commonframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each volume operation names its volume by a path string; the int results of the three mount
 * methods are passed back unchanged, so their meaning is set by the implementing service.
 */
public interface ISMARTUsbStorageService extends IInterface {

    int[] getVolumeUsers(String volumePath) throws RemoteException;

    int unmountVolume(String volumePath, boolean force) throws RemoteException;

    int remountVolume(String volumePath, boolean force) throws RemoteException;

    int remountVolumeToOwner(String volumePath, boolean force) throws RemoteException;

    String[] getNotAccessibleVolumes(int flags) throws RemoteException;

    /**
     * The service side subclasses this and implements the five methods; the constructor registers
     * the object under DESCRIPTOR so asInterface can hand it straight to callers in the same
     * process.
     */
    public static abstract class Stub extends Binder implements ISMARTUsbStorageService {
        /**
         * Every proxy call sends this string as its interface token, and enforceInterface in
         * onTransact checks it, so both ends must use the identical string or the call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.norletor.commonframework.ISMARTUsbStorageService";
        /**
         * These codes are the wire protocol. Proxy and onTransact both use them, so every peer must
         * agree on each value.
         */
        static final int TRANSACTION_getNotAccessibleVolumes = 5;
        static final int TRANSACTION_getVolumeUsers = 1;
        static final int TRANSACTION_remountVolume = 3;
        static final int TRANSACTION_remountVolumeToOwner = 4;
        static final int TRANSACTION_unmountVolume = 2;

        private static class Proxy implements ISMARTUsbStorageService {
            /**
             * Shared by every Proxy instance in the process and read through Stub.getDefaultImpl;
             * once set through setDefaultImpl, that method cannot replace it.
             */
            public static ISMARTUsbStorageService sDefaultImpl;
            /**
             * Binder of the remote service; every proxy call is sent through it.
             */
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
             * The write order, token then path, must match the read order in the getVolumeUsers
             * case of onTransact. Both parcels come from the pool and are returned in finally,
             * even when transact throws.
             */
            public int[] getVolumeUsers(String volumePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(volumePath);
                    // A false result from transact means the code was not handled; only then, and
                    // only if a default implementation is installed, is the call redirected to it,
                    // otherwise the reply is read as usual.
                    if (!this.mRemote.transact(TRANSACTION_getVolumeUsers, _data, _reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getVolumeUsers(volumePath);
                        }
                    }
                    // Rethrows any exception the service wrote into the reply; this must come
                    // before reading the result because the service writes the exception marker
                    // first.
                    _reply.readException();
                    // Reads the length-prefixed array that writeIntArray produced on the service
                    // side; a null array there arrives here as null.
                    return _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The parcel carries force as an int, 1 for true and 0 for false; onTransact turns any
             * nonzero value back into true.
             */
            public int unmountVolume(String volumePath, boolean force) throws RemoteException {
                int forceValue = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(volumePath);
                    if (force) {
                        forceValue = 1;
                    }
                    _data.writeInt(forceValue);
                    // The reply is read when the transaction was handled or when no default
                    // exists; the fallback runs only for an unhandled code with a default
                    // installed.
                    if (this.mRemote.transact(TRANSACTION_unmountVolume, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().unmountVolume(volumePath, force);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same wire layout as unmountVolume (token, path, then force as 1 or 0) with an int
             * result read after the exception marker.
             */
            public int remountVolume(String volumePath, boolean force) throws RemoteException {
                int forceValue = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(volumePath);
                    if (force) {
                        forceValue = 1;
                    }
                    _data.writeInt(forceValue);
                    if (this.mRemote.transact(TRANSACTION_remountVolume, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().remountVolume(volumePath, force);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout under its own transaction code; for example, force false writes 0 after
             * the path and the service reads it back as false.
             */
            public int remountVolumeToOwner(String volumePath, boolean force) throws RemoteException {
                int forceValue = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(volumePath);
                    if (force) {
                        forceValue = 1;
                    }
                    _data.writeInt(forceValue);
                    if (this.mRemote.transact(TRANSACTION_remountVolumeToOwner, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().remountVolumeToOwner(volumePath, force);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the flags int after the token; the result is read with createStringArray
             * and is null if the service wrote null.
             */
            public String[] getNotAccessibleVolumes(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    if (!this.mRemote.transact(TRANSACTION_getNotAccessibleVolumes, _data, _reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getNotAccessibleVolumes(flags);
                        }
                    }
                    _reply.readException();
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * attachInterface ties DESCRIPTOR to this object, which is what lets queryLocalInterface
         * find it in asInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements the interface, and a new Proxy otherwise, so callers need not know
         * whether the service is local.
         */
        public static ISMARTUsbStorageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISMARTUsbStorageService)) {
                return new Proxy(obj);
            }
            return (ISMARTUsbStorageService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches by code. Each handled case verifies the interface token, reads the arguments
         * in the order the proxy wrote them, calls the implementation, writes the no-exception
         * marker and the result, and returns true. Unknown codes fall through to Binder's own
         * handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean force = false;
            String[] notAccessibleVolumes;
            switch (code) {
                case TRANSACTION_getVolumeUsers:
                    data.enforceInterface(DESCRIPTOR);
                    int[] volumeUsers = getVolumeUsers(data.readString());
                    reply.writeNoException();
                    reply.writeIntArray(volumeUsers);
                    return true;
                case TRANSACTION_unmountVolume:
                    data.enforceInterface(DESCRIPTOR);
                    // volumePath is declared in this case but reused by the two remount cases
                    // below, because all cases share one switch block; each case assigns it before
                    // reading it.
                    String volumePath = data.readString();
                    // Any nonzero int means force. The flag starts false and each case returns, so
                    // it never carries over between calls.
                    if (data.readInt() != 0) {
                        force = true;
                    }
                    int unmountVolume = unmountVolume(volumePath, force);
                    reply.writeNoException();
                    reply.writeInt(unmountVolume);
                    return true;
                case TRANSACTION_remountVolume:
                    data.enforceInterface(DESCRIPTOR);
                    volumePath = data.readString();
                    if (data.readInt() != 0) {
                        force = true;
                    }
                    int remountVolume = remountVolume(volumePath, force);
                    reply.writeNoException();
                    reply.writeInt(remountVolume);
                    return true;
                case TRANSACTION_remountVolumeToOwner:
                    data.enforceInterface(DESCRIPTOR);
                    volumePath = data.readString();
                    if (data.readInt() != 0) {
                        force = true;
                    }
                    int remountVolumeToOwner = remountVolumeToOwner(volumePath, force);
                    reply.writeNoException();
                    reply.writeInt(remountVolumeToOwner);
                    return true;
                case TRANSACTION_getNotAccessibleVolumes:
                    data.enforceInterface(DESCRIPTOR);
                    // flags is passed through untouched; any meaning it has is defined by the
                    // implementation.
                    notAccessibleVolumes = getNotAccessibleVolumes(data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(notAccessibleVolumes);
                    return true;
                // Answers a descriptor query with no interface token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Installs the fallback that Proxy uses when transact returns false. Returns false and
         * changes nothing if impl is null or a default is already set, so the first successful
         * call wins.
         */
        public static boolean setDefaultImpl(ISMARTUsbStorageService impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static ISMARTUsbStorageService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Do-nothing implementation that returns null arrays, 0 for every int result and null from
     * asBinder, so it has no Binder to send; it can be passed to setDefaultImpl.
     */
    class Default implements ISMARTUsbStorageService {
        public IBinder asBinder() {
            return null;
        }

        public int[] getVolumeUsers(String volumePath) throws RemoteException {
            return null;
        }

        public int unmountVolume(String volumePath, boolean force) throws RemoteException {
            return 0;
        }

        public int remountVolume(String volumePath, boolean force) throws RemoteException {
            return 0;
        }

        public int remountVolumeToOwner(String volumePath, boolean force) throws RemoteException {
            return 0;
        }

        public String[] getNotAccessibleVolumes(int flags) throws RemoteException {
            return null;
        }
    }
}
