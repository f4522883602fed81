/*
 * Shared constants for the sign-in app: timing values for the sign-in and sign-out transitions,
 * identifiers for the browser control service, a settings key and feature-flag names.
 * SIGN_OUT_DELAY depends on the device model at runtime, so it cannot be const.
 */
package com.norletor.smartsignin

import android.os.SMARTBuild

const val SMART_HELP_URL = "https://support.norletor.com/docs/online-services/smart-account/en/about/default.cshtml?cshid=about-account"
const val SIGN_IN_MAX_DELAY = 60000L
const val CHROME_PACKAGE_NAME = "org.chromium.chrome"
const val CHROME_CONTROL_CLASS_NAME = "com.norletor.chrome.services.ChromeControlService"
const val CHROME_CONNECTION_TIME_OUT = 3L
const val SIGN_IN_DELAY_PREF_KEY = "com.norletor.smartsignin.signindelay"

val SIGN_OUT_DELAY =
        if (SMARTBuild.MODEL.isPlatform995()) {
          10000L
        } else {
          3000L
        }         //delay before starting sign out to sign in transition.

const val SIGN_IN_DELAY = 3000L

const val FEATURE_FLAG_QR_SIGN_IN = "qr_signin"
const val FEATURE_FLAG_ONE_TAP_NFC = "one_tap_nfc"
