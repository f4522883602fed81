/*
 * Keeps a typed PIN and shows it masked, one bullet per character, with a hint label and a
 * backspace control. Every edit (addChar, clear, backspace tap or long press) is posted to
 * uiHandler. Posted edits run later, in call order, and all go through updatePinLabel, which
 * redraws the mask, calls onPinChanged and resets the text color. So pin read right after addChar
 * returns has not changed yet.
 */
package com.norletor.smartsignin.nfc.windows.pin.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.norletor.smartsignin.R

class PinInputField @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The no-argument Handler uses the looper of the thread that builds the view, so every posted
     * edit runs on that thread.
     */
    private val uiHandler = Handler()
    private val pinInput: TextView
    private val label: TextView
    private val pinBackspace: View
    private val pinInputValidColor: Int
    private val pinInputInvalidColor: Int

    var pin: String = ""
        private set

    var onPinChanged: ((String) -> Unit)? = null
    // Only the label view is updated; the stored value is left unchanged
    var hintLabel: String = ""
        set(value) = label.setText(value)

    init {
        inflate(context, R.layout.l_pin_input, this)
        pinInput = findViewById(R.id.tvPin)
        label = findViewById(R.id.tvLabel)
        label.setText(resources.getString(R.string.min_4_symbols))
        pinBackspace = findViewById(R.id.ivPinBackspace)
        pinBackspace.setOnClickListener { deleteLastChar() }
        // A long press wipes the whole PIN, and returning true consumes the press so the
        // short-click backspace does not also fire.
        pinBackspace.setOnLongClickListener {
            clear()
            return@setOnLongClickListener true
        }
        pinInputValidColor = ContextCompat.getColor(context, R.color.colorWhite)
        pinInputInvalidColor = ContextCompat.getColor(context, R.color.colorLightRed)
    }

    fun highlightPinValidity(isValid: Boolean) {
        uiHandler.post { pinInput.setTextColor(if (isValid) pinInputValidColor else pinInputInvalidColor) }
    }

    fun updateLabel(text: String) {
        label.text = text
    }

    fun addChar(c: Char) {
        uiHandler.post {
            // Starting a new PIN puts back the default hint, replacing any text set through
            // updateLabel or hintLabel.
            if (pin.isEmpty()) {
                label.setText(resources.getString(R.string.min_4_symbols))
            }
            pin += c
            updatePinLabel()
        }
    }

    fun clear() {
        uiHandler.post {
            pin = ""
            updatePinLabel()
        }
    }

    private fun deleteLastChar() {
        uiHandler.post {
            // Backspace on an empty PIN does nothing and skips the callback, while clear() always
            // notifies, even when the PIN is already empty.
            if (pin.isNotEmpty()) {
                pin = pin.dropLast(1)
                updatePinLabel()
            }
        }
    }

    private fun updatePinLabel() {
        pinInput.text = buildString {
            // For example, a pin of "1234" is shown as four bullets, so the digits never reach the
            // visible text.
            repeat(pin.length) { append('•') }
        }
        // A highlightPinValidity call made inside this callback is only posted, so it runs after
        // the color reset on the next line and its color stays.
        onPinChanged?.invoke(pin)
        pinInput.setTextColor(pinInputValidColor)
    }
}
