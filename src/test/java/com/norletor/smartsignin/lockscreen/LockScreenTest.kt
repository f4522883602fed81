/*
 * Drives the lock screen through the entry points the system uses: LockScreenService commands, the
 * status service binder, and the home-button and boot receivers. Windows are found by listing
 * attached views from WindowManagerGlobal, so a test sees what is on screen rather than what an
 * activity holds. PIN entry taps the pad's digit buttons and Next, then idles one step so the view
 * updates before the next check. Every test boots first so the app and its services exist.
 */
package com.norletor.smartsignin.lockscreen

import android.app.NotificationManager
import android.content.Intent
import android.os.IBinder
import android.view.View
import android.view.WindowManagerGlobal
import com.norletor.lockscreen.ILockScreenStatus
import com.norletor.lockscreen.ILockScreenStatusCallback
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.lockscreen.receiver.LockScreenReceiver
import com.norletor.smartsignin.lockscreen.service.LockScreenService
import com.norletor.smartsignin.lockscreen.service.StatusService
import com.norletor.smartsignin.lockscreen.views.LockscreenView
import com.norletor.smartsignin.lockscreen.views.PinView
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import com.norletor.smartsignin.receiver.HomeButtonPressReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The lock screen, its PIN sidebar, the status service, boot and home button. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN)
class LockScreenTest {
    /**
     * Views no longer attached to a window are left out.
     */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }

    /**
     * The first attached window of type T, or null when none is showing.
     */
    private inline fun <reified T : View> window(): T? = windows().filterIsInstance<T>().firstOrNull()

    /**
     * The queued starts are run at once, so the service has handled the command before the test
     * looks for windows.
     */
    private fun command(extra: String) {
        LockScreenService.startService(AppHost.app, extra, true)
        AppHost.runStartedServices()
    }

    private fun type(pinView: View, pin: String) {
        // Each digit maps to its button by its offset from '1': '1' gives index 0 and lPinButton1,
        // '4' gives index 3 and lPinButton4; only digits 1 to 5 have buttons.
        for (digit in pin) pinView.findViewById<View>(digitIds[digit - '1']).performClick()
        AppHost.idle(1)
    }

    private fun next(pinView: View) {
        pinView.findViewById<View>(R.id.bNext).performClick()
        AppHost.idle(1)
    }

    @Test
    fun lockAsksForAPinFirstThenTheRightPinUnlocksAndStatusClientsHearBoth() {
        AppHost.boot()
        val reports = LinkedBlockingQueue<Boolean>()
        // Another app's callback, set twice: each set reports the state, each change is heard once.
        val status = ILockScreenStatus.Stub.asInterface(CoreRun.remote(AppHost.service(StatusService::class.java).onBind(Intent())!!))
        val callback = ILockScreenStatusCallback.Stub.asInterface(CoreRun.remote(object : ILockScreenStatusCallback.Stub() {
            override fun onLockScreenStatusChange(locked: Boolean) { reports.add(locked) }
        }))
        // Setting the callback twice yields two reports of the current state, false, each within 5
        // s.
        repeat(2) { status.setStatusCallback(callback) }
        repeat(2) { assertEquals(false, reports.poll(5, TimeUnit.SECONDS)) }

        // With no saved PIN, lock_screen shows the sidebar and no lock view; the PIN is entered,
        // then confirmed, and only then saved.
        command("lock_screen")
        val sidebar = window<PinView>()!!
        assertNull(window<LockscreenView>())
        type(sidebar, "1234"); next(sidebar)
        type(sidebar, "1234"); next(sidebar)
        assertEquals("1234", PinCodeService(AppHost.app).getSavedPin())

        val lock = window<LockscreenView>()!!
        assertTrue(LockScreenPreference.getInstance(AppHost.app).isLocked)
        // Only one true is expected although the callback was set twice; a duplicate would be
        // taken by the false check below and fail it.
        assertEquals(true, reports.poll(5, TimeUnit.SECONDS))

        lock.performClick()
        val pad = lock.findViewById<PinView>(R.id.pin_view)
        // 1243 differs from the saved 1234 in its last two digits, so the incorrect_pin text must
        // appear and the lock must stay.
        type(pad, "1243"); next(pad)
        assertTrue(AppHost.visibleTexts(pad).contains(AppHost.app.getString(R.string.incorrect_pin)))
        type(pad, "1234"); next(pad)
        assertNull(window<LockscreenView>())
        assertEquals(false, reports.poll(5, TimeUnit.SECONDS))

        // Once removed, the callback hears no more locks.
        status.removeStatusCallback(callback)
        command("lock_screen")
        val again = window<PinView>()!!
        type(again, "1234"); next(again)
        type(again, "1234"); next(again)
        assertTrue(LockScreenPreference.getInstance(AppHost.app).isLocked)
        // With nothing reported, poll returns null after its 1 s timeout.
        assertNull(reports.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun aConfirmationThatDiffersKeepsNextHiddenAndSavesNothing() {
        AppHost.boot()
        command("create_pin")
        val sidebar = window<PinView>()!!
        type(sidebar, "1234"); next(sidebar)
        type(sidebar, "4321")
        // The confirmation 4321 does not match 1234, so Next stays GONE and is never tapped.
        assertEquals(View.GONE, sidebar.findViewById<View>(R.id.bNext).visibility)
        assertFalse(PinCodeService(AppHost.app).hasPin())
    }

    @Test
    fun aPinThatCannotBeStoredKeepsTheSidebarOpenWithTheErrorAndTellsNobody() {
        AppHost.boot()
        command("reset_pin")
        val sidebar = window<PinView>()!!
        type(sidebar, "2345"); next(sidebar)
        // The key store is gone, so the confirmed PIN cannot be encrypted.
        Security.removeProvider("AndroidKeyStore")
        // The provider is removed only after the first entry, so only saving the confirmed PIN can
        // fail.
        type(sidebar, "2345"); next(sidebar)
        assertFalse(PinCodeService(AppHost.app).hasPin())
        // It is the same instance, so the sidebar was neither closed nor replaced.
        assertTrue(window<PinView>() === sidebar)
        assertTrue(AppHost.visibleTexts(sidebar).contains(AppHost.app.getString(R.string.corrupted_pin)))
        assertTrue(shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun resetPinShowsTheSidebarAndSavesTheNewPinBootResetsTheLockAndHomeClosesTheSidebar() {
        AppHost.boot()
        command("reset_pin")
        val sidebar = window<PinView>()!!
        assertTrue(AppHost.visibleTexts(sidebar).contains(AppHost.app.getString(R.string.create_new_pin_to_unlock)))
        type(sidebar, "2345"); next(sidebar)
        type(sidebar, "2345"); next(sidebar)
        assertEquals("2345", PinCodeService(AppHost.app).getSavedPin())

        command("reset_pin")
        // The home press starts service work, which runs next; afterwards no sidebar may be
        // showing.
        HomeButtonPressReceiver().onReceive(AppHost.app, Intent())
        AppHost.runStartedServices()
        assertNull(window<PinView>())

        LockScreenPreference.getInstance(AppHost.app).setLockedState(true)
        // Boot must clear a locked state that was set beforehand and mark boot as complete.
        LockScreenReceiver().onReceive(AppHost.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertFalse(LockScreenPreference.getInstance(AppHost.app).isLocked)
        assertTrue(isBootComplete(AppHost.app))
    }

    private companion object {
        /**
         * Indexed by digit minus '1', so this holds the buttons for digits 1 to 5.
         */
        val digitIds = intArrayOf(R.id.lPinButton1, R.id.lPinButton2, R.id.lPinButton3, R.id.lPinButton4, R.id.lPinButton5)
    }
}
