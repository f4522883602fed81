/*
 * Binds the activity to UserService and registers an entitlement listener; when a 401 failure
 * arrives while the activity is alive, it shows a non-cancelable account error dialog. Pressing
 * the dialog's positive button broadcasts a sign-back-in intent to the owner user, dismisses the
 * dialog and signs the user out after a short delay. Callers pair subscribeForEntitlementChanges
 * with unSubscribeForEntitlementChanges, and the bound flag makes repeated calls to either one do
 * nothing. The listener is attached when the connection comes up and removed on disconnect or
 * unsubscribe.
 */
package com.norletor.smartsignin.service

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.util.SparseArray
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.homescreen.ui.commondialogs.DialogManager
import com.norletor.homescreen.ui.commondialogs.callbacks.DialogCallback
import com.norletor.homescreen.ui.commondialogs.parameters.AlertDialogParameters
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.userservice.IUserEntitlementListener
import com.norletor.userservice.IUserService
import com.norletor.userservice.UserEntitlement
import timber.log.Timber

class EntitlementErrorHandler(private val activity: Activity) {
    /**
     * Posted dialog and sign-out work runs on the looper of the thread that constructs this
     * object.
     */
    private val handler = Handler()
    private var userService: UserService.LocalBinder? = null
    /**
     * Set before bindService is called, so it tracks the bind request rather than an established
     * connection.
     */
    private var bound = false
    private val dialogManager =
        DialogManager(activity.fragmentManager)
    private val dialogCallback: DialogCallback by lazy {
        object :
            DialogCallback() {
            override fun onButtonClicked(buttonId: Int, results: SparseArray<String>?) {
                when (buttonId) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        try {
                            activity.sendBroadcastAsUser(
                                Intent(INTENT_ACTION_SIGN_BACK_IN),
                                SMARTUserHandle.OWNER
                            )
                        } catch (e: SecurityException) {
                            // A failed broadcast is only logged; the dialog is still dismissed and
                            // sign-out still scheduled.
                            Timber.e(e, "Failed to send broadcast as owner!")
                        }

                        dialogManager.dismissDialog()
                        // Sign-out runs SIGN_OUT_DELAY (500 ms) later, after the broadcast has
                        // been sent and the dialog dismissed.
                        handler.postDelayed({
                            (activity.application as SmartSignInApp).userManager.signOut()
                        }, SIGN_OUT_DELAY)
                    }
                }
            }
        }
    }

    /**
     * Built once on first display and reused for every later error dialog.
     */
    private val dialogParams: AlertDialogParams by lazy {
        AlertDialogParams().setTitle(activity.getString(R.string.account_error))
            .setMessage(activity.getString(R.string.that_was_strange))
            .withWarningStrip(true).withButtons(true).withPositiveButton(true)
            .setPositiveButtonText(activity.getString(R.string.sign_back_in)).setCancelable(false)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, iBinder: IBinder) {
            // The cast succeeds only for an in-process service, where asInterface returns the
            // local binder object rather than a proxy.
            userService = IUserService.Stub.asInterface(iBinder) as UserService.LocalBinder
            userService?.addUserEntitlementListener(entitlementListener)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            userService?.removeUserEntitlementListener(entitlementListener)
            userService = null
        }
    }

    private val entitlementListener: IUserEntitlementListener.Stub =
        object : IUserEntitlementListener.Stub() {
            // 401: the user's session is no longer authorized
            override fun onUserEntitlementFailed(statusCode: Int) {
                // Other status codes, and failures that arrive once the activity is finishing or
                // destroyed, are ignored.
                if (statusCode == 401 && !activity.isDestroyed && !activity.isFinishing) {
                    showErrorMessage()
                }
            }

            override fun onUserEntitlementSuccess(userEntitlement: UserEntitlement) {}
        }

    /**
     * The listener is not registered here but later, in onServiceConnected.
     */
    fun subscribeForEntitlementChanges() {
        if (!bound) {
            bound = true
            activity.bindService(
                Intent(activity, UserService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    fun unSubscribeForEntitlementChanges() {
        if (bound) {
            // Unbinding calls no onServiceDisconnected, so the listener is removed here.
            userService?.removeUserEntitlementListener(entitlementListener)
            // Cleared first, with bound, so a later subscribe call binds again.
            userService = null
            bound = false
            activity.unbindService(serviceConnection)
        }
    }

    private fun showErrorMessage() {
        // A dialog that is already showing suppresses another one; the show itself is posted to
        // the handler's looper.
        if (!dialogManager.isDialogShowing) {
            handler.post { dialogManager.showDialog(dialogParams, dialogCallback) }
        }
    }

    /**
     * Self-typed subclass, so the chained builder calls return AlertDialogParams.
     */
    private class AlertDialogParams : AlertDialogParameters<AlertDialogParams>()

    @Suppress("Deprecation")
    private companion object {
        private const val INTENT_ACTION_SIGN_BACK_IN = "norletor.intent.action.SIGN_BACK_IN"
        /**
         * Milliseconds, the unit postDelayed expects.
         */
        private const val SIGN_OUT_DELAY: Long = 500
    }
}
