package com.norletor.commonframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote storage service reached over Binder. Each method's code, argument order and reply layout
 * must agree between Proxy and Stub.onTransact.
 */
public interface ISMARTUsbStorageService extends IInterface {

    int[] getVolumeUsers(String volumePath) throws RemoteException;

    int unmountVolume(String volumePath, boolean force) throws RemoteException;

    int remountVolume(String volumePath, boolean force) throws RemoteException;

    int remountVolumeToOwner(String volumePath, boolean force) throws RemoteException;

    String[] getNotAccessibleVolumes(int flags) throws RemoteException;

    public static abstract class Stub extends Binder implements ISMARTUsbStorageService {
        private static final String DESCRIPTOR = "com.norletor.commonframework.ISMARTUsbStorageService";
        /**
         * Proxy passes literal numbers to transact, and onTransact switches on the same literals.
         * Changing one of these constants alone changes nothing on the wire, so all three places
         * must stay in step.
         */
        static final int TRANSACTION_getNotAccessibleVolumes = 5;
        static final int TRANSACTION_getVolumeUsers = 1;
        static final int TRANSACTION_remountVolume = 3;
        static final int TRANSACTION_remountVolumeToOwner = 4;
        static final int TRANSACTION_unmountVolume = 2;

        private static class Proxy implements ISMARTUsbStorageService {
            /**
             * Shared by every Proxy of this interface and set only through Stub.setDefaultImpl.
             */
            public static ISMARTUsbStorageService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.norletor.commonframework.ISMARTUsbStorageService";
            }

            public int[] getVolumeUsers(String volumePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    int[] createIntArray;
                    _data.writeInterfaceToken("com.norletor.commonframework.ISMARTUsbStorageService");
                    _data.writeString(volumePath);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation is installed, is the call served
                    // locally; otherwise the reply is read as usual.
                    if (!this.mRemote.transact(1, _data, _reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            createIntArray = Stub.getDefaultImpl().getVolumeUsers(volumePath);
                            return createIntArray;
                        }
                    }
                    // Rethrows an exception the service recorded in the reply. It must come before
                    // reading the result, because the stub writes the no-exception header before
                    // the result.
                    _reply.readException();
                    createIntArray = _reply.createIntArray();
                    return createIntArray;
                } finally {
                    // Both parcels go back to the pool on every path, including thrown exceptions
                    // and the default-implementation return.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int unmountVolume(String volumePath, boolean force) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.norletor.commonframework.ISMARTUsbStorageService");
                    _data.writeString(volumePath);
                    // The boolean travels as an int, 1 for true and 0 for false. The stub treats
                    // any nonzero value as true.
                    if (force) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    // Same fallback rule as getVolumeUsers, written as the inverse condition: read
                    // the reply unless transact was unhandled and a default implementation exists.
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        i = _reply.readInt();
                        return i;
                    }
                    i = Stub.getDefaultImpl().unmountVolume(volumePath, force);
                    return i;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int remountVolume(String volumePath, boolean force) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.norletor.commonframework.ISMARTUsbStorageService");
                    _data.writeString(volumePath);
                    if (force) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    if (this.mRemote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        i = _reply.readInt();
                        return i;
                    }
                    i = Stub.getDefaultImpl().remountVolume(volumePath, force);
                    return i;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int remountVolumeToOwner(String volumePath, boolean force) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.norletor.commonframework.ISMARTUsbStorageService");
                    _data.writeString(volumePath);
                    if (force) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    if (this.mRemote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        i = _reply.readInt();
                        return i;
                    }
                    i = Stub.getDefaultImpl().remountVolumeToOwner(volumePath, force);
                    return i;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String[] getNotAccessibleVolumes(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    String[] createStringArray;
                    _data.writeInterfaceToken("com.norletor.commonframework.ISMARTUsbStorageService");
                    _data.writeInt(flags);
                    if (!this.mRemote.transact(5, _data, _reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            createStringArray = Stub.getDefaultImpl().getNotAccessibleVolumes(flags);
                            return createStringArray;
                        }
                    }
                    _reply.readException();
                    createStringArray = _reply.createStringArray();
                    return createStringArray;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder in this process registered under DESCRIPTOR is
         * returned as the local object, so calls skip parceling. Any other binder is wrapped in a
         * Proxy.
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
         * Each case checks the interface token first, then reads arguments in exactly the order
         * the Proxy wrote them. Reordering either side makes the reads take the wrong fields.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            boolean z = false;
            String[] notAccessibleVolumes;
            switch (i) {
                case 1:
                    parcel.enforceInterface(DESCRIPTOR);
                    int[] volumeUsers = getVolumeUsers(parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeIntArray(volumeUsers);
                    return true;
                case 2:
                    parcel.enforceInterface(DESCRIPTOR);
                    String _arg0 = parcel.readString();
                    if (parcel.readInt() != 0) {
                        z = true;
                    }
                    int unmountVolume = unmountVolume(_arg0, z);
                    parcel2.writeNoException();
                    parcel2.writeInt(unmountVolume);
                    return true;
                case 3:
                    parcel.enforceInterface(DESCRIPTOR);
                    _arg0 = parcel.readString();
                    if (parcel.readInt() != 0) {
                        z = true;
                    }
                    int remountVolume = remountVolume(_arg0, z);
                    parcel2.writeNoException();
                    parcel2.writeInt(remountVolume);
                    return true;
                case 4:
                    parcel.enforceInterface(DESCRIPTOR);
                    _arg0 = parcel.readString();
                    if (parcel.readInt() != 0) {
                        z = true;
                    }
                    int remountVolumeToOwner = remountVolumeToOwner(_arg0, z);
                    parcel2.writeNoException();
                    parcel2.writeInt(remountVolumeToOwner);
                    return true;
                case 5:
                    parcel.enforceInterface(DESCRIPTOR);
                    notAccessibleVolumes = getNotAccessibleVolumes(parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeStringArray(notAccessibleVolumes);
                    return true;
                // Same value as IBinder.INTERFACE_TRANSACTION. It answers a descriptor query with
                // no interface token check.
                case 1598968902:
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Only the first non-null implementation is kept. Later calls, and any call with null,
         * return false and leave the stored one in place.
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
     * Every method returns null or 0 and asBinder returns null, so this object cannot be handed
     * across processes.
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
