/*
 * Follows inactivity sign-out from start to finish. A signed-in boot arms the alarm, and firing
 * that alarm's PendingIntent hands the decision to the receiver. The receiver may open
 * AutoSignOutActivity, whose countdown can end in sign-out or be stopped by its buttons. Time
 * moves forward only through the main looper's idleFor, so the countdown's ticks and its timeout
 * run at once instead of in real time. A sign-out shows up as SMARTUserHandle.isOwnerUser()
 * becoming true.
 */
package com.norletor.smartsignin.activity

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import com.norletor.smartsignin.fragment.TimerSignOutFragment
import com.norletor.smartsignin.presenter.TimerSignOutPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration

/** The inactivity alarm, AutoSignOutReceiver and AutoSignOutActivity's countdown. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class AutoSignOutTest {
    /**
     * A getter, so each use reads the AlarmManager shadow of the app booted in the current test.
     */
    private val alarms get() = shadowOf(AppHost.app.getSystemService(AlarmManager::class.java))

    /**
     * Moves the main looper's clock forward by the given seconds, then lets AppHost run whatever
     * that made due.
     */
    private fun runFor(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        AppHost.idle()
    }

    /**
     * The delay setting must be written before boot so that the signed-in boot arms the alarm.
     */
    private fun signedInWithInactivityAlarm() {
        Settings.Global.putInt(null, "inactivity_sign_out_delay", 300)
        AppHost.boot(signedIn = true)
    }

    /** The alarm goes off: the receiver decides, and any countdown starts as the current user. */
    private fun fireInactivityAlarm(): Intent? {
        // single() also checks that exactly one alarm was armed; sending its operation does what
        // the system does when the alarm goes off.
        alarms.scheduledAlarms.single().operation!!.send()
        AppHost.idle(1)
        // Null when the receiver started no activity; the not-allowed test depends on this.
        return shadowOf(AppHost.app).nextStartedActivity
    }

    /**
     * setup() takes the activity through create, start and resume, so the countdown is running
     * when this returns.
     */
    private fun countdown(intent: Intent) = Robolectric.buildActivity(AutoSignOutActivity::class.java, intent).setup().get()

    @Test
    fun theAlarmOpensTheCountdownAndItsTimeoutSignsOut() {
        signedInWithInactivityAlarm()
        val intent = fireInactivityAlarm()!!
        assertEquals(AutoSignOutActivity::class.java.name, intent.component!!.className)
        // Recreated (e.g. turned), the screen keeps one countdown.
        val controller = Robolectric.buildActivity(AutoSignOutActivity::class.java, intent).setup().recreate()
        val activity = controller.get()
        // A second TimerSignOutFragment would mean two countdowns running side by side.
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<TimerSignOutFragment>().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second into the recreated screen, the text must equal sign_out_timer_message
        // formatted with 0 and 58.
        assertEquals(activity.getString(R.string.sign_out_timer_message, 0, 58), activity.findViewById<TextView>(R.id.timer_text).text.toString())
        // Sixty more seconds take the countdown past its end, which brings the owner user to the
        // front.
        runFor(60)
        assertTrue(SMARTUserHandle.isOwnerUser())
    }

    @Test
    fun aPresenterUnboundWhileCountingLeavesItsClosedScreenAlone() {
        signedInWithInactivityAlarm()
        val controller = Robolectric.buildActivity(AutoSignOutActivity::class.java, fireInactivityAlarm()!!).setup()
        val fragment = controller.get().supportFragmentManager.fragments.single() as TimerSignOutFragment
        // A fresh presenter is bound to the live fragment and unbound at once, before the screen
        // is destroyed.
        TimerSignOutPresenter().apply { bind(fragment); unBind() }
        controller.pause().stop().destroy()
        // There is no assertion: the test passes if the ticks still pending run for two seconds
        // after destroy without throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun yesSignsOutAndNoClosesWithoutSigningOut() {
        signedInWithInactivityAlarm()
        val intent = fireInactivityAlarm()!!
        val no = countdown(intent)
        // After cancel, the screen finishes, and 61 seconds later the user is still signed in, so
        // the countdown ended along with the screen.
        no.findViewById<View>(R.id.prompt_button_cancel).performClick()
        assertTrue(no.isFinishing)
        runFor(61)
        assertFalse(SMARTUserHandle.isOwnerUser())

        // The same intent builds a new countdown, and yes signs out within one second.
        countdown(intent).findViewById<View>(R.id.prompt_button_yes).performClick()
        runFor(1)
        assertTrue(SMARTUserHandle.isOwnerUser())
    }

    @Test
    fun whenNotAllowedTheAlarmOpensNothingAndTheTimeoutRestartsTheTimerInsteadOfSigningOut() {
        signedInWithInactivityAlarm()
        // Another video input is in front of the board: auto sign-out is not allowed.
        Settings.Global.putString(AppHost.app.contentResolver, "smart_video_input", "HDMI1")
        // Null: when sign-out is not allowed, the receiver opens no countdown.
        assertNull(fireInactivityAlarm())

        // Opened directly, the countdown's timeout finishes the screen and leaves the user signed
        // in.
        val activity = countdown(Intent(AppHost.app, AutoSignOutActivity::class.java))
        runFor(61)
        assertTrue(activity.isFinishing)
        assertFalse(SMARTUserHandle.isOwnerUser())
    }

    @Test
    fun forTheDefaultUserItClosesAtOnce() {
        // Without signedIn the owner stays in front, so the countdown screen finishes while it is
        // being set up.
        AppHost.boot()
        assertTrue(countdown(Intent(AppHost.app, AutoSignOutActivity::class.java)).isFinishing)
    }
}
