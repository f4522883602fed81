/*
 * Shows one keypad key by inflating its layout into itself and writing a large digit and a smaller
 * letter caption into two child text views through the setters.
 */
package com.norletor.smartsignin.nfc.windows.pin.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norletor.smartsignin.R

class PinButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val tvKeyboardDigit: TextView
    private val tvKeyboardLetters: TextView

    init {
        // Passing this as root attaches the layout's children here, so the findViewById calls
        // below must follow it or they would find nothing.
        inflate(context, R.layout.l_pin_keyboard_button, this)
        tvKeyboardDigit = findViewById(R.id.tvKeyboardDigit)
        tvKeyboardLetters = findViewById(R.id.tvKeyboardLetters)
    }

    fun setDigitText(label: String) {
        tvKeyboardDigit.text = label
    }

    fun setLetterText(label: String) {
        tvKeyboardLetters.text = label
    }
}
