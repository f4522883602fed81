/*
 * Robolectric checks that the sign-in app's layouts and strings resolve at run time. The first
 * test inflates every view binding, so a broken layout fails it, and then adds the prompt layout
 * to the timer sign-out screen's container. The second formats the timer message with minute and
 * second values and compares the resulting text.
 */
package com.norletor.smartsignin

import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.norletor.smartsignin.databinding.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs under Robolectric so that the app's resources and generated view bindings are available.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    /** Each bind() throws on a missing id or a view of the wrong type. */
    @Test
    fun everyBindingInflatesItsLayout() {
        // Layouts with an ordinary root inflate on their own. Any failure throws inside inflate
        // and fails the test before assertNotNull is reached.
        listOf(
            ActivityMainBinding.inflate(inflater), ActivitySignOutBinding.inflate(inflater),
            CardUpdateBinding.inflate(inflater), CcbButtonViewBinding.inflate(inflater),
            CloudInfoLayoutBinding.inflate(inflater), ErrorBinding.inflate(inflater),
            FragmentNetworkProblemBinding.inflate(inflater), FragmentSignInBinding.inflate(inflater),
            FragmentSignInMainBinding.inflate(inflater), FragmentUserBinding.inflate(inflater),
            InfoLayoutBinding.inflate(inflater), LHeaderTitleBinding.inflate(inflater),
            LayoutDrawerBinding.inflate(inflater), LoginInfoLayoutBinding.inflate(inflater),
            NfcHeaderSmallBinding.inflate(inflater), RootProgressLayoutBinding.inflate(inflater),
            ScanAreaScreenBinding.inflate(inflater), ScanAreaScreenV2Binding.inflate(inflater),
            SignBackInBinding.inflate(inflater), UpdateCardProgressBinding.inflate(inflater),
            ViewNoConnectionBinding.inflate(inflater), LockscreenPinBinding.inflate(inflater),
            ProfileScreenBinding.inflate(inflater), ScreenPinUsageBinding.inflate(inflater),
            // <merge> layouts go into the ConstraintLayout views that inflate them
            AccessInfoLayoutBinding.inflate(inflater, ConstraintLayout(context)),
            LPinInputBinding.inflate(inflater, ConstraintLayout(context)),
            LPinKeyboardButtonBinding.inflate(inflater, ConstraintLayout(context)),
            ScreenAddTagBinding.inflate(inflater, ConstraintLayout(context)),
            ScreenRemoveTagBinding.inflate(inflater, ConstraintLayout(context)),
            LPinKeyboardBinding.inflate(inflater, ConstraintLayout(context))
        ).forEach { assertNotNull(it.root) }
        // LockscreenLayoutBinding's PinView needs the app's key store and services: LockScreenTest
        // inflates it through LockscreenView.

        // TimerSignOutFragment inflates the prompt into the container and centres it with a
        // RelativeLayout rule.
        val timer = FragmentTimerSignOutBinding.inflate(inflater)
        val prompt = inflater.inflate(R.layout.new_modal_prompt_view, timer.linearLayoutContainer, true)
        assertTrue(prompt.layoutParams is RelativeLayout.LayoutParams)
    }

    /** TimerSignOutPresenter formats the raw text with minute and second: 61.5 s left. */
    @Test
    fun signOutTimerMessageShowsMinutesAndSeconds() {
        // The arguments 1 and 1 are one minute and one second. The expected text shows the seconds
        // as 01, so that padding must come from the format in the resource.
        val text = String.format(context.getString(R.string.sign_out_timer_message), 1, 1)
        assertEquals("Signing out in 1:01", text)
    }
}
