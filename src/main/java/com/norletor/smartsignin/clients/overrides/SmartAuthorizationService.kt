/*
 * Runs OAuth token requests on an AsyncTask and hands either a SmartTokenResponse or an
 * AuthorizationException to a callback. performTokenRequest checks that the service is not
 * disposed, then starts a TokenRequestTask. That task's doInBackground posts the form-encoded
 * parameters, then parses the HTTP date header and the JSON body. Any failure goes into
 * mException, which onPostExecute checks first. The parsed issue time reaches onPostExecute inside
 * the JSON under the key "time". Some 400 and 403 bodies become specific exceptions before the
 * general OAuth error handling runs.
 */
package com.norletor.smartsignin.clients.overrides

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.internal.Logger
import net.openid.appauth.internal.UriUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Authorization service whose token requests carry a trace token header, are reported to an
 * optional [IWebLog] and record the server's date header as the token issue time.
 */
class SmartAuthorizationService(context: Context, private val appAuthConfiguration: AppAuthConfiguration, private val webLog: IWebLog?) :
    AuthorizationService(context, appAuthConfiguration) {

    /**
     * Set only after super.dispose() returns; from then on every performTokenRequest call throws
     * IllegalStateException.
     */
    private var mDisposed = false



    override fun dispose() {
        super.dispose()
        mDisposed = true
    }

    val isDisposed: Boolean
        get() = mDisposed

    private fun checkNotDisposed() {
        if (mDisposed) {
            throw IllegalStateException("Service has been disposed and rendered inoperable")
        }
    }
    /**
     * Sends a request to the authorization service to exchange a code granted as part of an
     * authorization request for a token. The result of this request will be sent to the provided
     * callback handler.
     */
    public fun performTokenRequest(
        request: TokenRequest,
        clientAuthentication: ClientAuthentication,
        callback: SmartTokenResponseCallback
    ) {
        checkNotDisposed()
        Logger.debug(
            "Initiating code exchange request to %s",
            request.configuration.tokenEndpoint
        )
        // AsyncTask runs doInBackground off the main thread, then onPostExecute on the main
        // thread, so the callback is invoked on the main thread.
        TokenRequestTask(
            request,
            clientAuthentication,
            appAuthConfiguration.connectionBuilder,
            callback,
            webLog
        ).execute()
    }

    /**
     * doInBackground and onPostExecute share mException: a null result together with a stored
     * exception marks a failure, and a non-null result goes on to OAuth error or success handling.
     */
    private class TokenRequestTask(
        private val mRequest: TokenRequest,
        private val mClientAuthentication: ClientAuthentication,
        private val mConnectionBuilder: ConnectionBuilder,
        private val mCallback: SmartTokenResponseCallback,
        private val mWebLog: IWebLog?
    ):
        AsyncTask<Void, Void, JSONObject>() {

        private var mException: AuthorizationException? = null

        override fun doInBackground(vararg voids: Void?): JSONObject? {
            var conn: HttpURLConnection? = null
            var stream: InputStream? = null
            try {
                conn =
                    mConnectionBuilder.openConnection(
                        mRequest.configuration.tokenEndpoint
                    )
                conn.requestMethod = "POST"
                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                // Runs before the client authentication headers are applied, so an Accept header
                // supplied there replaces this default.
                addJsonToAcceptHeader(conn)
                conn.doOutput = true
                val headers = mClientAuthentication.getRequestHeaders(mRequest.clientId)
                if (headers != null) {
                    for ((key, value) in headers) {
                        conn.setRequestProperty(key, value)
                    }
                }
                // A new random UUID is generated for each request, so two requests never share a
                // trace token value.
                conn.setRequestProperty("X-Smart-TraceToken", UUID.randomUUID().toString())

                val params = mRequest.requestParameters
                val clientAuthParams = mClientAuthentication.getRequestParameters(
                    mRequest.clientId
                )
                if (clientAuthParams != null) {
                    // Keys that appear in both maps take the client authentication value.
                    params.putAll(clientAuthParams)
                }
                val postParameters = UriUtil.formUrlEncode(params)
                // Counted in characters, which matches the byte count only while the encoded form
                // is ASCII.
                conn.setRequestProperty("Content-Length", postParameters.length.toString())
                // Called after every header is set and before the body is written, so the logger
                // sees the full request header set.
                mWebLog?.sending(conn)
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(postParameters)
                wr.flush()
                // Status codes 200 to 299 are read from inputStream. Any other status, such as
                // 404, is read from errorStream, which can be null.
                stream = if (conn.responseCode >= HttpURLConnection.HTTP_OK &&
                    conn.responseCode < HttpURLConnection.HTTP_MULT_CHOICE
                ) {
                    conn.inputStream
                } else {
                    conn.errorStream
                }
                // The date is checked before the body is read. A response with no date header, or
                // one that cannot be parsed, ends as SERVER_ERROR, even when its body is a valid
                // token.
                val dateHeader = conn.getHeaderField("date") ?: throw ParseException("No date header", 0)
                val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                // Date.time gives epoch milliseconds, and this is the value later stored under
                // "time".
                val issuedTime = sdf.parse(dateHeader).time
                // An error status without a body has no error stream; it reads as an empty body.
                val json = stream?.let { Utils.readInputStream(it) } ?: ""
                // An empty string is not valid JSON, so a bodiless error response ends in the
                // JSON_DESERIALIZATION_ERROR branch.
                val jsonObject =  JSONObject(
                    json
                )
                mWebLog?.receiving(conn, json)
                // Added after the logger has received the raw body, so the logged text never
                // contains "time".
                jsonObject.put("time", issuedTime)
                // A 400 with error invalid_grant and a timestamp field becomes a clock-sync
                // INVALID_GRANT. A 400 invalid_grant without timestamp falls through and is
                // handled as a plain OAuth error in onPostExecute.
                if(conn.responseCode == 400){
                    if (jsonObject.has("error") && jsonObject.getString("error") == "invalid_grant"){
                        if (jsonObject.has("timestamp")){
                            mException = AuthorizationException.
                            fromOAuthTemplate(AuthorizationException.TokenRequestErrors.INVALID_GRANT,"Clock might not be in sync",
                                jsonObject.toString(),null)
                            return null
                        }
                    }
                }else if (conn.responseCode == 403){
                    if (jsonObject.has("error")){
                        // getJSONObject throws JSONException when "error" is a plain string, so a
                        // 403 such as {"error":"forbidden"} ends as JSON_DESERIALIZATION_ERROR.
                        val error = jsonObject.getJSONObject("error")
                        if (error != null && error.has("code")){
                            val additionalMessage = if(error.has("message")) error.getString("message") else ""
                            mException =
                                AuthorizationException.
                                fromOAuthTemplate(AuthorizationException.TokenRequestErrors.CLIENT_ERROR,error.getString("code"),additionalMessage,null)
                            return null
                        }
                    }
                }
                // Bodies with other statuses, including error bodies, are returned as-is;
                // onPostExecute decides between error and success.
                return jsonObject
            } catch (ex: IOException) {
                Logger.debugWithStack(ex, "Failed to complete exchange request")
                mException = AuthorizationException.fromTemplate(
                    AuthorizationException.GeneralErrors.NETWORK_ERROR,
                    ex
                )
            } catch (jsonEx: JSONException) {
                Logger.debugWithStack(jsonEx, "Failed to complete exchange request")
                mException = AuthorizationException.fromTemplate(
                    AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR,
                    jsonEx
                )
            } catch (parseEx: ParseException) {
                Logger.debugWithStack(parseEx, "Failed to complete exchange request")
                mException = AuthorizationException.fromTemplate(
                    AuthorizationException.GeneralErrors.SERVER_ERROR,
                    parseEx
                )
            } finally {
                Utils.closeQuietly(stream)
            }
            return null
        }

        override fun onPostExecute(json: JSONObject?) {
            // Failures already recorded by doInBackground are passed on without further parsing.
            if (mException != null || json == null) {
                mCallback.onTokenRequestCompleted(null, mException)
                return
            }
            // An "error" key marks an OAuth error body whatever the HTTP status was. Its
            // error_description and error_uri fill the exception when present.
            if (json.has("error")) {
                var ex: AuthorizationException
                try {
                    val error = json.getString("error")
                    ex = AuthorizationException.fromOAuthTemplate(
                        AuthorizationException.TokenRequestErrors.byString(error),
                        error,
                        json.optString("error_description", null),
                        UriUtil.parseUriIfAvailable(json.optString("error_uri"))
                    )
                } catch (jsonEx: JSONException) {
                    ex = AuthorizationException.fromTemplate(
                        AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR,
                        jsonEx
                    )
                }
                mCallback.onTokenRequestCompleted(null, ex)
                return
            }

            var response: TokenResponse
            try {
                response = TokenResponse.Builder(mRequest)
                    .fromResponseJson(json)
                    .build()
            } catch (ex: JSONException) {
                mCallback.onTokenRequestCompleted(
                    null,
                    AuthorizationException.fromTemplate(
                        AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR,
                        ex
                    )
                )
                return
            }
            // "time" is always present here, because doInBackground puts it before any return of a
            // non-null object.
            val smartResponse = SmartTokenResponse(response,json.getLong("time"))

            Logger.debug(
                "Token exchange with %s completed",
                mRequest.configuration.tokenEndpoint
            )
            mCallback.onTokenRequestCompleted(smartResponse, null)
        }

        /**
         * Sets the header only when no Accept value exists yet, so an earlier value is kept.
         */
        private fun addJsonToAcceptHeader(conn: URLConnection) {
            if (TextUtils.isEmpty(conn.getRequestProperty("Accept"))) {
                conn.setRequestProperty("Accept", "application/json")
            }
        }


    }
    /**
     * The constructor is private and its init block throws, so only the companion functions can be
     * used.
     */
    class Utils private constructor() {
        init {
            throw IllegalStateException("This type is not intended to be instantiated")
        }

        companion object {
            private const val INITIAL_READ_BUFFER_SIZE = 1024

            @WorkerThread
            @Throws(IOException::class)
            fun readInputStream(inputStream: InputStream): String {
                // Decodes with the platform default charset. Reads in 1024-char chunks until read
                // returns -1; for example, a 2500-char body arrives as 1024, 1024 and 452 chars.
                val reader = BufferedReader(InputStreamReader(inputStream))
                val buf = CharArray(INITIAL_READ_BUFFER_SIZE)
                val b = StringBuilder()
                var read = reader.read(buf)
                while (read != -1) {
                    b.appendRange(buf, 0, read)
                    read = reader.read(buf)
                }
                return b.toString()
            }

            @AnyThread
            fun closeQuietly(inputStream: InputStream?) {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (ex: IOException) {
                        // ignore
                    }
                }
            }
        }
    }
    /**
     * Successful completions pass a response and a null exception, and failures pass a null
     * response. As a fun interface, it can be given as a lambda.
     */
    fun interface SmartTokenResponseCallback {
        @Throws(JSONException::class)
        fun onTokenRequestCompleted(response: SmartTokenResponse?, ex: AuthorizationException?)
    }
}
