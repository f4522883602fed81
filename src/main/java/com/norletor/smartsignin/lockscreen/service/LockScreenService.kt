/*
 * Runs as a sticky started service that turns boolean intent extras into calls on
 * LockScreenFlowManager. Callers use the companion helpers to start it with one extra set to true.
 * onStartCommand checks the extras in a fixed priority order and runs only the first match,
 * falling back to checkIfNeedToLock when none matches. onCreate builds the PIN service, flow
 * manager and preference instance that every later command relies on, and onDestroy hands teardown
 * to the flow manager.
 */
package com.norletor.smartsignin.lockscreen.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.lockscreen.LockScreenFlowManager
import com.norletor.smartsignin.lockscreen.LockScreenPreference
import com.norletor.smartsignin.lockscreen.isBootComplete
import com.norletor.smartsignin.nfc.services.pin.IPinCodeService
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import timber.log.Timber

class LockScreenService : Service() {

    companion object {

        const val LOCKSCREEN_EXTRA_HOME_BUTTON_CLICK = "home_button"

        /**
         * The flag picks the key: isReset = true sends "reset_pin" = true, which onStartCommand
         * routes to showPinViewToReset; false sends "create_pin" = true, routed to
         * showPinViewToCreateToSetup.
         */
        fun startLockScreenServiceForPinInput(context: Context, isReset: Boolean) {
            var extra = "create_pin"
            if (isReset) {
                extra = "reset_pin"
            }
            startService(context, extra, true)
        }

        /**
         * Any exception from context.startService is logged and swallowed, so callers get no
         * signal that the service did not start.
         */
        fun startService(context: Context, extra: String, value: Boolean) {
            try {
                val intent = Intent(context, LockScreenService::class.java).apply {
                    putExtra(extra, value)
                }
                context.startService(intent)
            } catch (e: Exception) {
                Timber.e(e, "Exception starting lockscreen service for: $extra")
            }
        }
    }

    private lateinit var pinCodeService: IPinCodeService
    private lateinit var lockPreferences: LockScreenPreference
    private lateinit var lockScreenFlowManager: LockScreenFlowManager

    override fun onCreate() {
        super.onCreate()
        pinCodeService = PinCodeService(this)
        lockScreenFlowManager = LockScreenFlowManager(this)
        lockPreferences = LockScreenPreference.getInstance(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        lockScreenFlowManager.destroy()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Timber.d("onStartCommand $intent")
        // A null intent gets no handling, but the service still asks to stay sticky.
        if (intent == null) {
            return START_STICKY
        }

        when {
            // The branch order sets priority: an intent carrying both "lock_screen" and
            // "reset_pin" as true only locks the screen.
            showLockScreen(intent) -> lockScreenFlowManager.lockScreen()
            needPinReset(intent) -> lockScreenFlowManager.showPinViewToReset()
            needPinCreateToSetup(intent) -> lockScreenFlowManager.showPinViewToCreateToSetup()
            resetPinViewText(intent) -> lockScreenFlowManager.resetPinViewText()
            homeButtonPressed(intent) -> lockScreenFlowManager.handleHomeButtonClick()
            else -> checkIfNeedToLock()
        }

        return START_STICKY
    }

    private fun checkIfNeedToLock() {
        val bootComplete = isBootComplete(this@LockScreenService)

        // Re-locks only when isBootComplete returns true and the preference still holds the locked
        // flag, which the boot receiver clears.
        if (bootComplete && lockPreferences.isLocked) {
            // Device is still marked as locked, so show the lock screen again
            lockScreenFlowManager.lockScreen()
            return
        } else if (SMARTUserHandle.isDefaultUser()) {
            // Reached only when not re-locking, and the PIN is erased only when isDefaultUser
            // returns true.
            pinCodeService.erasePin()
        }
    }

    /**
     * Each predicate is true only when its extra is present and set to true; an extra set to false
     * counts the same as a missing one.
     */
    private fun needPinReset(intent: Intent) = intent.hasExtra("reset_pin") &&
            intent.getBooleanExtra("reset_pin", false)

    private fun needPinCreateToSetup(intent: Intent) = intent.hasExtra("create_pin") &&
            intent.getBooleanExtra("create_pin", false)

    private fun showLockScreen(intent: Intent) = intent.hasExtra("lock_screen") &&
            intent.getBooleanExtra("lock_screen", false)

    private fun resetPinViewText(intent: Intent) = intent.hasExtra("reset_pin_text") &&
            intent.getBooleanExtra("reset_pin_text", false)

    /**
     * The key is a public constant, so other callers can pass the same value to startService.
     */
    private fun homeButtonPressed(intent: Intent) = intent.hasExtra(LOCKSCREEN_EXTRA_HOME_BUTTON_CLICK) &&
            intent.getBooleanExtra(LOCKSCREEN_EXTRA_HOME_BUTTON_CLICK, false)
}
