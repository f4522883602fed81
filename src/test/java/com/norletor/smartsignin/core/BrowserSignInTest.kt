package com.norletor.smartsignin.core

import android.app.Activity
import android.view.View
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.R
import com.norletor.smartsignin.fragment.SignInFragment
import com.norletor.smartsignin.fragment.SignInMainFragment
import com.norletor.userservice.EntitlementType
import com.norletor.userservice.UserEntitlement
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoopbackConnectionBuilder::class], instrumentedPackages = ["net.openid.appauth"])
class BrowserSignInTest {
    @Before
    fun setUp() {
        CoreRun.boot()
    }

    @After
    fun tearDown() = CoreRun.stop()

    /** J3: Sign in → custom tab → server redirect → token exchange with clock sync → local credential → Android user login. */
    @Test
    fun signInButtonLogsTheAndroidUserIn() {
        val account = IdentityServer.addAccount("ada@example.com", "Ada", "Lovelace",
            IdentityServer.Feature("direct_b2c_premium", "Subscription", Date(System.currentTimeMillis() + 86_400_000)))
        IdentityServer.signInBrowser(account)
        val userManager = CoreRun.userManager()
        val events = CoreRun.listen(userManager)
        val fragment = CoreRun.host(SignInFragment().also { it.userManager = userManager })
        userManager.createClient()

        fragment.requireView().findViewById<View>(R.id.button_sign_in).performClick()
        val request = CoreRun.awaitBrowserRequest(fragment)
        val auth = CoreRun.authUri(request)
        assertEquals("/oauth/auth", auth.path)
        assertEquals("device_code", auth.getQueryParameter("response_type"))
        assertEquals("com.norletor.smartsignin://oauth2redirect", auth.getQueryParameter("redirect_uri"))

        val (code, data) = CoreRun.browse(request)
        assertEquals(Activity.RESULT_OK, code)
        fragment.onActivityResult(1, code, data)
        CoreRun.await { events.any { it == "changed" || it.startsWith("error") } }

        assertEquals(listOf("changing", "changed"), events)
        val options = SMARTPersonalizationService.create(CoreRun.app).userOptions!!
        assertEquals(account, CoreRun.get("/api/account", options.getString("accessToken")!!).getString("id"))
        assertEquals(auth.getQueryParameter("device_id"), options.getString("boardAccountId"))
        assertTrue(SMARTPersonalizationService.create(CoreRun.app).userExists(account))
        options.classLoader = UserEntitlement::class.java.classLoader
        assertEquals(EntitlementType.SUBSCRIPTION_B2C_PREMIUM, options.getParcelable<UserEntitlement>("userEntitlement")!!.entitlementType)
    }

    private fun startSignIn(): Pair<SignInFragment, MutableList<String>> {
        val userManager = CoreRun.userManager()
        val events = CoreRun.listen(userManager)
        val fragment = CoreRun.host(SignInFragment().also { it.userManager = userManager })
        userManager.createClient()
        fragment.requireView().findViewById<View>(R.id.button_sign_in).performClick()
        return fragment to events
    }

    private fun finish(fragment: SignInFragment, events: List<String>, userCancels: Boolean = false) {
        val (code, data) = CoreRun.browse(CoreRun.awaitBrowserRequest(fragment), userCancels)
        fragment.onActivityResult(1, code, data)
        CoreRun.await { events.any { it == "changed" || it == "cancelled" || it.startsWith("error") } }
    }

    /** J4: another app hands the state and device code over with BOARD_SIGN_IN; MainActivity gives it to createClient. */
    @Test
    fun boardSignInIntentReachesTheExchange() {
        val account = IdentityServer.addAccount("bob@example.com", "Bob", "Byte")
        IdentityServer.signInBrowser(account)
        val (fragment, events) = startSignIn()
        val auth = CoreRun.authUri(CoreRun.awaitBrowserRequest(fragment))
        val connection = java.net.URL(auth.toString()).openConnection() as java.net.HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = android.net.Uri.parse(connection.getHeaderField("Location"))

        fragment.userManager!!.createClient(android.content.Intent("com.norletor.smartsignin.intent.action.BOARD_SIGN_IN")
            .putExtra("com.norletor.smartsignin.intent.extra.STATE", redirect.getQueryParameter("state"))
            .putExtra("com.norletor.smartsignin.intent.extra.DEVICE_CODE", redirect.getQueryParameter("device_code")))
        CoreRun.await { events.any { it == "changed" || it.startsWith("error") } }

        assertEquals(listOf("changing", "changed"), events)
        assertTrue(SMARTPersonalizationService.create(CoreRun.app).userExists(account))
    }

    /** The user refuses in the browser: AppAuth's error goes through the id error map to the error service. */
    @Test
    fun refusedGrantIsReportedThroughTheErrorMap() {
        IdentityServer.signInBrowser(null)
        val (fragment, events) = startSignIn()
        finish(fragment, events)
        val shown = mutableListOf<String?>()
        CoreRun.await {
            org.robolectric.Shadows.shadowOf(CoreRun.app).nextStartedService
                ?.takeIf { it.component?.packageName == "com.norletor.smartnotificationui" }
                ?.let { shown.add(it.getStringExtra("error_code")) }
            shown.isNotEmpty()
        }
        assertEquals(listOf("SIGNAPP_0017"), shown)
        assertEquals(0, SMARTUserHandle.getUserHandle())
    }

    /** A cancel in the browser reaches the listeners (J29). */
    @Test
    fun cancelInTheBrowserIsReported() {
        val (fragment, events) = startSignIn()
        finish(fragment, events, userCancels = true)
        assertEquals(listOf("cancelled"), events)
    }

    /** The server's clock is an hour ahead: the first request is refused with its time, the second is signed on it. */
    @Test
    fun clockSyncRetrySignsOnTheServerClock() {
        IdentityServer.clockOffsetMs = 3_600_000
        IdentityServer.signInBrowser(IdentityServer.addAccount("cy@example.com", "Cy", "Clock"))
        val (fragment, events) = startSignIn()
        finish(fragment, events)
        assertEquals(listOf("changing", "changed"), events)
    }

    /** A 403 TOO_MANY_REQUESTS from the token endpoint is SIGNAPP_0301, not the clock-sync answer. */
    @Test
    fun tooManyRequestsIsReported() {
        IdentityServer.boardTokenRequestsPerMinute = 1
        IdentityServer.signInBrowser(IdentityServer.addAccount("dee@example.com", "Dee", "Busy"))
        val (fragment, events) = startSignIn()
        finish(fragment, events)
        assertEquals(listOf("changing", "error SIGNAPP_0301"), events)
    }

    /** Google and Microsoft buttons ask the server for their identity realm. */
    @Test
    fun googleAndMicrosoftNameTheirRealm() {
        val userManager = CoreRun.userManager()
        val fragment = CoreRun.host(SignInMainFragment().also { it.userManager = userManager })
        userManager.createClient()
        for ((button, realm) in listOf(R.id.google_signin to "google", R.id.microsoft_signin to "microsoft")) {
            fragment.requireView().findViewById<View>(button).performClick()
            assertEquals(realm, CoreRun.authUri(CoreRun.awaitBrowserRequest(fragment)).getQueryParameter("identity_realm"))
        }
    }
}
