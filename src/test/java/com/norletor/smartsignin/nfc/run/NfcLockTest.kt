/*
 * Tests the screen lock that a signed-in user drives with NFC taps, with NfcRun booting the app
 * host and writing and tapping the tags. Each test starts with NfcRun.boot(signedIn = true) and
 * ends with NfcRun.stop. A PIN is saved through PinCodeService before any tap. The first tap
 * stores its tag's id in savedTagID, and later taps are judged against that id.
 */
package com.norletor.smartsignin.nfc.run

import android.view.View
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags
import com.norletor.commonframework.nfc.api.NfcUserId
import com.norletor.nfc.nfcV.ShadowNfcV
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import com.norletor.smartsignin.lockscreen.LockScreenControl
import com.norletor.smartsignin.lockscreen.views.PinView
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class, ShadowNfcV::class])
class NfcLockTest {
    @Before
    fun setUp() = NfcRun.boot(signedIn = true)

    @After
    fun tearDown() = NfcRun.stop()

    /** A signed-in user's tap locks the screen; the same tag unlocks it, another tag asks for the PIN. */
    @Test
    fun tagLocksAndUnlocksTheScreen() {
        val pins = PinCodeService(CoreRun.app).apply { savePin("2468") }
        // Both tags get this same NfcTagInfo, so only their UIDs (first byte 4 or 5) tell them
        // apart.
        val info = NfcTagInfo.create(NfcTagInfoFlags.create(0, 0), 1, UUID.randomUUID(), NfcUserId.create("u"), UUID.randomUUID(), ByteArray(16))
        val mine = NfcRun.written(4, info)
        val other = NfcRun.written(5, info)
        val lock = LockScreenControl.getInstance(CoreRun.app)

        // tap returns only once the condition holds; here that means the screen has locked.
        NfcRun.tap(mine) { lock.isScreenLocked() }
        // savedTagID holds the tag id as the decimal string of the Long that tagId folds from the
        // UID.
        assertEquals(NfcRun.tagId(mine).toString(), pins.savedTagID)
        // A tag other than the saved one does not unlock the screen; it brings up the PIN view
        // instead, and the screen stays locked.
        NfcRun.tap(other) { NfcRun.shown<PinView>()?.visibility == View.VISIBLE }
        assertTrue(lock.isScreenLocked())
        // The tag that locked the screen unlocks it again without any PIN.
        NfcRun.tap(mine) { !lock.isScreenLocked() }
    }
}
