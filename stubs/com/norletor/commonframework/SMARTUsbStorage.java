// Stand-in for the board's com.norletor.commonframework.SMARTUsbStorage: which USB volumes an Android user cannot reach, and remounting them; the board's mount table is the global setting "smart_usb_volumes" ("volumeId:userId,...", the user each volume is mounted for).
package com.norletor.commonframework;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SMARTUsbStorage {
    static final int OK = 0;
    static final int FAILED = 1;
    static final int VOLUME_GONE = 2;
    private static final String VOLUMES = "smart_usb_volumes";

    private final Context context;

    public SMARTUsbStorage(Context context) {
        this.context = context;
    }

    public String[] getNotAccessibleVolumes(int userId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Integer> mount : mounts(context).entrySet()) {
            if (mount.getValue() != userId) ids.add(mount.getKey());
        }
        return ids.toArray(new String[0]);
    }

    /** Runs the operation on the handler, again up to retries times retryDelayMs apart while it fails. */
    public void executeOperation(final Operation operation, final Handler handler, final int retries,
                                 final long retryDelayMs) {
        handler.post(() -> {
            int result = operation.run();
            if (result == FAILED && retries > 0) {
                handler.postDelayed(() -> executeOperation(operation, handler, retries - 1, retryDelayMs), retryDelayMs);
            } else {
                operation.finish(result);
            }
        });
    }

    private static Map<String, Integer> mounts(Context context) {
        Map<String, Integer> mounts = new LinkedHashMap<>();
        String table = Settings.Global.getString(context.getContentResolver(), VOLUMES);
        if (table == null) return mounts;
        for (String entry : table.split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length == 2) mounts.put(parts[0], Integer.parseInt(parts[1]));
        }
        return mounts;
    }

    private static void saveMounts(Context context, Map<String, Integer> mounts) {
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, Integer> mount : mounts.entrySet()) entries.add(mount.getKey() + ":" + mount.getValue());
        Settings.Global.putString(context.getContentResolver(), VOLUMES, TextUtils.join(",", entries));
    }

    public abstract static class Operation {
        abstract int run();

        abstract void finish(int result);
    }

    /**
     * Remounts the volume for the current user; the callback gets the result on the handler. force would unmount a
     * volume with open files; the stand-in's volumes have none.
     */
    public static class RemountOperation extends Operation {
        private final Context context;
        private final String volumeId;
        private final Callback callback;
        private final Handler handler;

        public RemountOperation(Context context, String volumeId, boolean force, Callback callback, Handler handler) {
            this.context = context;
            this.volumeId = volumeId;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        int run() {
            Map<String, Integer> mounts = mounts(context);
            if (!mounts.containsKey(volumeId)) return VOLUME_GONE;
            mounts.put(volumeId, SMARTUserHandle.getUserHandle());
            saveMounts(context, mounts);
            return OK;
        }

        @Override
        void finish(int result) {
            handler.post(() -> callback.onResult(this, result));
        }

        public interface Callback {
            void onResult(RemountOperation operation, int resultCode);
        }
    }

    /**
     * Runs a remount and waits until the volume is mounted for the current user, failing after timeoutMs. The
     * stand-in mounts at once, so the wait is a single check.
     */
    public static class WaitingMountOperation extends Operation {
        private final Context context;
        private final RemountOperation operation;

        public WaitingMountOperation(Context context, RemountOperation operation, long timeoutMs) {
            this.context = context;
            this.operation = operation;
        }

        @Override
        int run() {
            int result = operation.run();
            Integer user = mounts(context).get(operation.volumeId);
            return result == OK && (user == null || user != SMARTUserHandle.getUserHandle()) ? FAILED : result;
        }

        @Override
        void finish(int result) {
            operation.finish(result);
        }
    }
}
