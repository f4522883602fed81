// Stand-in for the board's com.norletor.commonframework.SMARTBoardSettings: board system info from global settings (SMART_SYSINFO_BOARD_PRODUCT_ID), with change listeners.
package com.norletor.commonframework;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class SMARTBoardSettings {
    private static final String BOARD_PRODUCT_ID = "SMART_SYSINFO_BOARD_PRODUCT_ID";

    private final Context context;
    private final Map<OnSettingChangedListener, ContentObserver> observers = new HashMap<>();

    private SMARTBoardSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SMARTBoardSettings create(Context context) {
        return new SMARTBoardSettings(context);
    }

    public int getBoardPid() {
        return Settings.Global.getInt(context.getContentResolver(), BOARD_PRODUCT_ID, 0);
    }

    public void subscribe(final OnSettingChangedListener listener) {
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                listener.onSettingChanged(BOARD_PRODUCT_ID, getBoardPid());
            }
        };
        unsubscribe(listener);
        observers.put(listener, observer);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(BOARD_PRODUCT_ID), false, observer);
    }

    public void unsubscribe(OnSettingChangedListener listener) {
        ContentObserver observer = observers.remove(listener);
        if (observer != null) context.getContentResolver().unregisterContentObserver(observer);
    }

    public abstract static class OnSettingChangedListener {
        public abstract void onSettingChanged(String key, Object value);
    }
}
