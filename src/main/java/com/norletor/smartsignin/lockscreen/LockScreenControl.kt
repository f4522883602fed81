/*
 * Process-wide singleton that coordinates locking and unlocking. It drives the overlay window,
 * persists the locked flag, hides or restores the command bar and channel picker, toggles two wake
 * locks, and reports each change to one registered listener. All public methods are synchronized
 * on the instance, so the steps of a lock and an unlock cannot interleave. The window's valid-PIN
 * callback is wired to unlockScreen, so a correct PIN entry runs the same path as an explicit
 * unlock.
 */
package com.norletor.smartsignin.lockscreen

import android.content.Context

import com.norletor.commonframework.SMARTUpdateService
import com.norletor.smartsignin.utils.SingletonHolder

class LockScreenControl private constructor(context: Context) {
    private val windowControl = WindowControl(context)
    private val ccbControl = CcbControl(context)
    private val lockscreenPref = LockScreenPreference.getInstance(context)
    private val pickerControl = ChannelPickerControl(context)
    private val updateService = SMARTUpdateService.create(context)
    /**
     * Both wake locks are null when no update service is available. Each use goes through ?., so
     * locking and unlocking still run without them.
     */
    private val mMuteAudioWakeLock: SMARTUpdateService.WakeLock?
    private val hwButtonsWakeLock: SMARTUpdateService.WakeLock?
    private var statusChangeCallback: IStatusChangeCallback? = null

    init {
        mMuteAudioWakeLock = updateService?.newWakeLock(512, TAG)
        hwButtonsWakeLock = updateService?.newWakeLock(1024, TAG)

        // Pin view stays hidden until it is requested.
        windowControl.hidePinView()

        // Takes in the method to call when a valid pin input is entered.
        windowControl.setValidPinCallback { unlockScreen() }
    }

    @Synchronized fun lockScreen() {
        windowControl.showLockScreen()
        lockscreenPref.setLockedState(true)
        ccbControl.hide()
        pickerControl.showPicker(false)
        statusChangeCallback?.onStatusChange(true)
        mMuteAudioWakeLock?.setHeldState(true)
        hwButtonsWakeLock?.setHeldState(true)
    }

    /**
     * removeLockScreen does nothing when the window is not showing, but the remaining steps still
     * run.
     */
    @Synchronized fun unlockScreen() {
        windowControl.removeLockScreen()

        // Reset the lockscreen status in prefs.
        // Clear the pin saved in prefs
        lockscreenPref.clearState()
        ccbControl.unhide()
        pickerControl.showPicker(true)
        statusChangeCallback?.onStatusChange(false)
        mMuteAudioWakeLock?.setHeldState(false)
        hwButtonsWakeLock?.setHeldState(false)
    }

    /**
     * Registers the single status listener, replacing any earlier one, and returns whether the
     * lock window is currently showing.
     */
    @Synchronized fun getLockScreenStatus(changeCallback: IStatusChangeCallback): Boolean {
        statusChangeCallback = changeCallback
        return windowControl.isShowing
    }

    @Synchronized fun clearLockScreenStatusCallback() {
        statusChangeCallback = null
    }

    @Synchronized fun showPinViewToUnlockScreen() {
        windowControl.showPinView()
    }

    @Synchronized fun resetPinViewText() {
        windowControl.resetPinViewText()
    }

    @Synchronized fun isScreenLocked(): Boolean {
        return windowControl.isShowing
    }

    @Synchronized
    fun destroy() {
        windowControl.destroy()
    }

    interface IStatusChangeCallback {
        fun onStatusChange(isLocked: Boolean)

    }

    companion object : SingletonHolder<LockScreenControl, Context>(::LockScreenControl) {
        private const val TAG = "LockScreenControl"
    }
}
