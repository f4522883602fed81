/*
 * Runs browser sign-in end to end against the in-process IdentityServer fake. A button click on
 * the signed-out page starts a browser request, CoreRun.browse plays the browser's part, and the
 * result goes back to MainActivity, which exchanges it for tokens and logs the Android user in.
 * events records the user manager's notifications ("changing", "changed", "cancelled", "error
 * <code>"), and most tests end by comparing that list. ShadowLoopbackConnectionBuilder and the
 * instrumented net.openid.appauth package let AppAuth's requests reach the fake. Each test sets
 * the server's behaviour before it starts.
 */
package com.norletor.smartsignin.core

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.userservice.EntitlementType
import com.norletor.userservice.UserEntitlement
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN,
    shadows = [ShadowLoopbackConnectionBuilder::class, ShadowAuthenticatorAccountManager::class], instrumentedPackages = ["net.openid.appauth"])
class BrowserSignInTest {
    /**
     * Set by startSignIn; finish and newIntent use it, so startSignIn must run first.
     */
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Filled by startSignIn's listener; the listener is attached before the click so that
     * "changing" is not missed.
     */
    private lateinit var events: MutableList<String>

    @After
    fun tearDown() = CoreRun.stop()

    /** Sign in → custom tab → server redirect → token exchange with clock sync → local credential → Android user login. */
    @Test
    fun signInButtonLogsTheAndroidUserIn() {
        // The feature expires 86_400_000 ms (24 hours) from now, so the entitlement is still
        // current at sign-in.
        val account = IdentityServer.addAccount("ada@example.com", "Ada", "Lovelace",
            IdentityServer.Feature("direct_b2c_premium", "Subscription", Date(System.currentTimeMillis() + 86_400_000)))
        // Names the account the browser signs in as; null, as in the refusal test, makes the grant
        // refused.
        IdentityServer.signInBrowser(account)
        val request = startSignIn()
        // The auth URI is read from the browser request, and its path, response type and redirect
        // are checked.
        val auth = CoreRun.authUri(request)
        assertEquals("/oauth/auth", auth.path)
        assertEquals("device_code", auth.getQueryParameter("response_type"))
        assertEquals("com.norletor.smartsignin://oauth2redirect", auth.getQueryParameter("redirect_uri"))

        finish(request)
        assertEquals(listOf("changing", "changed"), events)
        val options = SMARTPersonalizationService.create(CoreRun.app).userOptions!!
        // expires is compared with currentTimeMillis, so it is a millisecond timestamp, and it
        // must lie in the future.
        assertTrue(options.getLong("expires") > System.currentTimeMillis())
        // The stored access token must work against the fake's account endpoint and return this
        // account's id.
        assertEquals(account, CoreRun.get("/api/account", options.getString("accessToken")!!).getString("id"))
        // boardAccountId must equal the device_id that the auth request carried.
        assertEquals(auth.getQueryParameter("device_id"), options.getString("boardAccountId"))
        assertTrue(SMARTPersonalizationService.create(CoreRun.app).userExists(account))
        // getParcelable can rebuild a UserEntitlement only after the class loader is set.
        options.classLoader = UserEntitlement::class.java.classLoader
        assertEquals(EntitlementType.SUBSCRIPTION_B2C_PREMIUM, options.getParcelable<UserEntitlement>("userEntitlement")!!.entitlementType)
    }

    /** The launcher starts the app signed out; the person clicks the page's button (Sign in unless named). */
    private fun startSignIn(qr: Boolean = false, button: Int = R.id.button_sign_in): Intent {
        // The flag must be written before launch, because it decides which page, and so which
        // buttons, appear.
        if (qr) Settings.Global.putString(null, "smart_beta_features", "qr_signin")
        app = AppHost.launch()
        events = CoreRun.listen((AppHost.app as SmartSignInApp).userManager)
        app.get().findViewById<View>(button).performClick()
        // Returns the intent that the click started for the browser.
        return CoreRun.awaitBrowserRequest(app.get())
    }

    /** The browser's part, its result handed back to MainActivity. */
    private fun finish(request: Intent, userCancels: Boolean = false) {
        val (code, data) = CoreRun.browse(request, userCancels)
        // receiveResult delivers the browser's result code and data to MainActivity as the result
        // for this request.
        shadowOf(app.get()).receiveResult(request, code, data)
        // Waits for any ending event: success, cancel or error.
        CoreRun.await { events.any { it == "changed" || it == "cancelled" || it.startsWith("error") } }
    }

    /** Another app hands the state and device code over with BOARD_SIGN_IN; MainActivity gives it to createClient. */
    @Test
    fun boardSignInIntentReachesTheExchange() {
        val account = IdentityServer.addAccount("bob@example.com", "Bob", "Byte")
        IdentityServer.signInBrowser(account)
        val auth = CoreRun.authUri(startSignIn())
        // Follows the auth URL by hand with redirects turned off, so the Location header holds the
        // state and device code the server sends back.
        val connection = java.net.URL(auth.toString()).openConnection() as java.net.HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = android.net.Uri.parse(connection.getHeaderField("Location"))

        app.newIntent(Intent("com.norletor.smartsignin.intent.action.BOARD_SIGN_IN")
            .putExtra("com.norletor.smartsignin.intent.extra.STATE", redirect.getQueryParameter("state"))
            .putExtra("com.norletor.smartsignin.intent.extra.DEVICE_CODE", redirect.getQueryParameter("device_code")))
        // Only success or an error ends the wait here, because there is no browser step that could
        // be cancelled.
        CoreRun.await { events.any { it == "changed" || it.startsWith("error") } }

        assertEquals(listOf("changing", "changed"), events)
        assertTrue(SMARTPersonalizationService.create(CoreRun.app).userExists(account))
    }

    /** The user refuses in the browser: AppAuth's error goes through the id error map to the error service. */
    @Test
    fun refusedGrantIsReportedThroughTheErrorMap() {
        IdentityServer.signInBrowser(null)
        finish(startSignIn())
        val shown = mutableListOf<String?>()
        // nextStartedService takes one started service per call; only those aimed at
        // smartnotificationui are kept, and the loop polls until one arrives.
        CoreRun.await {
            shadowOf(CoreRun.app).nextStartedService
                ?.takeIf { it.component?.packageName == "com.norletor.smartnotificationui" }
                ?.let { shown.add(it.getStringExtra("error_code")) }
            shown.isNotEmpty()
        }
        assertEquals(listOf("SIGNAPP_0017"), shown)
        // Handle 0 is still current, so no user was logged in.
        assertEquals(0, SMARTUserHandle.getUserHandle())
    }

    /** A cancel in the browser reaches the listeners. */
    @Test
    fun cancelInTheBrowserIsReported() {
        finish(startSignIn(), userCancels = true)
        assertEquals(listOf("cancelled"), events)
    }

    /** The server's clock is an hour ahead: the first request is refused with its time, the second is signed on it. */
    @Test
    fun clockSyncRetrySignsOnTheServerClock() {
        // An offset of 3_600_000 ms; a final "changed" shows that the retry, signed on the
        // server's time, succeeded.
        IdentityServer.clockOffsetMs = 3_600_000
        IdentityServer.signInBrowser(IdentityServer.addAccount("cy@example.com", "Cy", "Clock"))
        finish(startSignIn())
        assertEquals(listOf("changing", "changed"), events)
    }

    /** A 403 TOO_MANY_REQUESTS from the token endpoint is SIGNAPP_0301, not the clock-sync answer. */
    @Test
    fun tooManyRequestsIsReported() {
        // One board token request per minute; the error then replaces "changed" in the events.
        IdentityServer.boardTokenRequestsPerMinute = 1
        IdentityServer.signInBrowser(IdentityServer.addAccount("dee@example.com", "Dee", "Busy"))
        finish(startSignIn())
        assertEquals(listOf("changing", "error SIGNAPP_0301"), events)
    }

    /** A token endpoint failing with an empty body (a 502 from a front-end server) is SIGNAPP_0300. */
    @Test
    fun emptyTokenErrorIsReported() {
        // The token endpoint answers with this status and this body.
        IdentityServer.tokenFailure = 502 to ""
        IdentityServer.signInBrowser(IdentityServer.addAccount("eli@example.com", "Eli", "Empty"))
        finish(startSignIn())
        assertEquals(listOf("changing", "error SIGNAPP_0300"), events)
    }

    /** Google and Microsoft buttons ask the server for their identity realm. */
    @Test
    fun googleAndMicrosoftNameTheirRealm() {
        // Passing qr = true selects the QR page, which holds the Google and Microsoft buttons.
        assertEquals("google", CoreRun.authUri(startSignIn(qr = true, button = R.id.google_signin)).getQueryParameter("identity_realm"))
        // A second click on the same activity starts a new browser request, which is awaited in
        // the same way.
        app.get().findViewById<View>(R.id.microsoft_signin).performClick()
        assertEquals("microsoft", CoreRun.authUri(CoreRun.awaitBrowserRequest(app.get())).getQueryParameter("identity_realm"))
    }
}
