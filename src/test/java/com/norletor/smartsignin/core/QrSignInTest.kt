/*
 * Drives the QR sign-in page end to end against the loopback identity server. Each test turns on
 * the beta feature in Settings.Global before launching, then waits until the page shows a user
 * code. It then changes the server: approving the code, moving its clock, or making the token
 * endpoint fail. Results are read from the user manager's event list, the stored login options and
 * the page's error section. The server is stopped after every test.
 */
package com.norletor.smartsignin.core

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.error.SignInErrorMessageMap
import com.norletor.smartsignin.fragment.SignInMainFragment
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** SignInMainFragment shows the QR page of a device code and polls until the phone approves it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class QrSignInTest {
    @After
    fun tearDown() = CoreRun.stop()

    /** The launcher starts the app signed out with the qr_signin beta feature on. */
    private fun showQrPage(): Pair<SignInMainFragment, MutableList<String>> {
        Settings.Global.putString(null, "smart_beta_features", "qr_signin")
        val fragment = AppHost.launch().get().supportFragmentManager.findFragmentById(R.id.fragment_container) as SignInMainFragment
        val events = CoreRun.listen((AppHost.app as SmartSignInApp).userManager)
        // The page is ready only once text_code holds a code, that is, once the device-code
        // request has been answered; changing the server before this would race that first
        // request.
        CoreRun.await { fragment.requireView().findViewById<TextView>(R.id.text_code).text.isNotEmpty() }
        return fragment to events
    }

    @Test
    fun approvedCodeSignsIn() {
        val account = IdentityServer.addAccount("eve@example.com", "Eve", "Phone")
        val (fragment, events) = showQrPage()
        val view = fragment.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.qr_section).visibility)
        assertEquals(IdentityServer.start() + "/device", view.findViewById<TextView>(R.id.text_url).text.toString())

        IdentityServer.approveDeviceCode(view.findViewById<TextView>(R.id.text_code).text.toString(), account)
        // Waiting for either outcome ends the wait as soon as an error arrives instead of running
        // into the timeout, and the assert below then shows the error text.
        CoreRun.await { events.any { it == "changed" || it.startsWith("error") } }

        assertEquals(listOf("changed"), events)
        val options = SMARTPersonalizationService.create(CoreRun.app).userOptions!!
        // The stored access token must authenticate on the server as the approved account.
        assertEquals(account, CoreRun.get("/api/account", options.getString("accessToken")!!).getString("id"))
        val expires = options.getLong("expires")
        // 3 000 000 ms is 50 minutes, so the stored expiry must lie at least that far ahead, which
        // means it was computed from the token lifetime and not left near the current time.
        assertEquals(true, expires > System.currentTimeMillis() + 3_000_000)
    }

    @Test
    fun expiredCodeShowsItsError() {
        val (fragment, _) = showQrPage()
        // Moves the server clock 601 000 ms (601 s) ahead, so the next poll gets an expiry error,
        // and the page must show the text mapped from SIGNAPP_0011.
        IdentityServer.clockOffsetMs = 601_000
        val view = fragment.requireView()
        CoreRun.await { view.findViewById<View>(R.id.qr_error_section).visibility == View.VISIBLE }
        assertEquals(CoreRun.app.getString(SignInErrorMessageMap.getErrorString(SignInAppError.SIGNAPP_0011)),
            view.findViewById<TextView>(R.id.text_qr_error).text.toString())
    }

    /** A poll answered 428 with a proxy's HTML page instead of JSON shows an error. */
    @Test
    fun nonJsonPollErrorShowsAnError() {
        val (fragment, _) = showQrPage()
        // The token endpoint now answers 428 with an HTML body that cannot be parsed as JSON; the
        // test passes only if the error section becomes visible rather than the poll failing
        // silently.
        IdentityServer.tokenFailure = 428 to "<html>Bad gateway</html>"
        val view = fragment.requireView()
        CoreRun.await { view.findViewById<View>(R.id.qr_error_section).visibility == View.VISIBLE }
    }
}
