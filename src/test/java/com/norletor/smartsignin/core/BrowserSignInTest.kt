package com.norletor.smartsignin.core

import android.app.Activity
import android.view.View
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.R
import com.norletor.smartsignin.fragment.SignInFragment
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
}
