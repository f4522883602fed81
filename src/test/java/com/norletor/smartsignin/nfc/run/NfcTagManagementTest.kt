/*
 * Covers what a signed-in user does with their card: browser sign-in from the setup screen,
 * enrolment, the profile screen, PIN reset with re-enrolment, removal, and upgrading a one-tap
 * card. Key state is read from the identity server through NfcRun.serverKeys and card state
 * through NfcRun.onTag, so each step is checked both on the card and on the server. The config
 * instruments the AppAuth package and adds ShadowLoopbackConnectionBuilder for the browser sign-in
 * in the first test. profile() opens PROFILE through UiService and waits for the setup/reset
 * button that the tests read or click.
 */
package com.norletor.smartsignin.nfc.run

import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.nfc.nfcV.ShadowNfcV
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import com.norletor.smartsignin.core.ShadowLoopbackConnectionBuilder
import com.norletor.smartsignin.lockscreen.LockScreenControl
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.services.encryption.PBKDF2
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import com.norletor.smartsignin.nfc.windows.addtag.AddTagView
import com.norletor.smartsignin.nfc.windows.nfc.CardUpdateView
import com.norletor.smartsignin.nfc.windows.pin.PinView
import com.norletor.smartsignin.nfc.windows.profile.ProfileView
import com.norletor.smartsignin.nfc.windows.removetag.RemoveTagView
import com.norletor.smartsignin.nfc.windows.scan.ScanAreaView
import com.norletor.smartsignin.utils.INVALID_UUID
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, instrumentedPackages = ["net.openid.appauth"],
    shadows = [ShadowAuthenticatorAccountManager::class, ShadowLoopbackConnectionBuilder::class, ShadowNfcV::class])
class NfcTagManagementTest {
    @After
    fun tearDown() = NfcRun.stop()

    /**
     * The await returns once bSetupNfcOrResetNfcPin is shown, so callers can click it or read its
     * text straight away.
     */
    private fun profile(): ProfileView {
        NfcRun.show("PROFILE")
        return NfcRun.shown<ProfileView>()!!.also { view ->
            CoreRun.await { view.findViewById<Button>(R.id.bSetupNfcOrResetNfcPin).isShown }
        }
    }

    /**
     * Sign in on NFC_SETUP reaches the open sign-in page silently, the new user's app start asks for a PIN,
     * enrol from NFC_SETUP, the profile screen, reset the NFC PIN (re-enrol), remove the tag.
     */
    @Test
    fun enrolShowProfileResetPinAndRemoveTag() {
        NfcRun.boot()
        // open returns the main activity's controller, which later takes the new intent and the
        // browser result.
        val main = AppHost.open()
        // The account is created with a picture, which the profile must later show and keep at
        // IdentityServer.PICTURE_SIZE width.
        IdentityServer.signInBrowser(IdentityServer.addAccount("ada@example.com", "Ada", "Lovelace", picture = 0x4A7DB5))
        NfcRun.show("NFC_SETUP")
        NfcRun.click(NfcRun.shown<AddTagView>()!!, R.id.bSignIn)
        // SilentAction's start reaches the open (singleTask) page.
        main.newIntent(shadowOf(main.get()).nextStartedActivityForResult.intent)
        // The browser request is answered through CoreRun.browse, and its result code and data go
        // back to the page as the activity result.
        val request = CoreRun.awaitBrowserRequest(main.get())
        val (code, data) = CoreRun.browse(request)
        shadowOf(main.get()).receiveResult(request, code, data)
        CoreRun.await { !SMARTUserHandle.isDefaultUser() }
        // The new Android user's app start is what brings up the create-PIN view.
        AppHost.userStart()
        CoreRun.await { NfcRun.shown<PinView>() != null }
        assertEquals(NfcRun.text(R.string.create_your_pin), NfcRun.shown<PinView>()!!.findViewById<TextView>(R.id.tvHeaderTitle).text.toString())
        NfcRun.enrol("1234")
        assertTrue(NfcRun.notified(R.string.added_nfc_tag))
        // single() also asserts that enrolment left exactly one key on the server.
        val firstKey = NfcRun.serverKeys().single()
        // The server's key string is "RFID-" followed by the keyId written on the card.
        assertEquals(NfcRun.onTag().keyId.toString(), firstKey.substringAfter("RFID-"))

        var view = profile()
        assertEquals("Ada Lovelace", view.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("ada@example.com", view.findViewById<TextView>(R.id.tvUserEmail).text.toString())
        // The user's picture, downloaded from the identity server, in place of the default avatar.
        CoreRun.await { UserManager.userCache.bigProfileImage != null }
        // assertSame requires the ImageView to show the very bitmap cached as bigProfileImage, not
        // a copy.
        assertSame(UserManager.userCache.bigProfileImage, (view.findViewById<ImageView>(R.id.ivUserAvatar).drawable as BitmapDrawable).bitmap)
        assertEquals(IdentityServer.PICTURE_SIZE, UserManager.userCache.originalProfileImage!!.width)
        // With a tag enrolled, the button reads as reset rather than setup.
        assertEquals(NfcRun.text(R.string.reset_pin_code), view.findViewById<Button>(R.id.bSetupNfcOrResetNfcPin).text.toString())

        NfcRun.click(view, R.id.bSetupNfcOrResetNfcPin)
        // "R5M8" uses the two symbol keys as well as digits.
        NfcRun.enterPin(NfcRun.shown<PinView>()!!, "R5M8")
        // The old key is deactivated before the card is asked for.
        CoreRun.await { NfcRun.serverKeys().isEmpty() }
        // The idle lets the scan area appear before the first tap.
        NfcRun.idle()
        NfcRun.tap { NfcRun.prompt() == NfcRun.text(R.string.tap_id_card_again_enroll) }
        NfcRun.tap { NfcRun.notified(R.string.pin_was_changed) }
        // decrypt throws unless the new PIN, together with the tag id as a decimal string, opens
        // the key on the card.
        PBKDF2.decrypt("R5M8", NfcRun.tagId().toString(), NfcRun.onTag().key)
        // Re-enrolment puts a new key on the server in place of the first one.
        assertNotEquals(firstKey, NfcRun.serverKeys().single())

        view = profile()
        NfcRun.click(view, R.id.bRemoveNfcTag)
        NfcRun.click(NfcRun.shown<RemoveTagView>()!!, R.id.bRemove)
        CoreRun.await { NfcRun.notified(R.string.nfc_tag_was_removed) }
        // Removal leaves the user with no keys on the server.
        assertEquals(emptyList<String>(), NfcRun.serverKeys())

        // The PIN prompt came once: a later screen-less start (the home button's) does not ask again.
        NfcRun.show(null)
        assertNull(NfcRun.shown<PinView>())
    }

    /** A tap outside the scan area before the PIN reset's first card tap ends the reset; a later tap enrols nothing. */
    @Test
    fun outsideTapEndsThePinReset() {
        NfcRun.boot(signedIn = true)
        NfcRun.enrol("1234")
        NfcRun.click(profile(), R.id.bSetupNfcOrResetNfcPin)
        NfcRun.enterPin(NfcRun.shown<PinView>()!!, "R5M8")
        CoreRun.await { NfcRun.serverKeys().isEmpty() }
        NfcRun.idle()
        // A down event at (-1, -1) lies outside the scan area's bounds.
        NfcRun.shown<ScanAreaView>()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1f, -1f, 0))
        NfcRun.idle()
        // Ending the reset this way posts SIGNAPP_0622.
        assertEquals("SIGNAPP_0622", NfcRun.notice())
        // With a saved PIN, the next tap of the card locks the screen rather than enrolling it.
        PinCodeService(CoreRun.app).savePin("2468")
        val lock = LockScreenControl.getInstance(CoreRun.app)
        NfcRun.tap { lock.isScreenLocked() }
        // The cancelled reset created no new key.
        assertEquals(emptyList<String>(), NfcRun.serverKeys())
    }

    /** A card enrolled on a one-tap display (Settings.Global nfc_tap_option) is upgraded on a double-tap one. */
    @Test
    fun oneTapCardIsUpgradedOnADoubleTapDisplay() {
        // The global settings are written before boot, so the app starts in one-tap mode.
        Settings.Global.putString(null, "smart_beta_features", "one_tap_nfc")
        Settings.Global.putInt(null, "nfc_tap_option", 1)
        NfcRun.boot(signedIn = true)
        NfcRun.enrol("2580")
        // A one-tap card has userFlags 1 and no counter (INVALID_UUID).
        assertEquals(listOf(1, INVALID_UUID), NfcRun.onTag().run { listOf(flags.userFlags, counter) })
        val key = NfcRun.serverKeys().single()

        // Switching to double tap before returning to the owner makes the next tap treat the card
        // as one to update.
        Settings.Global.putInt(null, "nfc_tap_option", 2)
        NfcRun.backToOwner()
        // The update asks for confirmation, then the PIN, then a tap, before it reports the card
        // as updated.
        NfcRun.tap { NfcRun.shown<CardUpdateView>() != null }
        NfcRun.click(NfcRun.shown<CardUpdateView>()!!, R.id.ok)
        CoreRun.await { NfcRun.shown<PinView>() != null }
        NfcRun.enterPin(NfcRun.shown<PinView>()!!, "2580")
        CoreRun.await { NfcRun.prompt() == NfcRun.text(R.string.tap_nfc_tag_here) }
        NfcRun.tap { NfcRun.notified(R.string.id_card_updated) }

        val card = NfcRun.onTag()
        // After the upgrade, userFlags is 0 and a real counter is set.
        assertEquals(0, card.flags.userFlags)
        assertNotEquals(INVALID_UUID, card.counter)
        CoreRun.signedIn(card.userId.string)
        // The upgrade also replaces the server key.
        assertNotEquals(key, NfcRun.serverKeys().single())
    }
}
