// Stand-in for Chromium's ChromeControlService (org.chromium.chrome): clears the browser's cookies on request.
package com.norletor.chrome.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.webkit.CookieManager
import com.norletor.chrome.aidl.IChromeControl
import com.norletor.chrome.aidl.IChromeControlCallback

class ChromeControlService : Service() {
    override fun onBind(intent: Intent?): IBinder = object : IChromeControl.Stub() {
        override fun removeAllCookies(callback: IChromeControlCallback) {
            val cookies = CookieManager.getInstance()
            cookies.removeAllCookies(null)
            callback.onClearCookiesComplete(!cookies.hasCookies())
        }
    }
}
