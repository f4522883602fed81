package com.norletor.smartsignin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.norletor.smartsignin.lockscreen.service.LockScreenService
import com.norletor.smartsignin.nfc.core.UiService

/**
 * Starts the lock screen service, tagged "home_button", and then the UI service, both with true.
 * It runs on every broadcast it receives, because it never checks the intent's action.
 */
class HomeButtonPressReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "HomeButtonPressReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Home button was pressed")
        // start the lock screen service
        LockScreenService.startService(context, "home_button", true)
        // start the UI service
        UiService.startService(context, true)
    }
}
