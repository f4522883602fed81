// Stand-in for the board's AIDL interface com.norletor.commonframework.nfc.api.INfcRfidCallback: what an NFC reader reports; in-process binders only.
package com.norletor.commonframework.nfc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfcRfidCallback extends IInterface {
    void onReady() throws RemoteException;

    void onNewTag(NfcTagId tagId, NfcTagInfo tagInfo, NfcTagReaderId readerId) throws RemoteException;

    void onWrite(NfcTagId tagId, NfcOperationStatus status) throws RemoteException;

    void onErase(NfcTagId tagId, NfcOperationStatus status) throws RemoteException;

    void onUpdateCounter(NfcTagId tagId, NfcOperationStatus status) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this has no asInterface or onTransact, so binder transactions
     * never reach these methods.
     */
    abstract class Stub extends Binder implements INfcRfidCallback {
        private static final String DESCRIPTOR = "com.norletor.commonframework.nfc.api.INfcRfidCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
