package com.norletor.smartsignin.lockscreen

import android.content.Context

import com.norletor.commoncommandbar.CommonCommandBarManager

class CcbControl(val context: Context) {
    private val manager = CommonCommandBarManager(context)

    /**
     * Hides the bar and also layers an empty overlay over it; unhide removes that overlay.
     */
    fun hide() {
        manager.setBarVisibility(false)
        // Register an empty overlay on top of the common command bar.
        manager.registerOverlay(context, null, null, null)
    }

    fun unhide() {
        manager.unregisterOverlay()
    }
}
