/*
 * Trades a device code for tokens in two sequential token-endpoint calls. The first call only
 * learns the server time and sets the ServerClock from it. A fresh client secret is then signed
 * with that clock and sent with the real device code. The outcome ends a SingleSubject that
 * requestToken returns after sending the first call. The subject can end only once, so an instance
 * serves a single exchange.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartsignin.clients.overrides.SmartAuthorizationService
import com.norletor.smartsignin.clients.overrides.SmartTokenResponse
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import net.openid.appauth.AuthorizationException
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.TokenRequest
import org.json.JSONException
import org.json.JSONObject

class TokenRequester(
    private val authorizationService: SmartAuthorizationService,
    private val deviceCode: String,
    private val generateClientSecret: (ServerClock) -> String?,
    private val generateTokenRequest: (Map<String, String>) -> TokenRequest?,
) {
    /**
     * Starts at offset zero, which is plain device time, until the sync response supplies a
     * timestamp.
     */
    private val clock: ServerClock =
        ServerClock()
    /**
     * A SingleSubject holds its one result for subscribers that arrive after the callback has
     * fired.
     */
    private val token: SingleSubject<TokenRequestResponse> =
        SingleSubject.create()

    fun requestToken(): Single<TokenRequestResponse> {
        syncClockWithServer()
        return token
    }

    // A request with a fake code fails with INVALID_GRANT; its error body carries the server timestamp.
    private fun syncClockWithServer() {
        // A null secret, as when no board account is loaded yet, ends the request with an error
        // and sends nothing.
        val clientSecret = generateClientSecret(clock) ?: run {
            signalError(Exception("Token request failed. Could not generate client secret for clock sync."))
            return
        }
        val tokenRequest = generateTokenRequest(
            generateTokenRequestAdditionalParameters(
                code = "fake_code",
                secret = clientSecret,
            )
        ) ?: run {
            signalError(Exception("Token request failed. Could not generate token request for clock sync."))
            return
        }
        authorizationService.performTokenRequest(
            tokenRequest,
            NoClientAuthentication.INSTANCE,
            object : SmartAuthorizationService.SmartTokenResponseCallback {
                override fun onTokenRequestCompleted(
                    tokenResponse: SmartTokenResponse?,
                    ex: AuthorizationException?
                ) {
                    // Only INVALID_GRANT with a JSON description counts as a completed sync. Any
                    // other error, or a token response, ends the request.
                    val body = if (ex != null
                        && ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code
                        && ex.errorDescription != null) {
                        try { JSONObject(ex.errorDescription!!) } catch (e: JSONException) { null }
                    } else null
                    // With no timestamp field the clock is left unchanged, but the exchange still
                    // goes ahead.
                    if (body != null) {
                        if (body.has("timestamp")) {
                            clock.setCurrentTimeMillis(body.getLong("timestamp"))
                        }
                        exchangeDeviceCodeForToken()
                    } else {
                        // A null ex, as when a token comes back for the placeholder code, becomes
                        // the generic unknown-error exception in signalError.
                        signalError(ex)
                    }
                }
            }
        )
    }

    private fun exchangeDeviceCodeForToken() {
        val clientSecret = generateClientSecret(clock) ?: run {
            signalError(Exception("Token request failed. Could not generate client secret for exchange."))
            return
        }
        val tokenRequest = generateTokenRequest(
            generateTokenRequestAdditionalParameters(
                code = deviceCode,
                secret = clientSecret,
            )
        ) ?: run {
            signalError(Exception("Token request failed. Could not generate token request for exchange."))
            return
        }
        authorizationService.performTokenRequest(
            tokenRequest,
            NoClientAuthentication.INSTANCE,
            SmartAuthorizationService.SmartTokenResponseCallback { smartTokenResponse, ex ->
            val tokenResponse = smartTokenResponse?.tokenResponse
            // Both tokens must be present; a response missing either counts as a failure, and ex,
            // which may be null, is passed on.
            if (tokenResponse?.accessToken != null && tokenResponse.refreshToken != null) {
                // Issue time is device time, not the synced clock. With no server expiry the token
                // is taken to last one minute: issued 1,000,000 gives expiration 1,060,000.
                val issued = System.currentTimeMillis()
                signalSuccess(TokenRequestResponse(
                    accessToken = tokenResponse.accessToken!!,
                    refreshToken = tokenResponse.refreshToken!!,
                    issued = issued,
                    expiration = tokenResponse.accessTokenExpirationTime
                        ?: issued + 60_000
                ))
            } else {
                signalError(ex)
            }
        })
    }

    /**
     * These become the request's additional parameters, sent alongside the fields the TokenRequest
     * builder sets.
     */
    private fun generateTokenRequestAdditionalParameters(
        code: String,
        secret: String
    ): Map<String, String> {
        return mapOf(
            "device_code" to code,
            "client_secret" to secret,
        )
    }

    private fun signalSuccess(response: TokenRequestResponse) {
        this.token.onSuccess(response)
    }
    /**
     * A null error gets a generic exception, because the subject's onError needs a non-null
     * Throwable.
     */
    private fun signalError(error: Throwable?) {
        this.token.onError(error ?: Exception("Token request failed. Unknown error."))
    }
}
