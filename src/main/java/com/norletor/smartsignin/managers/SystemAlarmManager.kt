/*
 * Forwards alarm calls to the platform AlarmManager, fetched once at construction.
 */
package com.norletor.smartsignin.managers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

class SystemAlarmManager(context: Context) : IAlarmManager {
    private val mService: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    override fun setElapsedTimeWakeup(triggerAtMillis: Long, operation: PendingIntent) {
        // Trigger time uses the elapsedRealtime clock; firing wakes the device.
        mService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation)
    }

    override fun cancelElapsedTimeWakeup(operation: PendingIntent) {
        mService.cancel(operation)
    }

    /**
     * No resources are held, so nothing is released.
     */
    override fun close() {
    }
}
