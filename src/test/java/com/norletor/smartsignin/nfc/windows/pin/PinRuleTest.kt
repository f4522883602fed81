/*
 * Drives a CREATE-mode PinView by clicking its keypad views, idling the main looper after each
 * click so posted work runs. It then reads the PinInputField's pin and the Next button's
 * visibility. As the assertions show, symbols enter the field as letters: rainbow R, moon M, star
 * S, balloon B, clever C, heart H.
 */
package com.norletor.smartsignin.nfc.windows.pin

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.windows.pin.view.PinInputField
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinRuleTest {
    private val view = PinView.create(RuntimeEnvironment.getApplication(), PinView.ScreenPinMode.CREATE)

    private fun press(vararg ids: Int) = ids.forEach {
        view.findViewById<View>(it).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val next get() = view.findViewById<View>(R.id.bNext).visibility

    @Test
    fun pinTakesFourToTwelveOfTheKeypadSymbols() {
        press(R.id.vRainbow, R.id.lPinButton1, R.id.vMoon)
        // Three symbols are too few, so Next stays hidden until the fourth.
        assertEquals(View.GONE, next)
        press(R.id.vStar)
        assertEquals(View.VISIBLE, next)
        assertEquals("R1MS", view.findViewById<PinInputField>(R.id.pinInputField).pin)
        press(R.id.vBalloon, R.id.vClever, R.id.vHeart, R.id.lPinButton0, R.id.lPinButton9, R.id.lPinButton2, R.id.lPinButton3, R.id.lPinButton4)
        // Twelve symbols are already in, R1MS plus eight more, so this thirteenth press is dropped
        // and the pin stays twelve long.
        press(R.id.lPinButton5)
        assertEquals("R1MSBCH09234", view.findViewById<PinInputField>(R.id.pinInputField).pin)
        // Next asks for the same PIN again; another one keeps Next hidden.
        press(R.id.bNext)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirm_your_pin), view.findViewById<TextView>(R.id.tvHeaderTitle).text)
        // Entering only the first four symbols of the twelve-symbol PIN still leaves Next hidden.
        press(R.id.vRainbow, R.id.lPinButton1, R.id.vMoon, R.id.vStar)
        assertEquals(View.GONE, next)
    }
}
