/*
 * Opens SignBackInActivity the way the app does, by calling showSignBackIn with a trace id, and
 * then drives the dialog it shows. The positive button sends SIGN_BACK_IN to the owner user and
 * signs out. The negative button finishes the activity and leaves the user signed in.
 */
package com.norletor.smartsignin.activity

import android.view.View
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import com.norletor.homescreen.ui.R as DialogR

/** SignBackInActivity with a trace id, through DialogManager and DialogContainerFragment. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class SignBackInActivityTest {
    /**
     * The user is signed in first so that a sign-out can be seen. Two seconds of looper time let
     * showSignBackIn start its activity, and the intent it started is then built into a real
     * activity, because Robolectric only records started activities.
     */
    private fun open(): SignBackInActivity {
        AppHost.boot(signedIn = true)
        SignBackInActivity.showSignBackIn(AppHost.app, "trace-42")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(AppHost.app).nextStartedActivity
        return Robolectric.buildActivity(SignBackInActivity::class.java, intent).setup().get()
    }

    @Test
    fun signBackInSendsTheBroadcastToTheOwnerAndSignsOut() {
        val activity = open()
        // The dialog has a window of its own, so its texts are collected from its decor view and
        // added to the activity's.
        val dialog = ShadowDialog.getLatestDialog()
        val texts = AppHost.visibleTexts(dialog.window!!.decorView) + AppHost.visibleTexts(activity)
        assertTrue(texts.containsAll(listOf("trace-42", activity.getString(R.string.account_error),
            activity.getString(R.string.that_was_strange), activity.getString(R.string.sign_back_in))))

        dialog.findViewById<View>(DialogR.id.commondialogs_positive_button).performClick()
        // last() picks the broadcast from this click out of any earlier ones sent to the owner.
        assertEquals("norletor.intent.action.SIGN_BACK_IN",
            shadowOf(AppHost.app).getBroadcastIntentsForUser(SMARTUserHandle.OWNER).last().action)
        // The 200 ms of looper time and the idle let the sign-out and the dialog's dismissal run
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        AppHost.idle()
        assertFalse(dialog.isShowing)
        assertTrue(SMARTUserHandle.isOwnerUser())
    }

    @Test
    fun cancelClosesWithoutSigningOut() {
        val activity = open()
        ShadowDialog.getLatestDialog().findViewById<View>(DialogR.id.commondialogs_negative_button).performClick()
        assertTrue(activity.isFinishing)
        assertFalse(SMARTUserHandle.isOwnerUser())
    }
}
