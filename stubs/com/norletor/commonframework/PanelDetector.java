// Stand-in for the board's com.norletor.commonframework.PanelDetector: panel type and board model from global settings (SMART_SYSINFO_PANEL_TYPE, SMART_SYSINFO_BOARD_MODEL).
package com.norletor.commonframework;

import android.content.Context;
import android.provider.Settings;

public final class PanelDetector {
    private PanelDetector() {}

    /** e.g. "Gen5", "BSq", "MX", "R6"; null when unknown. */
    public static String getPanelType(Context context) {
        return context == null ? null : Settings.Global.getString(context.getContentResolver(), "SMART_SYSINFO_PANEL_TYPE");
    }

    /** A BoardModel integer; -1 when unknown. */
    public static int getCurrentBoardModel(Context context) {
        return context == null ? -1 : Settings.Global.getInt(context.getContentResolver(), "SMART_SYSINFO_BOARD_MODEL", -1);
    }
}
