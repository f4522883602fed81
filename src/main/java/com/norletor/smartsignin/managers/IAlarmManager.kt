/*
 * Declares scheduling and cancelling of elapsed-time wakeup alarms, closeable so owners can
 * release implementations.
 */
package com.norletor.smartsignin.managers

import android.app.PendingIntent

import java.io.Closeable

interface IAlarmManager : Closeable {
    fun setElapsedTimeWakeup(triggerAtMillis: Long, operation: PendingIntent)
    fun cancelElapsedTimeWakeup(operation: PendingIntent)

    override fun close()
}
