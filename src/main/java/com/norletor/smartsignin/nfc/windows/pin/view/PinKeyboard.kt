/*
 * Builds the PIN pad from one inflated layout: ten PinButton digit keys and six plain views for
 * symbol keys. Each click reports a fixed PinButtonKey through pinButtonClickListener. The
 * keyboard keeps no entered text of its own. It only turns taps into keys, and whoever sets the
 * listener decides what to do with them.
 */
package com.norletor.smartsignin.nfc.windows.pin.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.norletor.smartsignin.R

class PinKeyboard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each key is a singleton object carrying one char: '0' to '9' for the digit keys and a
     * capital letter for each symbol view. Because the class is sealed, a when over PinButtonKey
     * can cover every key without an else branch.
     */
    sealed class PinButtonKey(val char: Char) {
        object Zero: PinButtonKey('0')
        object One: PinButtonKey('1')
        object Two: PinButtonKey('2')
        object Three: PinButtonKey('3')
        object Four: PinButtonKey('4')
        object Five: PinButtonKey('5')
        object Six: PinButtonKey('6')
        object Seven: PinButtonKey('7')
        object Eight: PinButtonKey('8')
        object Nine: PinButtonKey('9')
        object Rainbow: PinButtonKey('R')
        object Balloon: PinButtonKey('B')
        object Clever: PinButtonKey('C')
        object Heart: PinButtonKey('H')
        object Star: PinButtonKey('S')
        object Moon: PinButtonKey('M')
    }

    /**
     * Each click reads this at tap time rather than at setup, so it can be assigned or replaced
     * after construction; while it is null, taps are dropped.
     */
    var pinButtonClickListener: ((PinButtonKey) -> Unit)? = null

    init {
        inflate(context, R.layout.l_pin_keyboard, this)
        // These lookups must follow inflate. Each id must exist in l_pin_keyboard. The lPinButton
        // ids must also be PinButton instances, or the typed assignments below fail while the view
        // is built.
        val vRainbow: View = findViewById(R.id.vRainbow)
        vRainbow.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Rainbow) }

        val vBalloon: View = findViewById(R.id.vBalloon)
        vBalloon.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Balloon) }

        val vClever: View = findViewById(R.id.vClever)
        vClever.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Clever) }

        val vHeart: View = findViewById(R.id.vHeart)
        vHeart.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Heart) }

        val vStar: View = findViewById(R.id.vStar)
        // vStar reports Star, whose char is 'S'.
        vStar.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Star) }

        val vMoon: View = findViewById(R.id.vMoon)
        vMoon.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Moon) }

        // Digit keys show their digit plus a letter caption, but the caption is display only: the
        // click reports just the digit key.
        val pinButton1: PinButton = findViewById(R.id.lPinButton1)
        pinButton1.setDigitText("1")
        // Keys 1 and 0 get an empty caption, so only their digit shows.
        pinButton1.setLetterText("")
        pinButton1.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.One) }

        val pinButton2: PinButton = findViewById(R.id.lPinButton2)
        pinButton2.setDigitText("2")
        pinButton2.setLetterText("ABC")
        pinButton2.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Two) }

        val pinButton3: PinButton = findViewById(R.id.lPinButton3)
        pinButton3.setDigitText("3")
        pinButton3.setLetterText("DEF")
        pinButton3.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Three) }

        val pinButton4: PinButton = findViewById(R.id.lPinButton4)
        pinButton4.setDigitText("4")
        pinButton4.setLetterText("GHI")
        pinButton4.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Four) }

        val pinButton5: PinButton = findViewById(R.id.lPinButton5)
        pinButton5.setDigitText("5")
        pinButton5.setLetterText("JKL")
        pinButton5.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Five) }

        val pinButton6: PinButton = findViewById(R.id.lPinButton6)
        pinButton6.setDigitText("6")
        pinButton6.setLetterText("MNO")
        pinButton6.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Six) }

        val pinButton7: PinButton = findViewById(R.id.lPinButton7)
        pinButton7.setDigitText("7")
        pinButton7.setLetterText("PQRS")
        pinButton7.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Seven) }

        val pinButton8: PinButton = findViewById(R.id.lPinButton8)
        pinButton8.setDigitText("8")
        pinButton8.setLetterText("TUV")
        pinButton8.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Eight) }

        val pinButton9: PinButton = findViewById(R.id.lPinButton9)
        pinButton9.setDigitText("9")
        pinButton9.setLetterText("WXYZ")
        pinButton9.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Nine) }

        // Zero is wired last, after the other nine digit keys, and reports PinButtonKey.Zero,
        // whose char is '0'.
        val pinButton0: PinButton = findViewById(R.id.lPinButton0)
        pinButton0.setDigitText("0")
        pinButton0.setLetterText("")
        pinButton0.setOnClickListener { pinButtonClickListener?.invoke(PinButtonKey.Zero) }
    }
}
