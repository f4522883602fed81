/*
 * Starts MainActivity with SilentAction.EXTRA_ACTION in its extras and checks that each silent
 * action finishes without a tap. Silent sign-in gets as far as starting an activity for result.
 * Silent sign-out brings the owner user to the front while the root layout stays invisible.
 * CoreRun.await polls until its condition holds.
 */
package com.norletor.smartsignin.activity

import android.os.Bundle
import android.view.View
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.silentclient.SilentAction
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** MainActivity started with the silent sign-in or sign-out extras. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class SilentActionTest {
    /**
     * An extras bundle holding only the silent action.
     */
    private fun silently(action: String) = Bundle().apply { putString(SilentAction.EXTRA_ACTION, action) }

    @Test
    fun silentSignInStartsTheSignInWithoutATap() {
        val activity = AppHost.launch(extras = silently(SilentAction.ACTION_SIGN_IN)).get()
        // The sign-in flow starting an activity for result is the sign that sign-in began with no
        // click.
        CoreRun.await { shadowOf(activity).nextStartedActivityForResult != null }
    }

    @Test
    fun silentSignOutSignsOutAndStaysInvisible() {
        val activity = AppHost.launch(signedIn = true, extras = silently(SilentAction.ACTION_SIGN_OUT)).get()
        // Checked right after launch, before the sign-out has finished.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.root_layout).visibility)
        CoreRun.await { SMARTUserHandle.isOwnerUser() }
    }
}
