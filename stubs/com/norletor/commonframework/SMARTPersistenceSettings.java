// Stand-in for the board's com.norletor.commonframework.SMARTPersistenceSettings: the iQ mode switch, kept in the global setting "smart_iq_mode" (on unless set to 0).
package com.norletor.commonframework;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class SMARTPersistenceSettings {
    static final String IQ_MODE = "smart_iq_mode";

    private final Context context;

    public SMARTPersistenceSettings(Context context) {
        this.context = context;
    }

    public boolean isIqEnabled() {
        return Settings.Global.getInt(context.getContentResolver(), IQ_MODE, 1) != 0;
    }

    public static Uri getIqModeUri() {
        return Settings.Global.getUriFor(IQ_MODE);
    }
}
