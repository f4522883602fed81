/*
 * Hooks that receive the token request connection just before its body is sent, and again after
 * the response body is read.
 */
package com.norletor.smartsignin.clients.overrides

import java.io.IOException
import java.net.HttpURLConnection

interface IWebLog {
    fun sending(urlConnection: HttpURLConnection)
    @Throws(IOException::class)
    fun receiving(urlConnection: HttpURLConnection, responseBody: String)
}
