// Stand-in for the board's com.norletor.commonframework.CommonFrameworkUtils: whether the board runs without iQ (the iQ mode setting is off).
package com.norletor.commonframework;

import android.content.Context;

public final class CommonFrameworkUtils {
    private CommonFrameworkUtils() {}

    public static boolean isNoIqEnabled(Context context) {
        return !new SMARTPersistenceSettings(context).isIqEnabled();
    }
}
