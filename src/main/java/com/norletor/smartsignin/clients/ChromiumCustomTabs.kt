/*
 * Names Chromium Custom Tabs intent extras and the integer UI types for EXTRA_UI_TYPE, which the
 * sign-in client puts on its browser intent.
 */
package com.norletor.smartsignin.clients

class ChromiumCustomTabs {
    companion object {
        const val EXTRA_DISABLE_DOWNLOAD_BUTTON: String =
            "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON"
        const val EXTRA_INITIAL_BACKGROUND_COLOR: String =
            "org.chromium.chrome.browser.customtabs.EXTRA_INITIAL_BACKGROUND_COLOR"
        const val EXTRA_DISABLE_STAR_BUTTON: String =
            "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON"
        const val EXTRA_UI_TYPE: String = "org.chromium.chrome.browser.customtabs.EXTRA_UI_TYPE"

        /**
         * Values for EXTRA_UI_TYPE; the sign-in client sets only UI_TYPE_MEDIA_VIEWER.
         */
        const val UI_TYPE_DEFAULT: Int = 0
        const val UI_TYPE_MEDIA_VIEWER: Int = 1
        const val UI_TYPE_PAYMENT_REQUEST: Int = 2
        const val UI_TYPE_INFO_PAGE: Int = 3
        const val UI_TYPE_READER_MODE: Int = 4
        const val UI_TYPE_MINIMAL_UI_WEBAPP: Int = 5
        const val UI_TYPE_OFFLINE_PAGE: Int = 6
    }
}
