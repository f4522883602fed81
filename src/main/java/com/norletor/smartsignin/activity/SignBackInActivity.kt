/*
 * Shows a full-screen, non-cancelable account-error alert that offers to sign back in, with a
 * trace id beneath it when the launching intent carries one. showSignBackIn starts it as a new
 * task after a 2000 ms delay. onStart shows the dialog and hides ccbControl, and onStop dismisses
 * the dialog and unhides it, so the two stay paired across every start and stop. The positive
 * button broadcasts the sign-back-in action to the owner user, then signs out through the app's
 * user manager. The negative button only finishes the activity.
 */
package com.norletor.smartsignin.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.homescreen.ui.commondialogs.DialogManager
import com.norletor.homescreen.ui.commondialogs.callbacks.DialogCallback
import com.norletor.homescreen.ui.commondialogs.parameters.AlertDialogParameters
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.lockscreen.CcbControl
import timber.log.Timber

class SignBackInActivity : FragmentActivity() {
    private val ccbControl by lazy { CcbControl(this) }
    private var traceId: TextView? = null
    private var label: TextView? = null

    private class AlertDialogParams : AlertDialogParameters<AlertDialogParams>()

    private val dialogParams by lazy {
        AlertDialogParams()
            .setTitle(getString(R.string.account_error))
            .setMessage(getString(R.string.that_was_strange))
            .withWarningStrip(true)
            .withButtons(true)
            .withPositiveButton(true)
            .withNegativeButton(true)
            .setPositiveButtonText(getString(R.string.sign_back_in))
            .setCancelable(false)
    }

    private var dialogManager: DialogManager = DialogManager(fragmentManager)

    private val dialogCallback by lazy {
        object : DialogCallback() {
            override fun onButtonClicked(buttonId: Int, results: SparseArray<String?>?) {
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        sendBroadcastAsUser(
                            Intent(INTENT_ACTION_SIGN_BACK_IN),
                            SMARTUserHandle.OWNER
                        )
                    } catch (sex: SecurityException) {
                        Timber.e(sex, "Failed to send broadcast as owner!")
                    }

                    // Dismissal and sign-out are posted to the main looper 200 ms later, so they
                    // run after this click handler returns. They run even when the broadcast threw
                    // a SecurityException, because that exception is only logged.
                    Handler(Looper.getMainLooper()).postDelayed({
                        dialogManager.dismissDialog()
                        (application as SmartSignInApp).userManager.signOut()
                    }, SHOW_NETWORK_ERROR_DELAY_MS)
                } else if (DialogInterface.BUTTON_NEGATIVE == buttonId) {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full screen without a title bar behind the alert dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.sign_back_in)

        traceId = findViewById(R.id.id_trace)
        label = findViewById(R.id.id_label)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, not only in onCreate, so a trace id delivered through
        // onNewIntent is shown when the activity comes back.
        showTraceId()
        dialogManager.showDialog(dialogParams, dialogCallback)
        ccbControl.hide()
    }

    override fun onStop() {
        super.onStop()
        // The dialog is dismissed on every stop and shown again in onStart, so only one copy is up
        // after the activity returns to the foreground.
        dialogManager.dismissDialog()
        ccbControl.unhide()
    }

    private fun showTraceId() {
        if (intent == null) {
            traceId?.text = null
            label?.visibility = View.INVISIBLE
        } else {
            // A missing or empty extra leaves the label invisible. For example, "abc" shows the
            // label with "abc", while a null traceId from showSignBackIn puts no extra at all.
            val traceIdValue = intent.getStringExtra(INTENT_EXTRA_TRACE_ID)
            try {
                traceId?.text = traceIdValue
                label?.visibility =
                    if (TextUtils.isEmpty(traceIdValue)) View.INVISIBLE else View.VISIBLE
            } catch (e: Exception) {
                Timber.e(e, "Exception setting trace id.")
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the first launch intent, and
        // showTraceId would show a stale trace id.
        setIntent(intent)
    }

    companion object {
        private const val INTENT_ACTION_SIGN_BACK_IN = "norletor.intent.action.SIGN_BACK_IN"
        private const val INTENT_EXTRA_TRACE_ID = "TRACE_ID"
        private const val SHOW_NETWORK_ERROR_DELAY_MS = 200L
        fun showSignBackIn(context: Context, traceId: String? = null) {
            // The launch waits SHOW_NETWORK_ERROR_DELAY_MS * 10 = 2000 ms. FLAG_ACTIVITY_NEW_TASK
            // lets a context that is not an Activity, such as the application, start it.
            Handler(Looper.getMainLooper()).postDelayed({
                val intent = Intent(context, SignBackInActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (null != traceId) {
                    intent.putExtra(INTENT_EXTRA_TRACE_ID, traceId)
                }
                context.startActivity(intent)
            }, SHOW_NETWORK_ERROR_DELAY_MS * 10)
        }
    }
}
