// Stand-in for the board's com.norletor.commonframework.beta.BetaFeatureHelper: beta features switched on by name in the global setting "smart_beta_features" (comma-separated).
package com.norletor.commonframework.beta;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;

public final class BetaFeatureHelper {
    private BetaFeatureHelper() {}

    public static boolean isFeatureEnabled(Context context, String feature) {
        String features = Settings.Global.getString(context.getContentResolver(), "smart_beta_features");
        return features != null && Arrays.asList(features.replace(" ", "").split(",")).contains(feature);
    }
}
