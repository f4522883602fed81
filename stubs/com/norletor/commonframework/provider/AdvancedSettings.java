// Stand-in for the board's com.norletor.commonframework.provider.AdvancedSettings: share-usage consent and country from global settings ("smart_share_usage_data", "smart_country").
package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

public final class AdvancedSettings {
    private AdvancedSettings() {}

    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        return Settings.Global.getInt(context.getContentResolver(), "smart_share_usage_data", defaultValue ? 1 : 0) != 0;
    }

    public static String getCountry(Context context, String defaultValue) {
        String country = Settings.Global.getString(context.getContentResolver(), "smart_country");
        return country == null ? defaultValue : country;
    }
}
