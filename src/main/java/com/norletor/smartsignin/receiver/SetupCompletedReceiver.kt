/*
 * Re-sends each received broadcast inside this process through LocalBroadcastManager, as a new
 * intent carrying only the same action. Extras of the received intent are therefore not passed on,
 * and only receivers registered locally get it.
 */
package com.norletor.smartsignin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class SetupCompletedReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "SetupCompletedReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive ${intent.action}")
        // SmartSignInApp waits for this in-process broadcast while setup is pending
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(intent.action))
    }
}
