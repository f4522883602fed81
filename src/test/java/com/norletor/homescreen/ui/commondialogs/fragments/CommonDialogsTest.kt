/*
 * Robolectric tests that show dialogs through DialogManager on a bare Activity and drive them by
 * clicking their views. The first test checks the texts, checks that the positive button stays
 * disabled until it is enabled, checks the callback for a pressed button and checks that a later
 * dismissal is reported once. The second rebuilds the activity and checks that the rebuilt dialog
 * stays silent until a callback is attached again. The third shows a ToastFragment and clicks its
 * button. ShadowDialog.getLatestDialog supplies the dialog each test inspects.
 */
package com.norletor.homescreen.ui.commondialogs.fragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.util.SparseArray
import android.view.View
import com.norletor.board.commonui.commondialogs.toast.ToastFragment
import com.norletor.homescreen.ui.R
import com.norletor.homescreen.ui.RippleEffectButton
import com.norletor.homescreen.ui.commondialogs.DialogManager
import com.norletor.homescreen.ui.commondialogs.callbacks.DialogCallback
import com.norletor.homescreen.ui.commondialogs.parameters.AlertDialogParameters
import com.norletor.smartsignin.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** DialogContainerFragment through DialogManager, and ToastFragment. */
@RunWith(RobolectricTestRunner::class)
class CommonDialogsTest {
    /** The positive button starts disabled and comes on with the dialog's input. */
    private class Params : AlertDialogParameters<Params>() {
        /**
         * With both overrides, the positive button is built disabled and turns on only through
         * setButtonsEnabled, which the first test calls directly.
         */
        override fun isPositiveButtonDisabled() = true
        override fun isPositiveButtonEnabledOnInput() = true
    }

    @Test
    fun dialogShowsTitleMessageAndButtonsReportsThePressedButtonAndItsDismissalOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = ArrayList<String>()
        // Works on the platform fragmentManager, which is where the test later looks up the
        // fragment by DialogContainerFragment.TAG.
        val manager = DialogManager(activity.fragmentManager)
        manager.showDialog(
            Params().setTitle("Title").setMessage("Message").withButtons(true)
                .withPositiveButton(true).withNegativeButton(true).setPositiveButtonText("Go"),
            object : DialogCallback() {
                override fun onButtonClicked(buttonId: Int, results: SparseArray<String>?) { events.add("button $buttonId") }
                override fun onDialogDismissed() { events.add("dismissed") }
            })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(AppHost.visibleTexts(dialog.window!!.decorView).containsAll(listOf("Title", "Message", "Go")))

        val positive = dialog.findViewById<RippleEffectButton>(R.id.commondialogs_positive_button)
        // The button is disabled because Params says so, even though withPositiveButton(true) is
        // set.
        assertFalse(positive.isEnabled)
        (activity.fragmentManager.findFragmentByTag(DialogContainerFragment.TAG) as DialogContainerFragment).setButtonsEnabled(true)
        assertTrue(positive.isEnabled)
        // Besides being enabled, the button must also be raised to a positive elevation.
        assertTrue(positive.elevation > 0f)

        dialog.findViewById<View>(R.id.commondialogs_negative_button).performClick()
        // The list holds exactly the button event, with no dismissal recorded alongside it.
        assertEquals(listOf("button ${DialogInterface.BUTTON_NEGATIVE}"), events)
        events.clear()
        // Both callbacks write into the same list, so the single "dismissed" checked below means
        // one report in total after the clear, not one for each callback.
        manager.showDialog(Params().setTitle("Again"), object : DialogCallback() {
            override fun onButtonClicked(buttonId: Int, results: SparseArray<String>?) {}
            override fun onDialogDismissed() { events.add("dismissed") }
        })
        manager.dismissDialog()
        // The main looper is drained before the check, so any dismissal work posted to it has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("dismissed"), events)
    }

    @Test
    fun aDialogRebuiltAfterRotationReportsNoDismissalAndItsButtonsReachALaterCallback() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val events = ArrayList<String>()
        val callback = object : DialogCallback() {
            override fun onButtonClicked(buttonId: Int, results: SparseArray<String>?) { events.add("button $buttonId") }
            override fun onDialogDismissed() { events.add("dismissed") }
        }
        DialogManager(controller.get().fragmentManager).showDialog(
            Params().setTitle("Title").withButtons(true).withNegativeButton(true), callback)
        // Recreating destroys and rebuilds the activity. The dialog comes back through its
        // fragment, which the test later hands the callback again with setCallback.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // Tearing down the old activity's dialog must not count as a dismissal or a click, so no
        // event at all is expected.
        assertEquals(listOf<String>(), events)

        (controller.get().fragmentManager.findFragmentByTag(DialogContainerFragment.TAG) as DialogContainerFragment).setCallback(callback)
        // The click on the rebuilt dialog reaches the callback attached after the rebuild.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.commondialogs_negative_button).performClick()
        assertEquals(listOf("button ${DialogInterface.BUTTON_NEGATIVE}"), events)
    }

    @Test
    fun toastShowsItsMessageAndReportsItsButton() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clicks = ArrayList<Boolean>()
        // toInt() turns the ARGB literal, which is too large for a signed Int, into the Int that
        // the colour parameter takes.
        ToastFragment.newInstance("Saved", "Undo", 0xFFFF0000.toInt(), 0).showToast(activity, object : ToastFragment.ToastEventListener {
            override fun onClick(isButtonClicked: Boolean) { clicks.add(isButtonClicked) }
        }, ToastFragment.DEFAULT_DURATION.toLong())
        // The looper is drained first so that work the toast posts on showing has run before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(AppHost.visibleTexts(dialog.window!!.decorView).containsAll(listOf("Saved", "Undo")))
        dialog.findViewById<View>(com.norletor.board.commonui.R.id.toastButton).performClick()
        // true means the click hit the toast's button.
        assertEquals(listOf(true), clicks)
    }
}
