/*
 * Runs NFC card sign-in end to end on the signed-out board, once through Android NFC and once
 * through the board's own reader, and also checks the tap errors the default user sees. Each test
 * boots through NfcRun itself, because the reader choice is a boot argument; tearDown stops the
 * run. signInWithCard enrols a card for a signed-in account and returns the board to the owner. It
 * then taps, enters the PIN and taps again, and checks the resulting account against the identity
 * server. Reading the card's blocks, the wrong PIN and the 30 s timeout happen only on the Android
 * NFC path.
 */
package com.norletor.smartsignin.nfc.run

import android.os.Looper
import android.widget.TextView
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags
import com.norletor.commonframework.nfc.api.NfcUserId
import com.norletor.nfc.nfcV.ShadowNfcV
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import com.norletor.smartsignin.nfc.windows.pin.PinView
import com.norletor.smartsignin.nfc.windows.scan.ScanAreaView
import idserver.IdentityServer
import nfctag.StandInTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class, ShadowNfcV::class])
class NfcSignInTest {
    @After
    fun tearDown() = NfcRun.stop()

    /** A tag enrolled by its user signs them in on the signed-out board with its PIN, in two taps. */
    @Test
    fun cardAndPinSignTheDefaultUserIn() {
        NfcRun.boot()
        signInWithCard(androidNfc = true)
    }

    /** The same card sign-in on the board's own reader (PlatformNfcManager over SMARTNfcRfidManager). */
    @Test
    fun boardReaderCardSignsIn() {
        NfcRun.boot(androidNfc = false)
        signInWithCard(androidNfc = false)
    }

    /** On Android NFC the tag stand-in also shows the counter rewritten and takes a wrong PIN first. */
    private fun signInWithCard(androidNfc: Boolean) {
        val account = NfcRun.signIn("ada@example.com")
        NfcRun.enrol("1234")
        // Only the Android NFC tap goes through the StandInTag's blocks, so the counter is read
        // only there.
        val counter = if (androidNfc) NfcRun.onTag().counter else null
        NfcRun.backToOwner()
        assertTrue(SMARTUserHandle.isDefaultUser())
        // The server's clock runs an hour ahead: the token request syncs to it and retries with a fresh JWT time.
        IdentityServer.clockOffsetMs = 3_600_000

        // The first tap of an enrolled card asks for its PIN.
        NfcRun.tap { NfcRun.shown<PinView>() != null }
        val pinView = NfcRun.shown<PinView>()!!
        if (androidNfc) {
            // wrongPin picks a PIN that cannot decrypt the card's key, so the label must switch to
            // the incorrect PIN text.
            NfcRun.enterPin(pinView, NfcRun.wrongPin())
            assertEquals(NfcRun.text(R.string.incorrect_pin), pinView.findViewById<TextView>(R.id.tvLabel).text.toString())
        }
        NfcRun.enterPin(pinView, "1234")
        // The right PIN leads to the prompt for the second tap.
        CoreRun.await { NfcRun.prompt() == NfcRun.text(R.string.tap_id_card_again) }
        if (androidNfc) {
            // No second tap within the counter update's 30 s: the sign-in fails, and a new tap starts over.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            // The timeout closes the scan area and posts SIGNAPP_0620; a fresh tap then starts the
            // PIN step over.
            CoreRun.await { NfcRun.shown<ScanAreaView>() == null && NfcRun.notice() == "SIGNAPP_0620" }
            NfcRun.tap { NfcRun.shown<PinView>() != null }
            NfcRun.enterPin(NfcRun.shown<PinView>()!!, "1234")
            CoreRun.await { NfcRun.prompt() == NfcRun.text(R.string.tap_id_card_again) }
        }
        // A second tap within the window signs the user in and takes the board off the default
        // user.
        NfcRun.tap { !SMARTUserHandle.isDefaultUser() }

        val options = SMARTPersonalizationService.create(CoreRun.app).userOptions!!
        // The new user's access token must belong to the enrolled account, which /api/account on
        // the identity server confirms.
        assertEquals(account, CoreRun.get("/api/account", options.getString("accessToken")!!).getString("id"))
        assertEquals(null, NfcRun.shown<ScanAreaView>())
        // A completed sign-in leaves a different counter on the card than the one enrolment wrote.
        if (androidNfc) assertNotEquals(counter, NfcRun.onTag().counter)
    }

    /** The default user's tap errors: a blank tag, an invalid one, and a valid one with no network. */
    @Test
    fun blankInvalidAndOfflineTapsShowTheirErrors() {
        NfcRun.boot()
        // A tag whose block 0 holds bytes other than the tool record is reported as SIGNAPP_0615.
        NfcRun.tap(NfcRun.written(1, null)) { NfcRun.notice() == "SIGNAPP_0615" }
        // A tag that was never written is reported by warning text, not a code, because notices
        // keeps the message when no error_code is sent.
        NfcRun.tap(StandInTag(byteArrayOf(2, 2, 3, 4, 5, 6, 7, 0xE0.toByte()))) {
            NfcRun.notice() == NfcRun.text(R.string.error_id_card_prompt_to_begin)
        }
        val info = NfcTagInfo.create(NfcTagInfoFlags.create(0, 0), 1, UUID.randomUUID(), NfcUserId.create("u"), UUID.randomUUID(), ByteArray(16))
        // With Wi-Fi off, a valid card fails with SIGNAPP_0613, and no PIN view appears.
        CoreRun.wifi(false)
        NfcRun.tap(NfcRun.written(3, info)) { NfcRun.notice() == "SIGNAPP_0613" }
        assertEquals(null, NfcRun.shown<PinView>())
    }
}
