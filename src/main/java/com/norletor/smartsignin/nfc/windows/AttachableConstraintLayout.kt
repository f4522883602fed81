/*
 * Base ConstraintLayout for drawer-hosted views: callers assign the controller and close callback,
 * the screen type defaults to sidebar, and subclasses may override it.
 */
package com.norletor.smartsignin.nfc.windows

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.norletor.smartsignin.nfc.core.AttachableView
import com.norletor.smartsignin.nfc.core.DrawerController

abstract class AttachableConstraintLayout @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
	) : ConstraintLayout(context, attrs, defStyleAttr), AttachableView {

	override var drawerController: DrawerController? = null
	override var closeWindowListener: (() -> Unit)? = null
	override val screenType = AttachableView.ScreenType.SIDEBAR

	/**
	 * Does nothing while no controller is assigned; otherwise hides the fullscreen window before
	 * the sidebar.
	 */
	protected fun closeAllWindows() {
		drawerController?.let {
			it.hideFullscreenWindow()
			it.hideSidebar()
		}
	}
}
