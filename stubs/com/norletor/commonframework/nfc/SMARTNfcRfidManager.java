// Stand-in for the board's com.norletor.commonframework.nfc.SMARTNfcRfidManager: the board's own (pen tray) NFC reader; the tags it has written are kept in memory (per application), and tap() holds one to it.
package com.norletor.commonframework.nfc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.norletor.commonframework.nfc.api.INfcRfidCallback;
import com.norletor.commonframework.nfc.api.NfcOperationStatus;
import com.norletor.commonframework.nfc.api.NfcTagId;
import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoState;
import com.norletor.commonframework.nfc.api.NfcTagReaderId;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SMARTNfcRfidManager {
    private static final class Board {
        /** Tag UID -> the bytes on the tag. */
        final Map<Long, byte[]> tags = new HashMap<>();
        SMARTNfcRfidManager reader;
    }

    private static final Map<Context, Board> boards = new WeakHashMap<>();

    private final Board board;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private INfcRfidCallback callback;
    private NfcTagId pendingTag;
    private NfcTagInfo pendingWrite;
    private ParcelUuid pendingCounter;
    private final Runnable timeout = this::onTimeout;

    public SMARTNfcRfidManager(Context context) {
        board = board(context);
    }

    private static synchronized Board board(Context context) {
        return boards.computeIfAbsent(context.getApplicationContext(), c -> new Board());
    }

    public synchronized boolean setCallback(INfcRfidCallback callback) {
        this.callback = callback;
        synchronized (board) {
            if (callback != null) board.reader = this;
            else if (board.reader == this) board.reader = null;
        }
        if (callback != null) report(() -> callback.onReady());
        return true;
    }

    public synchronized void write(NfcTagId tagId, NfcTagInfo tagInfo, int timeoutMs) {
        startPending(tagId, timeoutMs);
        pendingWrite = tagInfo;
    }

    public synchronized void updateCounter(NfcTagId tagId, ParcelUuid counter, int timeoutMs) {
        startPending(tagId, timeoutMs);
        pendingCounter = counter;
    }

    public synchronized void cancelPendingOperations() {
        handler.removeCallbacks(timeout);
        pendingTag = null;
        pendingWrite = null;
        pendingCounter = null;
    }

    /** A tag with this UID is held to the board's reader: it is written or read as the reader's owner asked. */
    public static void tap(Context context, long uid) {
        Board board = board(context);
        SMARTNfcRfidManager current;
        synchronized (board) {
            current = board.reader;
        }
        if (current != null) current.onTag(new NfcTagId(uid));
    }

    private void startPending(NfcTagId tagId, int timeoutMs) {
        cancelPendingOperations();
        pendingTag = tagId;
        handler.postDelayed(timeout, timeoutMs);
    }

    private synchronized void onTag(NfcTagId tagId) {
        INfcRfidCallback cb = callback;
        boolean otherTag = pendingTag != null && !pendingTag.equals(tagId);
        byte[] data;
        synchronized (board) {
            data = board.tags.get(tagId.getValue());
        }
        if (pendingWrite != null) {
            NfcTagInfo info = pendingWrite;
            cancelPendingOperations();
            NfcOperationStatus status = otherTag ? NfcOperationStatus.ValidationError : store(tagId, info);
            report(() -> cb.onWrite(tagId, status));
        } else if (pendingCounter != null) {
            ParcelUuid counter = pendingCounter;
            cancelPendingOperations();
            NfcOperationStatus status = otherTag ? NfcOperationStatus.AnotherCard
                    : read(data).getState() != NfcTagInfoState.Valid ? NfcOperationStatus.ValidationError
                    : NfcOperationStatus.OK;
            if (status == NfcOperationStatus.OK) {
                System.arraycopy(NfcTagInfoSerializer.UUIDToBytes(counter.getUuid()), 0, data, NfcTagInfoSerializer.COUNTER, 16);
            }
            report(() -> cb.onUpdateCounter(tagId, status));
        } else {
            NfcTagInfo info = read(data);
            report(() -> cb.onNewTag(tagId, info, NfcTagReaderId.PenTray));
        }
    }

    private NfcOperationStatus store(NfcTagId tagId, NfcTagInfo info) {
        try {
            byte[] data = NfcTagInfoSerializer.toByteArray(info);
            synchronized (board) {
                board.tags.put(tagId.getValue(), data);
            }
            return NfcOperationStatus.OK;
        } catch (RuntimeException e) {
            return NfcOperationStatus.InvalidData;
        }
    }

    private static NfcTagInfo read(byte[] data) {
        if (data == null) return NfcTagInfo.create(NfcTagInfoState.Blank);
        try {
            return NfcTagInfoSerializer.fromByteArray(data);
        } catch (RuntimeException e) {
            return NfcTagInfo.create(NfcTagInfoState.Invalid);
        }
    }

    private synchronized void onTimeout() {
        NfcTagId tagId = pendingTag;
        boolean write = pendingWrite != null;
        INfcRfidCallback cb = callback;
        cancelPendingOperations();
        report(() -> {
            if (write) cb.onWrite(tagId, NfcOperationStatus.Timeout);
            else cb.onUpdateCounter(tagId, NfcOperationStatus.Timeout);
        });
    }

    private interface Call {
        void run() throws RemoteException;
    }

    // Reports go out later on the main thread, never inside the caller's own call.
    private void report(Call call) {
        handler.post(() -> {
            try {
                call.run();
            } catch (RemoteException | RuntimeException e) {
                android.util.Log.e("SMARTNfcRfidManager", "callback failed", e);
            }
        });
    }
}
