/*
 * Entry point for lock-screen actions. It decides whether a PIN must be created before locking,
 * and forwards lock, unlock and PIN-view requests to the shared LockScreenControl and to its own
 * PinViewPresenter.
 */
package com.norletor.smartsignin.lockscreen

import android.content.Context

import com.norletor.smartsignin.lockscreen.views.PinView
import com.norletor.smartsignin.lockscreen.views.PinViewPresenter
import com.norletor.smartsignin.nfc.services.pin.PinCodeService

class LockScreenFlowManager(private val context: Context) {

    private val lockScreenControl = LockScreenControl.getInstance(context)
    private var pinViewPresenter = PinViewPresenter(context)
    private val pinCodeService = PinCodeService(context)

    fun lockScreen() {
        // Without a stored PIN the screen is not locked yet. The create-PIN view is shown instead,
        // and locking is left to pinSetCallback.
        if (pinCodeService.hasPin())
            lockScreenControl.lockScreen()
        else {
            pinViewPresenter.pinSetCallback = {
                lockScreenControl.lockScreen()
            }
            pinViewPresenter.showPinView(PinView.ScreenPinMode.ENTER_TO_CREATE)
        }
    }

    fun unlockScreen() {
        lockScreenControl.unlockScreen()
    }

    fun showPinViewToReset() {
        pinViewPresenter.showPinView(PinView.ScreenPinMode.ENTER_TO_RESET)
        // Clears any lock callback left pending by lockScreen, so finishing the reset flow does
        // not lock the screen.
        pinViewPresenter.pinSetCallback = null
    }

    fun showPinViewToCreateToSetup() {
        pinViewPresenter.showPinView(PinView.ScreenPinMode.ENTER_TO_CREATE_TO_SETUP)
        pinViewPresenter.pinSetCallback = null
    }

    fun showPinViewToUnlockScreen() {
        lockScreenControl.showPinViewToUnlockScreen()
    }

    fun isScreenLocked(): Boolean {
        return lockScreenControl.isScreenLocked()
    }

    fun resetPinViewText() {
        // Both the lock window's PIN view and the presenter's own PIN view are cleared.
        lockScreenControl.resetPinViewText()
        pinViewPresenter.resetPinViewText()
    }

    fun destroy() {
        pinViewPresenter.destroy()
        lockScreenControl.destroy()
    }

    fun handleHomeButtonClick() {
        pinViewPresenter.handleHomeButtonClick()
    }
}
