/*
 * Decides once, at construction, whether one-tap NFC sign-in applies: the current NFC option must
 * be single tap and the feature flag must be on.
 */
package com.norletor.smartsignin.utils

import android.content.Context
import com.norletor.commonframework.beta.BetaFeatureHelper
import com.norletor.smartsignin.nfc.NfcSigninOptionsProvider
import timber.log.Timber

class OneTapFeature(context: Context) {
    /**
     * Because of short-circuiting, the flag is not queried when single tap is off.
     */
    var enabled: Boolean = isSingleTapOption(context) && isOneTapFeatureFlagEnabled(context)

    private fun isSingleTapOption(context: Context): Boolean {
        return NfcSigninOptionsProvider(context).getCurrentOptionState().isSingleTap
    }

    private fun isOneTapFeatureFlagEnabled(context: Context): Boolean = try {
        BetaFeatureHelper.isFeatureEnabled(context, "one_tap_nfc")
    } catch (e: Exception) {
        Timber.e("Error getting one tap nfc, defaulting to false.")
        false
    }
}
