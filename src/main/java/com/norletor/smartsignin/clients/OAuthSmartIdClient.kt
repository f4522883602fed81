/*
 * Runs a board's OAuth sign-in with AppAuth. signIn builds an authorization request from the
 * board's account id, saves its state and PKCE code verifier, and opens it in a Custom Tab. The
 * browser redirect, or a board sign-in intent carrying the state and a device code, comes back
 * through handleAuthorizationResponse. That method checks the state against the saved one, clears
 * the saved values and starts the exchange. The exchange loads board account info, then has a
 * TokenRequester trade the device code for tokens, using secrets signed with the board key.
 * Results go to the listener; signOut and close drop the held account info and tokens.
 */
package com.norletor.smartsignin.clients

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import androidx.annotation.MainThread
import androidx.annotation.UiThread
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment

import com.norletor.smartid.client.SmartIdClientOrProxy
import com.norletor.smartidjwt.SmartIdJwt
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.clients.overrides.SmartAuthorizationService
import com.norletor.smartsignin.error.IdpErrorData
import com.norletor.smartsignin.error.PARAM_IDP_ERROR
import com.norletor.smartsignin.error.PARAM_IDP_ERROR_DESCRIPTION
import com.norletor.smartsignin.error.PARAM_TRACE_ID
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.pojo.UserToken
import com.norletor.smartsignin.utils.EventLog
import com.norletor.smartsignin.utils.IPersistentStorage
import com.norletor.smartsignin.utils.getStringExtraOrNull
import com.norletor.smartsignin.utils.toLowerCaseString
import com.norletor.smartsignin.utils.network.INetworkAvailability
import com.norletor.userserviceclient.SignInError

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.UUID

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest

import org.json.JSONObject


/**
 * Parsed once into PARSED_REDIRECT_URI, which both the authorization request and the token request
 * carry.
 */
private const val REDIRECT_URI = "com.norletor.smartsignin://oauth2redirect"
internal val PARSED_REDIRECT_URI = Uri.parse(REDIRECT_URI)
const val CLIENT_ID = "board.norletor.com"
const val CLIENT_SCOPE = "profile.board content.board session.board"
/**
 * Keys under which signIn saves the request's state and code verifier, so that
 * handleAuthorizationResponse can check and use them after the browser round trip.
 */
private const val PERSISTENT_STORAGE_STATE = "state"
private const val PERSISTENT_STORAGE_CODE_VERIFIER = "codeVerifier"
/**
 * Keys of the extra authorization parameters. DEVICE_CODE is also passed as the response type, and
 * the response's device code is read from additional_parameters under it.
 */
private const val IDENTITY_REALM = "identity_realm"
private const val COUNTRY = "country"
private const val REGION = "region"
private const val DEVICE_ID = "device_id"
private const val DEVICE_CODE = "device_code"
private const val ADDITIONAL_PARAMETERS = "additional_parameters"
/**
 * Action and extras of a board sign-in intent, which supplies the state and device code directly
 * instead of an AppAuth response.
 */
private const val INTENT_ACTION_BOARD_SIGN_IN = "com.norletor.smartsignin.intent.action.BOARD_SIGN_IN"
private const val INTENT_EXTRA_DEVICE_CODE = "com.norletor.smartsignin.intent.extra.DEVICE_CODE"
private const val INTENT_EXTRA_STATE = "com.norletor.smartsignin.intent.extra.STATE"
const val ERROR_ACCOUNT_NOT_FOUND:String= "Account not found"

/**
 * A non-null intent is handled during construction, so a client built from a redirect intent
 * starts the token exchange at once.
 */
class OAuthSmartIdClient internal constructor(private val context: Context,
                                              private val networkAvailability: INetworkAvailability,
                                              private val authorizationService: SmartAuthorizationService,
                                              private val smartIdBoardClient: SmartIdClientOrProxy,
                                              private val smartIdListener: WeakSmartIdListener,
                                              private val persistentStorage: IPersistentStorage,
                                              private val smartIdBaseUrl: String,
                                              private val browserTabColor: Int,
                                              private val eventLog: EventLog,
                                              private val countryFromBoard: String,
                                              private val region: String,
                                              private val conflictFlag: Int,
                                              intent: Intent? = null) : AutoCloseable {
    private val TAG = "OAuthSmartIdClient"
    /**
     * Setting a new subscription in a SerialDisposable disposes the previous one, so a repeated
     * signIn or exchange cancels the earlier one.
     */
    private val signInDisposable = SerialDisposable()
    private val requestTokenDisposable = SerialDisposable()

    /**
     * Set as soon as the exchange loads account info, before any tokens arrive, because each
     * client secret is signed with it.
     */
    internal var boardAccountInfo: BoardAccountInfo? = null
    private var tokenResponse: TokenRequestResponse? = null

    init {
        if (intent != null) {
            handleAuthorizationResponse(intent)
        }
    }

    /**
     * The service is disposed first, so a pending signIn result sees isDisposed and stops; signOut
     * then clears the state and subscriptions.
     */
    override fun close() {
        authorizationService.dispose()
        signOut()
    }

    /**
     * Null until both account info and a token response are held, and null again after signOut.
     */
    val userToken: UserToken? get() {
        val accountInfo = boardAccountInfo ?: return null
        val token = tokenResponse ?: return null
        return UserToken(
            token.accessToken,
            token.refreshToken,
            token.issued,
            token.expiration,
            accountInfo.accountId,
            accountInfo.kId,
            accountInfo.privateKey
            )
    }

    @UiThread
    fun signIn(fragment: Fragment, idp: Idp) {
        Log.d(TAG, "Starting sign in flow.")
        eventLog.success(SignInError.SIGNAPP_INIT_OAUTH_CLIENT.toString(), mapOf("msg" to "Initiate user sign in process"))

        // With no network, the fragment's activity is cast to MainActivity to show an error; no
        // request is built and the listener is not called.
        if (networkAvailability.isNotConnected()) {
            fragment.activity?.let { (it as MainActivity).showNetworkError() }
            return
        }

        Log.d(TAG, "Creating authorization request.")
        // The request is built on an io thread, so only a weak reference to the fragment is held
        // until the result arrives.
        val weakFragment = WeakReference(fragment)
        // A random lower-cased UUID is the state, which the response must echo back.
        signInDisposable.set(
            createAuthorizationRequest(UUID.randomUUID().toLowerCaseString(), idp)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ authorizationRequest ->
                    if (authorizationService.isDisposed) {
                        return@subscribe
                    }
                    // The result is dropped if the client was closed, or if the fragment was
                    // collected or detached meanwhile; nothing is then saved and the listener
                    // hears nothing.
                    val targetFragment: Fragment = weakFragment.get() ?: return@subscribe
                    if (targetFragment.isDetached) {
                        return@subscribe
                    }
                    // State and verifier are saved before the browser opens, so they are present
                    // when the redirect returns.
                    persistentStorage.edit { data ->
                        data.putString(PERSISTENT_STORAGE_STATE, authorizationRequest.state)
                        Log.d(TAG, "persistent storage state is: " + authorizationRequest.state)
                        data.putString(PERSISTENT_STORAGE_CODE_VERIFIER, authorizationRequest.codeVerifier)
                    }
                    val authorizationIntent = createAuthorizationIntent(authorizationRequest.toUri())
                    Log.d(TAG, "Starting sign in activity.")
                    // Started through the fragment's activity with request code 1, so the activity
                    // receives the result, not the fragment.
                    targetFragment.activity?.startActivityForResult(
                        authorizationService.getAuthorizationRequestIntent(authorizationRequest, authorizationIntent),
                        1
                        )
                }) { throwable ->
                    Log.e(TAG, "Create authorization request failed.", throwable)
                    eventLog.error(SignInError.SIGNAPP_INIT_OAUTH_CLIENT.toString(), mapOf("msg" to (throwable.message ?: "Unknown error.")))
                    smartIdListener.onAuthorizationFailed(
                        SignInAuthorizationException(throwable)
                        )
                }
            )
    }

    /**
     * Only local state is dropped and in-flight subscriptions disposed; no token is revoked here.
     */
    fun signOut() {
        boardAccountInfo = null
        tokenResponse = null

        signInDisposable.set(null)
        requestTokenDisposable.set(null)
    }

    /**
     * Reads the provider error and description from the redirect URI's query; an absent parameter
     * leaves its field null, and an exception while parsing still returns the partly filled
     * object.
     */
    @MainThread
    private fun getIdpError(intent: Intent): IdpErrorData? {
        if (intent.data == null) return null

        var idpError: IdpErrorData? = null

        try {
            idpError = IdpErrorData()
            idpError.idpError = intent.data!!.getQueryParameter(PARAM_IDP_ERROR)
            idpError.idpErrorDescription = intent.data!!.getQueryParameter(PARAM_IDP_ERROR_DESCRIPTION)
        } catch (ex: Exception) {
            Log.e(TAG, "Exception parsing idp error.", ex)
        }

        return idpError
    }

    /**
     * Null when the intent has no data or the trace id parameter is absent or cannot be read.
     */
    @MainThread
    private fun getTraceId(intent: Intent): String? {
        if (intent.data == null) return null

        var traceId: String? = null

        try {
            traceId = intent.data!!.getQueryParameter(PARAM_TRACE_ID)
        } catch (ex: Exception) {
            Log.e(TAG, "Exception parsing idp error.", ex)
        }

        return traceId
    }

    /**
     * Both paths must yield a state and a device code. A board sign-in intent carries them as
     * extras, and missing extras end the call silently. Otherwise they come from the AppAuth
     * response, and a bad response is reported to the listener. Either way, the state must match
     * the saved one and a saved verifier must exist before the exchange starts.
     */
    @UiThread
    fun handleAuthorizationResponse(intent: Intent) {
        Log.d(TAG, "Handling authorization response, intent: $intent")

        val state: String?
        val deviceCode: String?

        if (intent.action == INTENT_ACTION_BOARD_SIGN_IN) {
            Log.d(TAG, "Board sign in.")
            state = intent.getStringExtraOrNull(INTENT_EXTRA_STATE)
            if (state == null) {
                Log.d(TAG, "State is null.")
                return
            }
            deviceCode = intent.getStringExtraOrNull(INTENT_EXTRA_DEVICE_CODE)
            if (deviceCode == null) {
                Log.d(TAG, "Device code is null.")
                return
            }
        } else {
            Log.d(TAG, "Not board sign in.")
            val authorizationException = AuthorizationException.fromIntent(intent)
            val authorizationResponse = AuthorizationResponse.fromIntent(intent)
            // Neither present means the intent is not an authorization result, so it is ignored
            // without telling the listener.
            if (authorizationException == null && authorizationResponse == null) {
                Log.d(TAG, "Quitting. No authorization in progress.")
                return
            }
            if (authorizationException != null) {
                Log.e(TAG, "Authorization failed", authorizationException)
                // This exact description is reported as a cancel rather than a failure and is not
                // written to the event log.
                if (authorizationException.errorDescription == "User cancelled flow") {
                    smartIdListener.onAuthorizationCanceled()
                } else {
                    eventLog.error(SignInError.SIGNAPP_OAUTH_CLIENT_AUTH_RESPONSE.toString(), mapOf("msg" to "Authorization failed"))

                    val idpError = getIdpError(intent)
                    val traceId = getTraceId(intent)
                    smartIdListener.onAuthorizationFailed(
                        SignInAuthorizationException(authorizationException, traceId, idpError)
                    )
                }
                return
            }
            if (authorizationResponse?.state == null) {
                Log.d(TAG, "Response state is null.")
                smartIdListener.onAuthorizationFailed(
                    SignInAuthorizationException("SIGNAPP_0000")
                )
                return
            }

            state = authorizationResponse.state
            // The raw JSON under the same extra that AuthorizationResponse.fromIntent reads; the
            // device code is taken from its additional_parameters object.
            val responseJson = intent.getStringExtraOrNull("net.openid.appauth.AuthorizationResponse")
            if (TextUtils.isEmpty(responseJson)) {
                smartIdListener.onAuthorizationFailed(
                    SignInAuthorizationException("SIGNAPP_0000")
                )
                Log.d(TAG, "Response json is empty.")
                return
            }
            deviceCode = parseDeviceCodeFromResponseJson(responseJson!!)
            if (TextUtils.isEmpty(deviceCode)) {
                smartIdListener.onAuthorizationFailed(
                    SignInAuthorizationException("SIGNAPP_0000")
                )
                Log.d(TAG, "Device code is empty.")
                return
            }
        }

        // A null saved state, as after an earlier response cleared it, never equals the non-null
        // incoming state, so that response is rejected.
        val storedState = persistentStorage.getString(PERSISTENT_STORAGE_STATE)
        Log.d(TAG, "stored state is: $storedState")
        Log.d(TAG, "state from intent is: $state")
        if (storedState != state) {
            smartIdListener.onAuthorizationFailed(
                SignInAuthorizationException("SIGNAPP_0000")
            )
            Log.d(TAG, "Token exchange failed. Response state did not match request state.")
            return
        }

        val codeVerifier = persistentStorage.getString(PERSISTENT_STORAGE_CODE_VERIFIER)
        if (codeVerifier == null) {
            smartIdListener.onAuthorizationFailed(
                SignInAuthorizationException("SIGNAPP_0000")
            )
            Log.d(TAG, "Token exchange failed. Missing code verifier.")
            return
        }

        // Cleared before the exchange, so the same state and verifier cannot be accepted for a
        // second response.
        persistentStorage.edit { data ->
            data.putString(PERSISTENT_STORAGE_STATE, null)
            data.putString(PERSISTENT_STORAGE_CODE_VERIFIER, null)
        }

        smartIdListener.onAuthorizing()

        // deviceCode is non-null here: the board path returned on null, and the AppAuth path
        // returned on empty.
        requestTokenWithDeviceCode(codeVerifier, deviceCode!!)
    }

    @UiThread
    private fun requestTokenWithDeviceCode(verifier: String, deviceCode: String) {
        Log.d(TAG, "Requesting token exchange")
        // Account info is stored before the TokenRequester runs, because generateClientSecret
        // signs with it and returns null without it.
        requestTokenDisposable.set(
            getBoardAccountInfo()
                .doOnSuccess { boardAccountInfo -> this.boardAccountInfo = boardAccountInfo }
                .flatMap {

                    // One generator builds both the clock-sync request and the exchange request.
                    // It always sets this device code as the authorization code, while
                    // TokenRequester supplies each request's device_code parameter.
                    val tokenRequestGenerator = TokenRequestGenerator(deviceCode,
                        verifier, createAuthorizationConfiguration())

                    TokenRequester(
                        authorizationService = authorizationService,
                        deviceCode =  deviceCode,
                        generateClientSecret =  { serverClock -> generateClientSecret(serverClock) },
                        generateTokenRequest =  { requestTokenParameterMap -> tokenRequestGenerator.generate(requestTokenParameterMap) }
                    ).requestToken()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ tokenRequestResponse: TokenRequestResponse ->
                    tokenResponse = tokenRequestResponse
                    smartIdListener.onAuthorizationSuccess()
                }) { throwable ->
                    Log.e(TAG, "Token exchange failed. User not authorized", throwable)
                    // Maps the failure to an event code: an AppAuth "Network error" gives
                    // SIGNAPP_0302, and a client-error TOO_MANY_REQUESTS gives SIGNAPP_0301.
                    // Anything else gives SIGNAPP_0300, including the plain exceptions
                    // TokenRequester raises itself.
                    val errorInfo = if (throwable is AuthorizationException &&
                        throwable.errorDescription == "Network error") {
                        Pair("SIGNAPP_0302", "Network error")
                    } else
                        if ((throwable is AuthorizationException) &&
                            (throwable.type == AuthorizationException.TokenRequestErrors.CLIENT_ERROR.type) &&
                            (throwable.error == "TOO_MANY_REQUESTS")) {
                            Pair("SIGNAPP_0301", "Requested too many times. Try again later.")
                        } else {
                            Pair("SIGNAPP_0300", "Unauthorized exchange request.")
                        }
                    eventLog.error(errorInfo.first, mapOf("msg" to errorInfo.second))
                    smartIdListener.onAuthorizationFailed(
                        SignInAuthorizationException(errorInfo.first)
                    )
                }
                 )
    }

    /**
     * Returns null when additional_parameters or its device_code is absent; malformed JSON throws
     * JSONException out of handleAuthorizationResponse.
     */
    private fun parseDeviceCodeFromResponseJson(responseJson: String): String? {
        val jsonObject = JSONObject(responseJson)
        if (jsonObject.has(ADDITIONAL_PARAMETERS)) {
            val additionalParametersJson = jsonObject.getJSONObject(ADDITIONAL_PARAMETERS)
            if (additionalParametersJson.has(DEVICE_CODE)) {
                return additionalParametersJson.getString(DEVICE_CODE)
            }
        }
        return null
    }

    @UiThread
    private fun createAuthorizationRequest(state: String, idp: Idp): Single<AuthorizationRequest> {
        // The board's account id is sent as device_id, so building the request waits on the board
        // client.
        return smartIdBoardClient.accountId
            .map { accountId ->
                AuthorizationRequest.Builder(
                    createAuthorizationConfiguration(),
                    CLIENT_ID,
                    DEVICE_CODE,
                    PARSED_REDIRECT_URI
                    )
                    .setScope(CLIENT_SCOPE)
                    .setState(state)
                    .setAdditionalParameters(createParameters(accountId, idp))
                    .build()
            }
    }

    /**
     * conflictFlag 1 adds country, 0 adds region, and any other value adds neither. For example,
     * flag 0 with GOOGLE gives device_id, region and identity_realm=google.
     */
    private fun createParameters(accountId: String, idp: Idp): Map<String, String> {
        val parameters = mutableMapOf<String, String>()
        parameters[DEVICE_ID] = accountId
        when(conflictFlag) {
            1 -> parameters[COUNTRY] = countryFromBoard
            0 -> parameters[REGION] = region
        }

        if (idp != Idp.NONE) {
            parameters[IDENTITY_REALM] = idp.value
        }

        return parameters
    }

    private fun createAuthorizationConfiguration(): AuthorizationServiceConfiguration {
        // Both endpoints are appended to the base URL less its trailing slash. A base of "X" or "X/"
        // gives "X/oauth/auth" and "X/api/oauth2/token".
        return AuthorizationServiceConfiguration(
            Uri.parse(smartIdBaseUrl.trimEnd('/') + "/oauth/auth"),
            Uri.parse(smartIdBaseUrl.trimEnd('/') + "/api/oauth2/token")
            )
    }

    @UiThread
    private fun createAuthorizationIntent(authorizationRequestUri: Uri): CustomTabsIntent {
        // Sets the configured toolbar colour, then adds Chromium extras asking for the
        // media-viewer UI without star or download buttons.
        val customTabsIntent = authorizationService.createCustomTabsIntentBuilder(authorizationRequestUri)
            .setToolbarColor(browserTabColor)
            .build()
        customTabsIntent.intent.putExtra(ChromiumCustomTabs.EXTRA_UI_TYPE, ChromiumCustomTabs.UI_TYPE_MEDIA_VIEWER)
        customTabsIntent.intent.putExtra(ChromiumCustomTabs.EXTRA_DISABLE_STAR_BUTTON, true)
        customTabsIntent.intent.putExtra(ChromiumCustomTabs.EXTRA_DISABLE_DOWNLOAD_BUTTON, true)
        return customTabsIntent
    }

    internal val boardAccountInfoSingle: Single<BoardAccountInfo> get() = getBoardAccountInfo()

    internal fun getBoardAccountInfo(): Single<BoardAccountInfo> {
        return BoardAccountInfo.getBoardAccountInfo(smartIdBoardClient)
    }

    /**
     * Signs a token JWT for the base URL's authority with the board key and CLIENT_SCOPE, timed by
     * the given clock. Returns null when no account info is loaded, which TokenRequester treats as
     * a failure.
     */
    private fun generateClientSecret(clock: ServerClock): String? {
        val jwt = SmartIdJwt(context, clock)
        val authority = Uri.parse(smartIdBaseUrl).authority
        return boardAccountInfo?.let { accountInfo ->
            jwt.createTokenJwt(
                authority,
                accountInfo.accountId,
                accountInfo.kId,
                accountInfo.privateKey,
                CLIENT_SCOPE
                )
        }
    }

    /**
     * Builds device-code grant requests to the configured token endpoint; only the additional
     * parameters differ between calls.
     */
    private class TokenRequestGenerator(private val code: String, private val verifier: String,
                                        private val configuration: AuthorizationServiceConfiguration) {

        fun generate(parameters: Map<String, String>): TokenRequest {
            return TokenRequest.Builder(configuration, CLIENT_ID)
                .setGrantType("urn:ietf:params:oauth:grant-type:device_code")
                .setRedirectUri(PARSED_REDIRECT_URI)
                .setCodeVerifier(verifier)
                .setAuthorizationCode(code)
                .setAdditionalParameters(parameters)
                .build()
        }
    }
}
