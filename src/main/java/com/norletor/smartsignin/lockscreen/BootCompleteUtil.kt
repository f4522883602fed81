/*
 * Reads the system boot counter and compares it with a count stored in lock-screen preferences.
 */
package com.norletor.smartsignin.lockscreen

import android.content.Context
import android.provider.Settings

import timber.log.Timber

fun getBootCount(context: Context): Int =
        try {
            Settings.Global.getInt(
                    context.contentResolver,
                    Settings.Global.BOOT_COUNT)
        } catch (e: Exception) {
            Timber.e(e, "Exception getting boot count.")
            0
        }

fun isBootComplete(context: Context): Boolean {
    val preference = LockScreenPreference.getInstance(context)
    // Never true before a count is stored, since the stored default is -1.
    return getBootCount(context) == preference.getBootCount()
}
