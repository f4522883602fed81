/*
 * Collects the helpers the core tests share on top of Robolectric and a loopback identity server.
 * `app` must be assigned before any helper that touches the package manager, connectivity or
 * accounts runs. A signed-in start goes through `logIn`, which runs the device-code grant over
 * HTTP and logs the OS user in, then `authenticator`, which puts the resulting token into the
 * account manager. `browse` replays AppAuth's browser round trip against the same server. `await`
 * is the one wait used everywhere: it pumps the main looper and sleeps so that posted callbacks
 * and background threads both advance. `stop` ends the server and belongs in each test's teardown.
 */
package com.norletor.smartsignin.core

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.managers.IUserManagerListener
import com.norletor.smartsignin.managers.UserManager
import idserver.IdentityServer
import net.openid.appauth.AuthorizationManagementActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.HttpURLConnection
import java.net.URL

/** What the core tests and AppHost share: Chromium, the browser's part, the identity server's account calls, a signed-in start state. */
object CoreRun {
    /**
     * As a lateinit it throws UninitializedPropertyAccessException if any helper reads it before
     * it is assigned.
     */
    lateinit var app: Application

    /** Chromium, as the board's browser that AppAuth looks for. */
    fun installBrowser() {
        val pm = shadowOf(app.packageManager)
        val tab = ComponentName("org.chromium.chrome", "org.chromium.chrome.browser.ChromeTabbedActivity")
        pm.installPackage(PackageInfo().apply {
            packageName = tab.packageName
            applicationInfo = ApplicationInfo().apply { packageName = tab.packageName }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
        })
        // Adding the activity only if absent lets the browser be installed more than once without
        // duplicating it.
        pm.addActivityIfNotPresent(tab)
        // Both categories and both schemes are added, so an ACTION_VIEW intent for an http or
        // https address resolves to this activity.
        pm.addIntentFilterForActivity(tab, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** The board's Wi-Fi link up or down. */
    fun wifi(connected: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        val info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected)
        // The per-type entry and the active network get the same info, so code asking for Wi-Fi by
        // type and code asking for the active network see one state.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        shadowOf(connectivity).setActiveNetworkInfo(info)
    }

    fun stop() {
        IdentityServer.stop()
    }

    /**
     * Records each callback as a string in call order ("changed", "changing", "cancelled", or
     * "error " plus the message), so a test can compare the whole sequence with one list; poll it
     * through await.
     */
    fun listen(userManager: UserManager): MutableList<String> {
        val events = mutableListOf<String>()
        val listener = object : IUserManagerListener {
            override fun onUserChanged() { events.add("changed") }
            override fun onUserChanging() { events.add("changing") }
            override fun onUserChangingCancelled() { events.add("cancelled") }
            override fun onError(error: SignInAuthorizationException) { events.add("error ${error.message}") }
        }
        userManager.addListener(listener)
        listeners.add(listener) // the user manager holds its listeners weakly
        return events
    }

    /**
     * Strong references to every listener made by listen; nothing ever removes them, so they stay
     * referenced for the object's life.
     */
    private val listeners = mutableListOf<IUserManagerListener>()

    /** Runs the main looper until the condition holds, letting the io threads work. */
    fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // The condition is checked first, so one that already holds returns without idling; each
        // pass then advances the main looper's clock by 20 ms and sleeps 20 ms of real time, and
        // with the default 30 000 ms the loop fails with IllegalStateException "timed out" after
        // about 30 s of wall-clock time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The authorization request the activity started for result (code 1). */
    fun awaitBrowserRequest(activity: Activity): Intent {
        var request: Intent? = null
        // Reading nextStartedActivityForResult consumes the recorded start, so the value from the
        // successful pass is kept in `request` rather than read again.
        await { request = shadowOf(activity).nextStartedActivityForResult?.intent; request != null }
        return request!!
    }

    /** The custom tab's address inside AppAuth's request. */
    fun authUri(request: Intent): Uri = (request.getParcelableExtra<Intent>("authIntent"))!!.data!!

    /** What AppAuth's activity and the browser do: open the address, follow the server to the redirect, hand back the result. */
    fun browse(request: Intent, userCancels: Boolean = false): Pair<Int, Intent?> {
        // setup() creates, starts and resumes AppAuth's management activity with the request.
        // Without cancellation, the authorization address is fetched and its Location header, the
        // redirect carrying the result, is delivered as a new intent between pause and resume, as
        // a returning browser would. With userCancels the activity is only paused and resumed, so
        // it resumes with no response at all. Result code and intent are then read from the
        // activity's shadow.
        val controller = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request).setup()
        if (!userCancels) {
            val connection = URL(authUri(request).toString()).openConnection() as HttpURLConnection
            // The Location header itself is the answer wanted, so the redirect must not be
            // followed.
            connection.instanceFollowRedirects = false
            val location = connection.getHeaderField("Location")
            controller.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, Uri.parse(location)))
        } else {
            controller.pause()
        }
        controller.resume()
        val shadow = shadowOf(controller.get())
        return shadow.resultCode to shadow.resultIntent
    }

    /** GET on the identity server with a user's bearer token. */
    fun get(path: String, token: String): JSONObject {
        val connection = URL(IdentityServer.start() + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        // A non-2xx response makes inputStream throw IOException, so this only returns for
        // successful calls.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The board's account authenticator: the signed-in user's account gets the token of the login. */
    fun authenticator(options: Bundle, accounts: AccountManager = AccountManager.get(app)) {
        // The account name is a fixed prefix plus the server's host:port authority. The token is
        // stored with the account type as its token type, and the expiry as a decimal string of
        // epoch milliseconds under the user-data key that ShadowAuthenticatorAccountManager reads
        // back.
        val account = Account("smart_user_name_" + Uri.parse(IdentityServer.start()).authority, "com.norletor.smartidlib_user_account")
        accounts.addAccountExplicitly(account, null, null)
        accounts.setAuthToken(account, account.type, options.getString("accessToken"))
        accounts.setUserData(account, "android.accounts.expiry", options.getLong("expires").toString())
    }

    /** Start state of a signed-in user: the phone approved a code, the OS logged the Android user in, the authenticator holds the token. */
    fun signedIn(account: String): Bundle = logIn(app, account).also { authenticator(it) }

    /** The phone approved a code for [account] and the OS, through [context], logged its Android user in with the tokens. */
    fun logIn(context: Context, account: String): Bundle {
        // Follows the device authorization grant as client "phone": request a code, approve its
        // user code directly on the server, then exchange the device code for tokens. Because
        // approval happens before the single token request, no polling is needed.
        val base = IdentityServer.start()
        val code = post("$base/oauth/device_authorization", "client_id=phone&scope=profile.board")
        IdentityServer.approveDeviceCode(code.getString("user_code"), account)
        val tokens = post("$base/api/oauth2/token",
            "grant_type=urn:ietf:params:oauth:grant-type:device_code&client_id=phone&device_code=" + code.getString("device_code"))
        // The OS side creates the user with a fixed password and logs it in with the tokens as its
        // options.
        val personalization = SMARTPersonalizationService.create(context)
        personalization.createUser(account, "pw")
        val options = Bundle().apply {
            putString("accessToken", tokens.getString("access_token"))
            putString("refreshToken", tokens.getString("refresh_token"))
            // Expiry is absolute: with expires_in 3600 the stored value is now plus 3 600 000 ms.
            putLong("expires", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000)
        }
        personalization.login(account, "pw", options)
        return options
    }

    /**
     * The form is sent exactly as given with no escaping, so callers must pass values that are
     * already URL-safe; like get, a non-2xx reply throws instead of returning.
     */
    private fun post(url: String, form: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** HTTP status of GET /api/account with the token. */
    fun accountStatus(token: String): Int {
        // Unlike get, only the status code is read, so a 401 is returned rather than thrown.
        val connection = URL(IdentityServer.start() + "/api/account").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection.responseCode
    }

    /** [binder] as another process sees it: no local interface, so Stub.asInterface makes a new Proxy for each call. */
    fun remote(binder: IBinder): IBinder = object : Binder() {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = binder.transact(code, data, reply, flags)
    }
}
