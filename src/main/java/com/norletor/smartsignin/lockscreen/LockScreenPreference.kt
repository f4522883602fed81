/*
 * Singleton wrapper over the default shared preferences. It stores the locked flag, the PIN and a
 * boot count, and writes each change synchronously with commit.
 */
package com.norletor.smartsignin.lockscreen

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import androidx.core.content.edit

import com.norletor.smartsignin.utils.SingletonHolder

class LockScreenPreference private constructor(context: Context) {

    /**
     * Declared nullable, so every read falls back to a default (false, an empty string or -1) and
     * every write is skipped when it is null.
     */
    val preference: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(context)

    fun setLockedState(showing: Boolean) {
        preference?.edit(commit = true) {
            putBoolean(PREF_KEY, showing)
        }
    }

    val isLocked: Boolean
        get() {
            return preference?.getBoolean(PREF_KEY, false) ?: false
        }

    fun savePin(pin: String) {
        preference?.edit(commit = true) {
            putString(PREF_KEY_PIN, pin)
        }
    }

    fun getPin(): String {
        return preference?.getString(PREF_KEY_PIN, "") ?: ""
    }

    /**
     * Resets to the unlocked state and overwrites the PIN with an empty string rather than
     * removing the key.
     */
    fun clearState() {
        setLockedState(false)
        savePin("")
    }

    fun getBootCount(): Int {
        return preference?.getInt(PREF_KEY_BOOT_COUNT, -1) ?: -1
    }

    fun saveBootCount(count: Int) {
        preference?.edit(commit = true) { putInt(PREF_KEY_BOOT_COUNT, count) }
    }


    companion object : SingletonHolder<LockScreenPreference, Context>(::LockScreenPreference) {
        private const val PREF_KEY = "lockscreen_showing"
        private const val PREF_KEY_PIN = "lockscreen_pin"
        private const val PREF_KEY_BOOT_COUNT = "lockscreen_boot_count"
    }
}
