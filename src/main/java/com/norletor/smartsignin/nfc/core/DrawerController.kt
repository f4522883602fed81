package com.norletor.smartsignin.nfc.core

import com.norletor.smartsignin.nfc.services.INfcFlowManager

// provides an interface to communicate with the Drawer layout.
// implemented in LayoutDrawer
interface DrawerController {
    fun addView(view: AttachableView)
    fun showSidebar()
    /**
     * By default hiding also detaches the view; pass false to keep it attached.
     */
    fun hideSidebar(detachView: Boolean = true)
    fun hideFullscreenWindow()
    val nfcFlowManager: INfcFlowManager
}
