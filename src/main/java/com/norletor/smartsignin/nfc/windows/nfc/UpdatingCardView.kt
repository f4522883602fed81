/*
 * Fullscreen progress screen that shows an updating-card message and does nothing on attach or
 * detach.
 */
package com.norletor.smartsignin.nfc.windows.nfc

import android.content.Context
import android.widget.TextView

import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.core.AttachableView
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout

class UpdatingCardView(context: Context) : AttachableConstraintLayout(context) {

	private val message: TextView

	init {
		inflate(context, R.layout.update_card_progress, this)
		message = findViewById(R.id.message)
		message.text = context.getString(R.string.updating_id_card)
	}

	/**
	 * Overrides the base layout's sidebar default, marking this screen as fullscreen.
	 */
	override val screenType = AttachableView.ScreenType.FULLSCREEN

	override fun onAttach() = Unit

	override fun onDetach() = Unit
}
