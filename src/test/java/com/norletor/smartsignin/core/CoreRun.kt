package com.norletor.smartsignin.core

import android.accounts.Account
import android.accounts.AccountManager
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
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norletor.chrome.services.ChromeControlService
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTServices
import com.norletor.smartid.client.SmartIdBoardClientService
import com.norletor.smartsignin.analytics.Analytics
import com.norletor.smartsignin.analytics.NullTracker
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.managers.IUserManagerListener
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.service.UserService
import idserver.IdentityServer
import net.openid.appauth.AuthorizationManagementActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The host around the core under Robolectric: the board's services, the identity server, Chromium, the user service binding. */
object CoreRun {
    lateinit var app: Application
    lateinit var userService: UserService

    fun boot(): Application {
        app = RuntimeEnvironment.getApplication()
        SMARTServices.install(app)
        wifi(true)
        installBrowser()
        IdentityServer.start()
        bind(ComponentName("com.norletor.commandservice", "com.norletor.smartid.client.SmartIdBoardClientService"),
            Robolectric.setupService(SmartIdBoardClientService::class.java).onBind(null))
        bind(ComponentName("org.chromium.chrome", "com.norletor.chrome.services.ChromeControlService"),
            Robolectric.setupService(ChromeControlService::class.java).onBind(null))
        startUserService()
        return app
    }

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
        pm.addActivityIfNotPresent(tab)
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
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        shadowOf(connectivity).setActiveNetworkInfo(info)
    }

    /** The user service of the user now in front, bound as bindService would. */
    fun startUserService(): UserService {
        userService = Robolectric.setupService(UserService::class.java)
        bind(ComponentName(app, UserService::class.java), userService.onBind(null))
        return userService
    }

    private fun bind(name: ComponentName, binder: android.os.IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(name), name, binder)

    fun stop() {
        IdentityServer.stop()
    }

    /** As SmartSignInApp builds it when usage sharing is off. */
    fun userManager(): UserManager = UserManager(app, Analytics(NullTracker, UUID.randomUUID()))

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

    private val listeners = mutableListOf<IUserManagerListener>()

    fun <F : Fragment> host(fragment: F): F {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** Runs the main looper until the condition holds, letting the io threads work. */
    fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The authorization request the fragment's activity started for result (code 1). */
    fun awaitBrowserRequest(fragment: Fragment): Intent {
        var request: Intent? = null
        await { request = shadowOf(fragment.requireActivity()).nextStartedActivityForResult?.intent; request != null }
        return request!!
    }

    /** The custom tab's address inside AppAuth's request. */
    fun authUri(request: Intent): Uri = (request.getParcelableExtra<Intent>("authIntent"))!!.data!!

    /** What AppAuth's activity and the browser do: open the address, follow the server to the redirect, hand back the result. */
    fun browse(request: Intent, userCancels: Boolean = false): Pair<Int, Intent?> {
        val controller = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request).setup()
        if (!userCancels) {
            val connection = URL(authUri(request).toString()).openConnection() as HttpURLConnection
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
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The board's account authenticator: the signed-in user's account gets the token of the login. */
    fun authenticator(options: Bundle) {
        val accounts = AccountManager.get(app)
        val account = Account("smart_user_name_" + Uri.parse(IdentityServer.start()).authority, "com.norletor.smartidlib_user_account")
        accounts.addAccountExplicitly(account, null, null)
        accounts.setAuthToken(account, account.type, options.getString("accessToken"))
        accounts.setUserData(account, "android.accounts.expiry", options.getLong("expires").toString())
    }

    /** Start state of a signed-in user: the phone approved a code, the OS logged the Android user in, the authenticator holds the token. */
    fun signedIn(account: String): Bundle {
        val base = IdentityServer.start()
        val code = post("$base/oauth/device_authorization", "client_id=phone&scope=profile.board")
        IdentityServer.approveDeviceCode(code.getString("user_code"), account)
        val tokens = post("$base/api/oauth2/token",
            "grant_type=urn:ietf:params:oauth:grant-type:device_code&client_id=phone&device_code=" + code.getString("device_code"))
        val personalization = SMARTPersonalizationService.create(app)
        personalization.createUser(account, "pw")
        val options = Bundle().apply {
            putString("accessToken", tokens.getString("access_token"))
            putString("refreshToken", tokens.getString("refresh_token"))
            putLong("expires", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000)
        }
        personalization.login(account, "pw", options)
        authenticator(options)
        return options
    }

    private fun post(url: String, form: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** HTTP status of GET /api/account with the token. */
    fun accountStatus(token: String): Int {
        val connection = URL(IdentityServer.start() + "/api/account").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection.responseCode
    }
}
