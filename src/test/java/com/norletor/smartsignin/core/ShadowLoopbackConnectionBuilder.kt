package com.norletor.smartsignin.core

import android.net.Uri
import net.openid.appauth.connectivity.DefaultConnectionBuilder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.HttpURLConnection
import java.net.URL

/** AppAuth's connections allow https only; the identity-server stand-in speaks plain http on loopback. */
@Implements(DefaultConnectionBuilder::class)
class ShadowLoopbackConnectionBuilder {
    @Implementation
    fun openConnection(uri: Uri): HttpURLConnection {
        check(uri.host == "127.0.0.1") { "loopback only: $uri" }
        return (URL(uri.toString()).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
    }
}

/** AppAuth, instrumented for the shadow above, would read Robolectric's clock for a token's expiry instead of the device's. */
@Implements(className = "net.openid.appauth.SystemClock")
class ShadowAppAuthClock {
    @Implementation
    fun getCurrentTimeMillis(): Long = System.currentTimeMillis()
}
