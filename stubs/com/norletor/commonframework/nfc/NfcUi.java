// Stand-in for the board's com.norletor.commonframework.nfc.NfcUi: which NFC screen an intent asks for, whether NFC sign-in is allowed (settings, system properties, NFC hardware), and error display.
package com.norletor.commonframework.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.Toast;

public final class NfcUi {
    public static final String EXTRA_SCREEN = "com.norletor.commonframework.nfc.extra.SCREEN";

    public enum Screen {
        PROFILE, NFC_SETUP
    }

    private NfcUi() {}

    /** The Screen named by the intent's EXTRA_SCREEN; null when there is none. */
    public static Screen getScreenTypeFromIntent(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_SCREEN);
        for (Screen screen : Screen.values()) {
            if (screen.name().equals(name)) return screen;
        }
        return null;
    }

    /** NFC sign-in is on (global setting "smart_nfc_login", on when unset) and the board has a reader for it. */
    public static boolean isFeatureAllowed(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "smart_nfc_login", 1) != 0
                && (isKansasNfcAllowed() || isAndroidNfcAllowed(context));
    }

    /** The board's own pen-tray reader, present when ro.norletor.nfc.pen_tray is set. */
    public static boolean isKansasNfcAllowed() {
        return SystemProperties.getBoolean("ro.norletor.nfc.pen_tray", false);
    }

    /** Android's NFC stack, when the device has NFC hardware. */
    public static boolean isAndroidNfcAllowed(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static void showError(Context context, String code, String action, String message) {
        String text = message == null ? code : message + " (" + code + ")";
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
