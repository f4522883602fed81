/*
 * Two loggers sharing one line format: one for HttpURLConnection calls through IWebLog, and one as
 * an OkHttp interceptor. Both write through Timber at debug level, so output appears only where a
 * tree is planted.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartsignin.clients.overrides.IWebLog
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.net.HttpURLConnection

/**
 * Logs the identity server requests and answers: method, URL, status and body length. Bodies and
 * headers carry tokens, so their content is not logged.
 */
class WebLog : IWebLog {

    override fun sending(urlConnection: HttpURLConnection) {
        Timber.d("--> %s %s", urlConnection.requestMethod, urlConnection.url)
    }

    override fun receiving(urlConnection: HttpURLConnection, responseBody: String) {
        Timber.d("<-- %d %s (%d chars)", urlConnection.responseCode, urlConnection.url, responseBody.length)
    }

    /**
     * OkHttp form of the same log. It passes the request and the response on unchanged.
     */
    class WebLogInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            Timber.d("--> %s %s", request.method, request.url)
            val response = chain.proceed(request)
            // The time is the gap between the response's send and receive timestamps. For example,
            // sent at 1000 and received at 1250 logs 250 ms.
            Timber.d("<-- %d %s (%d ms)", response.code, request.url,
                response.receivedResponseAtMillis - response.sentRequestAtMillis)
            return response
        }
    }
}
