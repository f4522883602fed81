/*
 * On the boot-completed broadcast, clears the saved locked state and stores the value from
 * getBootCount in LockScreenPreference; any other action, or a null context, is ignored.
 */
package com.norletor.smartsignin.lockscreen.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norletor.smartsignin.lockscreen.LockScreenPreference
import com.norletor.smartsignin.lockscreen.getBootCount

class LockScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The safe call makes a null intent fail the action comparison, so both nullable
        // parameters are guarded here.
        if (Intent.ACTION_BOOT_COMPLETED == intent?.action && context != null) {
            LockScreenPreference.getInstance(context).apply {
                setLockedState(false)
                saveBootCount(getBootCount(context))
            }
        }
    }
}
