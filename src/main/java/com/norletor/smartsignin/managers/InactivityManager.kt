/*
 * Schedules an automatic sign-out after a configurable idle period, using a SMARTUpdateService
 * inactivity alarm that fires a broadcast PendingIntent. restartAutoSignOutTimer is the single
 * decision point. It reads the delay in seconds from a global setting and cancels the alarm when
 * the delay is negative or sign-out is not allowed; otherwise it re-arms the alarm. Selecting a
 * video input restarts the timer with force false. Changing the delay, auto-login or IQ mode
 * settings restarts it with force true. Construction registers these triggers and close
 * unregisters them, both only for the default user. When the update service is null, nothing is
 * scheduled or cancelled.
 */
package com.norletor.smartsignin.managers

import android.content.Context
import android.content.Intent
import android.content.SMARTActivityManagerUtils
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.util.Log
import com.norletor.commonframework.SMARTIOControlManager
import com.norletor.commonframework.SMARTPendingIntent
import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.SMARTUpdateService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.VideoInput
import java.util.concurrent.TimeUnit

class InactivityManager(private val mContext: Context) : IInactivityManager {
    companion object {
        private val TAG = "InactivityManager"
        private val TIMER_RESET_ACTIVITIES = 7
    }

    /**
     * One shared instance is used for scheduling, priority and cancelling, so cancelAlarm matches
     * the alarm that was set.
     */
    private val mAutoSignOutPendingIntent: SMARTPendingIntent = SMARTPendingIntent.getBroadcast(0,
            Intent("com.norletor.smartsignin.ACTION_AUTO_SIGN_OUT_TRIGGER"))

    private val mUpdateService: SMARTUpdateService?

    private val mIOControlManager: SMARTIOControlManager

    /**
     * Restarts the sign out timer whenever a video input is selected
     */
    private val mVideoInputListener = object : SMARTIOControlManager.EventListener(Handler()) {
        override fun onVideoInputSelected(input: VideoInput) {
            restartAutoSignOutTimer(false)
        }
    }


    /**
     * One observer serves all three watched settings; any change re-arms with force true, so the
     * alarm flags are recomputed from the new values.
     */
    private val mSettingObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            restartAutoSignOutTimer(true)
        }
    }

    /**
     * Resets and restarts the inactivity timer, or cancels it when delayed sign out is disabled
     * or not allowed.
     */
    override fun restartAutoSignOutTimer(force: Boolean) {
        // The setting defaults to -1, so an unset delay counts as disabled and takes the cancel
        // branch.
        val delay = secondsToReset()

        if (delay < 0) {
            Log.d(TAG, "delayed sign out disabled")
            cancelAutoSignOutTimer()
        } else if (!isAutoSignOutAllowed()) {
            Log.d(TAG, "delayed sign out is not allowed in this state")
            cancelAutoSignOutTimer()
        } else {
            Log.d(TAG, "startAutoSignOutTimer() schedule in $delay")
            // Auto logout option is enabled
            if (null != mUpdateService) {
                // inactivity alarm flags
                val activities =
                        (0xd02 or
                                (if (isAutoLoginEnabled) 0 else 512) or
                                (if (!force) Int.MIN_VALUE else 0))

                // The delay is converted from seconds to milliseconds, for example 300 becomes
                // 300000.
                mUpdateService.setInactivityAlarm(activities,
                        TIMER_RESET_ACTIVITIES,
                        TimeUnit.SECONDS.toMillis(delay.toLong()),
                        TAG,
                        mAutoSignOutPendingIntent)
                mUpdateService.setAlarmPriority(mAutoSignOutPendingIntent, 1000)
            }
        }
    }

    /**
     * Requires a non-system user (Android user id 0 is excluded) and the current video input to be
     * the IQ input.
     */
    override fun isAutoSignOutAllowed(): Boolean =
            SMARTActivityManagerUtils.getCurrentUser() != 0 &&
                mIOControlManager.currentVideoInput == mIOControlManager.iqVideoInput

    private fun cancelAutoSignOutTimer() {
        // With no update service nothing was scheduled, so there is nothing to cancel.
        if (null != mUpdateService)
            mUpdateService.cancelAlarm(mAutoSignOutPendingIntent)
    }

    private fun secondsToReset(): Int {
        return Settings.Global.getInt(mContext.contentResolver,
                "inactivity_sign_out_delay",
                -1)
    }

    /**
     * This value is read fresh on every access, from a new SMARTPersistenceSettings; an unset
     * auto-login setting reads as 0, which means disabled.
     */
    private val isAutoLoginEnabled: Boolean
        get() = SMARTPersistenceSettings(mContext).isIqEnabled && Settings.Global.getInt(mContext.contentResolver,
                "com.norletor.enableAutoLogin",
                0) != 0

    /**
     * This init block runs after the listener and observer initializers above it, so they exist
     * before they are registered; moving it earlier would register null objects.
     */
    init {
        mUpdateService = SMARTUpdateService.create(mContext)
        mIOControlManager = SMARTIOControlManager(mContext)

        registerVideoInputListener()
        registerSettingObserver()
    }

    override fun close() {
        unregisterVideoInputListener()
        unregisterSettingObserver()
    }
    private fun registerVideoInputListener() {
        // Registration and unregistration use the same default-user check, so close only removes
        // what init added.
        if (SMARTUserHandle.isDefaultUser()) {
            mIOControlManager.registerListener(mVideoInputListener)
        }
    }

    private fun unregisterVideoInputListener() {
        if (SMARTUserHandle.isDefaultUser()) {
            mIOControlManager.unregisterListener(mVideoInputListener)
        }
    }

    private fun registerSettingObserver() {
        if (SMARTUserHandle.isDefaultUser()) {
            var expectedSetting = Settings.Global.getUriFor("inactivity_sign_out_delay")
            // notifyForDescendants is true, so changes under each URI also trigger onChange.
            mContext.contentResolver.registerContentObserver(expectedSetting, true, mSettingObserver)
            expectedSetting = Settings.Global.getUriFor("com.norletor.enableAutoLogin")
            mContext.contentResolver.registerContentObserver(expectedSetting, true, mSettingObserver)
            expectedSetting = SMARTPersistenceSettings.getIqModeUri()
            mContext.contentResolver.registerContentObserver(expectedSetting, true, mSettingObserver)
        }
    }

    private fun unregisterSettingObserver() {
        if (SMARTUserHandle.isDefaultUser()) {
            // Unregistering the observer removes it from all three URIs at once.
            mContext.contentResolver.unregisterContentObserver(mSettingObserver)
        }
    }
}
