/*
 * Reacts only to the auto sign-out trigger action. When the app's inactivity manager allows auto
 * sign-out, it restarts that timer and launches AutoSignOutActivity for the current user.
 * Otherwise it cancels any pending auto login through the user manager. Broadcasts with other or
 * null actions fall through untouched.
 */
package com.norletor.smartsignin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SMARTContext
import android.util.Log
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.activity.AutoSignOutActivity

class AutoSignOutReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AutoSignOutReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        if ("com.norletor.smartsignin.ACTION_AUTO_SIGN_OUT_TRIGGER" == action) {
            Log.d(TAG, "onReceive com.norletor.smartsignin.ACTION_AUTO_SIGN_OUT_TRIGGER")
            // The cast throws ClassCastException if the application object is not a
            // SmartSignInApp.
            val smartSignInApp = context.applicationContext as SmartSignInApp
            if (smartSignInApp.inactivityManager.isAutoSignOutAllowed()) {
                // restart the auto sign out timer
                smartSignInApp.inactivityManager.restartAutoSignOutTimer(true)
                val autoSignOutIntent = Intent(context.applicationContext, AutoSignOutActivity::class.java)
                // An activity started from a receiver's non-activity context needs
                // FLAG_ACTIVITY_NEW_TASK.
                autoSignOutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                SMARTContext.startActivityAsUser(context.applicationContext, autoSignOutIntent, SMARTUserHandle.CURRENT)
            } else {
                smartSignInApp.userManager.cancelPendingAutoLogin()
            }
        }
    }
}
