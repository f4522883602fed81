/*
 * Boots the app through AppHost and plays the command bar's side with CommonCommandBarManager's
 * static helpers. showPackage moves the user button between toggled and normal. After the
 * smart_iq_mode setting changes, pressButton must start MainActivity exactly once. The progress
 * test asks CCBButtonService for the sign-in and sign-out windows and lets AppHost run the started
 * services. It then advances the main looper's clock to see the window appear, time out, or be
 * hidden on request.
 */
package com.norletor.smartsignin.service

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManagerGlobal
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The user button on the command bar and the sign-in/sign-out progress window. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN)
class CCBButtonServiceTest {
    /**
     * Collects the texts of every attached window that holds a progressText view; an empty list
     * means no progress window is showing.
     */
    private fun progressTexts() = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow && it.findViewById<View>(R.id.progressText) != null }
        .flatMap { AppHost.visibleTexts(it) }

    /**
     * Moves the main looper's clock on by the given duration, running every task that falls due in
     * that span.
     */
    private fun runFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun userButtonFollowsTheFrontAppAndATapOpensTheSignInScreen() {
        val app = AppHost.boot()
        val button = CommonCommandBarManager.getButton(app, "button_user_panel")
        // Boot has already added the button with its remote views.
        assertNotNull(button.remoteViews)
        CommonCommandBarManager.showPackage(app, app.packageName)
        assertEquals(ButtonState.BUTTON_STATE_TOGGLED, button.state)
        CommonCommandBarManager.showPackage(app, "com.example.other")
        // Any package other than the app's own puts the button back to normal.
        assertEquals(ButtonState.BUTTON_STATE_NORMAL, button.state)

        // iQ mode is set again: the service registers its listeners again, and a tap still opens one screen.
        Settings.Global.putInt(app.contentResolver, "smart_iq_mode", 1)
        AppHost.idle()
        CommonCommandBarManager.pressButton(app, "button_user_panel")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // nextStartedActivity removes each intent it returns, so null on this second call means
        // the tap started exactly one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun progressWindowShowsOnSignInAndSignOutAndHidesAfterItsDelay() {
        val app = AppHost.boot()
        // Frames come only as time passes, so the progress animation does not run the clock on.
        ShadowChoreographer.setPaused(true)
        CCBButtonService.showSignInProgress(app)
        AppHost.runStartedServices()
        runFor(Duration.ofSeconds(1))
        assertEquals(listOf(app.getString(R.string.progress_signin)), progressTexts())
        runFor(Duration.ofSeconds(60))
        // Sixty seconds on, the window has gone by itself, without hideProgressWindow.
        assertTrue(progressTexts().isEmpty())

        CCBButtonService.showSignOutProgress(app)
        AppHost.runStartedServices()
        runFor(Duration.ofSeconds(1))
        assertEquals(listOf(app.getString(R.string.progress_signout)), progressTexts())
        CCBButtonService.hideProgressWindow(app)
        AppHost.runStartedServices()
        // hideProgressWindow removes it with no clock advance.
        assertTrue(progressTexts().isEmpty())
    }
}
