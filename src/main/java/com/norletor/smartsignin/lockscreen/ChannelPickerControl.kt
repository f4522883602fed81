/*
 * Shows or hides the channel picker by setting the home button mode through a system binder
 * service that is looked up once, at construction.
 */
package com.norletor.smartsignin.lockscreen

import android.content.Context
import android.os.IBinder
import android.os.ISMARTIOControlBSqService

import com.norletor.commonframework.HomeButtonMode

class ChannelPickerControl(val context: Context) {

    private var ioControl: ISMARTIOControlBSqService? = null

    init {
        val binder = context.getSystemService("SMARTIOControlBSqService") as IBinder
        ioControl = ISMARTIOControlBSqService.Stub.asInterface(binder)
    }

    fun showPicker(showPicker: Boolean) {
        // Show/Hide the channel picker by switching the home button mode
        val mode = if (showPicker) HomeButtonMode.VISIBLE else HomeButtonMode.INVISIBLE
        // If the binder yields no interface, ioControl stays null and the mode change is skipped.
        ioControl?.setHomeButtonMode(mode, context.packageName)
    }
}
