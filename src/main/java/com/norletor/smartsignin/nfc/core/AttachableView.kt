package com.norletor.smartsignin.nfc.core

// Interface for windows that can be shown in the drawer
interface AttachableView {

    // Defines how the view is shown.
    enum class ScreenType {SIDEBAR, FULLSCREEN}

    var drawerController: DrawerController?
    var closeWindowListener: (() -> Unit)?
    val screenType: ScreenType

    fun onAttach(): Unit
    fun onDetach(): Unit
}
