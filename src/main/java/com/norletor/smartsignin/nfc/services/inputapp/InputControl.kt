/*
 * Answers whether the display is on an external input by comparing two values from the platform IO
 * control manager, which is created once per instance.
 */
package com.norletor.smartsignin.nfc.services.inputapp

import android.content.Context
import com.norletor.commonframework.SMARTIOControlManager

/**
 * The display's video input.
 */
class InputControl(context: Context) {
    private val ioControlManager = SMARTIOControlManager(context)

    /**
     * True while the display shows an external video input instead of the board's own (iQ) one.
     */
    fun isOnExternalInput(): Boolean =
        ioControlManager.currentVideoInput != ioControlManager.iqVideoInput
}
