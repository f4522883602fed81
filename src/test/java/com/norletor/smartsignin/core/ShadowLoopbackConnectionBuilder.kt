/*
 * Lets AppAuth's connections reach the loopback server over plain http while refusing any other
 * host.
 */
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
