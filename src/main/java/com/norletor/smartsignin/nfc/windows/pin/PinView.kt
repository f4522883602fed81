/*
 * A PIN entry screen in the sidebar drawer: keypad presses feed a PinInputField, and its change
 * callback stores the PIN and swaps the Cancel and Next buttons. Next appears only for a PIN of 4
 * to 12 characters, and in CONFIRM mode only if it also matches the first entry. The
 * ScreenPinMode, set through the companion create, picks the header text and decides what Next and
 * Cancel do. Next can check the PIN for login or card upgrade, move from CREATE to CONFIRM, or
 * open a ScanAreaView for enrolment or re-enrolment. Detaching disposes subscriptions, drops the
 * field and keyboard callbacks and cancels the running NFC flow.
 */
package com.norletor.smartsignin.nfc.windows.pin

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norletor.homescreen.ui.RippleEffectButton
import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.notifications.PinResetNotification
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout
import com.norletor.smartsignin.nfc.windows.pin.PinView.ScreenPinMode.*
import com.norletor.smartsignin.nfc.windows.pin.view.PinInputField
import com.norletor.smartsignin.nfc.windows.pin.view.PinKeyboard
import com.norletor.smartsignin.nfc.windows.profile.ProfileView
import com.norletor.smartsignin.nfc.windows.scan.ScanAreaView

import io.reactivex.disposables.CompositeDisposable

class PinView(context: Context) : AttachableConstraintLayout(context) {

    enum class ScreenPinMode {
        ENTER_TO_UNLOCK,
        ENTER_TO_ENROLL,
        ENTER_TO_LOGIN,
        RESET,
        CREATE,
        CONFIRM,
        ENTER_TO_LOGIN_UPGRADE_CARD;
    }

    private val disposables = CompositeDisposable()
    /**
     * Holds the PIN typed in every mode except CONFIRM; login, enrolment and reset all read this
     * value, not the field.
     */
    private var enteredPin: String = ""
    /**
     * Written only in CONFIRM mode and compared against enteredPin.
     */
    private var confirmedPin: String = ""

    /**
     * Stays ENTER_TO_UNLOCK unless setScreenPinMode runs; in that mode Next only logs.
     */
    private var screenPinMode: ScreenPinMode = ENTER_TO_UNLOCK

    // The layout has to be inflated before the views below are looked up
    init {
        ConstraintLayout.inflate(context, R.layout.screen_pin_usage, this)
    }

    /**
     * These property initializers run in declaration order, after the inflating init block above,
     * so the ids resolve against the inflated layout.
     */
    private val userTitle = findViewById<TextView>(R.id.textView3)
    private val nextButton = findViewById<RippleEffectButton>(R.id.bNext)
    private val cancelButton = findViewById<RippleEffectButton>(R.id.bCancel)
    private val pinDesc = findViewById<TextView>(R.id.tvHeaderDesc)
    private val pinTitle = findViewById<TextView>(R.id.tvHeaderTitle)
    private val pinKeyboard = findViewById<PinKeyboard>(R.id.pinKeyboard)
    private val pinInputField = findViewById<PinInputField>(R.id.pinInputField)

    init {
        findViewById<View>(R.id.bCloseWindow).setOnClickListener {
            closeWindowListener?.invoke()
        }
        userTitle.text = ""

        pinInputField.clear()
        pinInputField.onPinChanged = { handlePinChanged(it) }
        pinKeyboard.pinButtonClickListener = { handlePinButtonClick(it) }
        nextButton.setOnClickListener { handleNextButtonClick() }
        cancelButton.setOnClickListener { handleCancelButtonClick() }
    }

    /**
     * Cancel wipes the field and both stored PINs. In CONFIRM it returns to CREATE, so the user
     * picks a PIN again from scratch; RESET returns to the profile view instead of closing.
     */
    private fun handleCancelButtonClick() {
        clearEnteredPin()
        when (screenPinMode) {
            ENTER_TO_UNLOCK,
            ENTER_TO_LOGIN,
            ENTER_TO_LOGIN_UPGRADE_CARD,
            ENTER_TO_ENROLL,
            CREATE -> drawerController?.hideSidebar()
            CONFIRM -> setScreenPinMode(CREATE)
            RESET -> drawerController?.addView(ProfileView.create(context))
        }
    }

    /**
     * Set the pin mode. Depending on it, show different labels or perform different actions.
     *
     * [RESET] - show "choose your new pin" instead of "enter your pin"
     * [CREATE] - choose a new PIN, which is then confirmed
     * [CONFIRM] - check is entered PIN equals [CREATE] screen
     */
    private fun setScreenPinMode(value: ScreenPinMode) {
        // Stored before the labels change so later key, Next and Cancel handlers act on the new
        // mode.
        screenPinMode = value
        when (value) {
            ENTER_TO_UNLOCK,
            ENTER_TO_LOGIN_UPGRADE_CARD ,
            ENTER_TO_LOGIN -> {
                pinTitle.setText(R.string.enter_your_pin)
                pinDesc.setText(R.string.keep_your_data_safe)
            }
            RESET -> {
                pinTitle.setText(R.string.enter_new_pin)
                pinDesc.setText(R.string.keep_your_data_safe)
            }
            CREATE -> {
                pinTitle.setText(R.string.create_your_pin)
                pinDesc.setText(R.string.keep_your_data_safe)
            }
            // ENTER_TO_ENROLL shares the confirm labels, and Next in that mode starts enrolment
            // directly without a CREATE step.
            ENTER_TO_ENROLL,
            CONFIRM -> {
                pinTitle.setText(R.string.confirm_your_pin)
                pinDesc.setText(R.string.enter_pin_to_confirm)
            }
        }

        Log.d(TAG, "Pin screen mode is: $value")
    }

    override fun onAttach() {
        // Without a controller, flow manager or profile, the title keeps the empty text set in
        // init.
        drawerController?.nfcFlowManager?.userProfile?.let { userTitle.text = it.name }
    }

    override fun onDetach() {
        disposables.dispose()
        pinInputField.onPinChanged = null
        pinKeyboard.pinButtonClickListener = null
        drawerController?.nfcFlowManager?.cancelRunningFlow()
    }

    private fun handlePinButtonClick(key: PinKeyboard.PinButtonKey) {
        // The keypad stops adding characters at MAX_PIN_LENGTH, so the field cannot grow past 12.
        if (pinInputField.pin.length < MAX_PIN_LENGTH) {
            pinInputField.addChar(key.char)
        }
    }

    private fun handleNextButtonClick() {
        // The field is cleared before acting on the mode; the actions below use the stored PIN
        // strings.
        pinInputField.clear()
        when (screenPinMode) {
            ENTER_TO_LOGIN_UPGRADE_CARD,
            ENTER_TO_LOGIN -> onPinForLoginEntered()
            CREATE -> setScreenPinMode(CONFIRM)
            ENTER_TO_ENROLL,
            CONFIRM -> onPinConfirmedForEnrolment()
            RESET -> onNewPinSet()
            ENTER_TO_UNLOCK -> {
                Log.d(TAG, "Entered PIN, moving next screen")
            }
        }
    }

    private fun clearEnteredPin() {
        pinInputField.clear()
        enteredPin = ""
        confirmedPin = ""
    }

    private fun handlePinChanged(pin: String) {
        when (screenPinMode) {
            ENTER_TO_LOGIN_UPGRADE_CARD,
            ENTER_TO_LOGIN,
            ENTER_TO_UNLOCK,
            CREATE,
            RESET,
            ENTER_TO_ENROLL -> {
                enteredPin = pin
                if (isPinValid(pin)) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }
            CONFIRM -> {
                confirmedPin = pin
                // Example: with enteredPin "1234", typing "1234" shows Next, while "123" or "1235"
                // keeps Cancel shown.
                if (isPinValid(confirmedPin) && enteredPin == confirmedPin) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }
        }
    }

    private fun showNextButton() {
        cancelButton.visibility = View.GONE
        nextButton.visibility = View.VISIBLE
    }

    private fun hideNextButton() {
        cancelButton.visibility = View.VISIBLE
        nextButton.visibility = View.GONE
    }

    private fun onPinForLoginEntered() {
        // A null result, including a missing controller or flow manager, is treated as a wrong PIN
        // and shows the incorrect-PIN hint.
        val pinResponse = drawerController?.nfcFlowManager?.decryptPin(enteredPin)
        if (pinResponse != null) {
            if (screenPinMode == ENTER_TO_LOGIN_UPGRADE_CARD) {
                // Upgrade mode hands both the decrypted response and the raw PIN to the flow
                // manager instead of opening a scan screen.
                drawerController?.nfcFlowManager?.handleUpgradCardPinValid(pinResponse, enteredPin)
            } else {
                drawerController?.addView(
                    ScanAreaView.create(
                        context,
                        ScanAreaView.ScreenMode.NFC_LOGIN,
                        pinResponse,
                        false
                    )
                )
            }
        } else {
            pinInputField.hintLabel = resources.getString(R.string.incorrect_pin)
        }
    }

    private fun onPinConfirmedForEnrolment() {
        Log.d(TAG, "Pin confirmed for enrolment")
        drawerController?.addView(
            ScanAreaView.create(
                context,
                ScanAreaView.ScreenMode.NFC_ENROLL,
                enteredPin
            )
        )
    }

    private fun onNewPinSet() {
        Log.d(TAG, "Entered new PIN. Show notification that PIN has been changed")

        // With no drawer controller, a new PIN is neither applied nor announced.
        val controller = drawerController ?: return
        // A user with an NFC tag must rescan it with the new PIN; otherwise the change is only
        // announced and the sidebar closes.
        if (controller.nfcFlowManager?.userHasNfcTag == true) {
            controller.addView(
                ScanAreaView.create(
                    context,
                    ScanAreaView.ScreenMode.NFC_RE_ENROLL,
                    enteredPin
                )
            )
        } else {
            PinResetNotification.notifyPinChanged(context)
            controller.hideSidebar()
        }

    }

    companion object {
        private const val DEBUG = false
        private const val TAG = "PinView"
        private const val MIN_PIN_LENGTH = 4
        private const val MAX_PIN_LENGTH = 12

        private fun isPinValid(pin: String): Boolean {
            // The range is inclusive on both ends: 3 characters is invalid, 4 and 12 are valid, 13
            // is invalid.
            return pin.length in MIN_PIN_LENGTH until MAX_PIN_LENGTH + 1
        }

        fun create(
            context: Context,
            screen: ScreenPinMode
        ): PinView {
            // The mode is applied after construction so setScreenPinMode sets the header labels;
            // building a PinView directly leaves ENTER_TO_UNLOCK without these label updates.
            return PinView(context).apply {
                setScreenPinMode(screen)
            }
        }
    }
}
