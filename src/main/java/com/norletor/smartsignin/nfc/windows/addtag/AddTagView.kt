/*
 * Sidebar screen that asks the user to hold an NFC card, and offers sign-in or adding a new tag
 * depending on whether a user is signed in. Sign-in errors arrive through the shared message
 * handler, whose listener is set in onAttach and cleared in onDetach.
 */
package com.norletor.smartsignin.nfc.windows.addtag

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.norletor.commonframework.nfc.NfcUi
import com.norletor.silentclient.SilentAction
import com.norletor.silentclient.SilentMessageHandler
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout
import com.norletor.smartsignin.nfc.windows.pin.PinView

class AddTagView(context: Context) : AttachableConstraintLayout(context) {

	private val tapAreaImg: AppCompatImageView
	/**
	 * Read once, on first use during init, from the application object; the cast fails unless the
	 * application is a SmartSignInApp.
	 */
	private val showNfcUiV2: Boolean by lazy { (context.applicationContext as SmartSignInApp).isNfcV2 }
	private val addNewTag: View
	private val signIn: View
	private val silentMessageHandler = SilentMessageHandler()

	companion object {
		private const val TAG = "AddTagView"

		// Use this rather than the bare constructor, because updateScreen runs only here; the
		// constructor alone leaves visibility as inflated.
		fun create(context: Context, signedUser: Boolean): AddTagView {
			val result = AddTagView(context)
			result.updateScreen(signedUser)
			return result
		}
	}

	override fun onAttach() {
		silentMessageHandler.setListener { action, code, message ->
			Log.d(TAG, "silentMessageHandler $action $code $message")
			// The sidebar is hidden, keeping this view attached, before the error is shown.
			drawerController?.hideSidebar(detachView = false)
			NfcUi.showError(context.applicationContext, code, action, message)
		}
	}

	override fun onDetach() {
		silentMessageHandler.setListener(null)
	}

	init {
		inflate(context, R.layout.screen_add_tag, this)

		addNewTag = findViewById<View>(R.id.bAddNewTag).apply {
			setOnClickListener { openPinScreen() }
		}
		tapAreaImg = findViewById(R.id.ivBoard)
		// The V2 flag swaps both the tap-area image and the hint text; otherwise the image keeps
		// its layout default.
		if (showNfcUiV2) {
			tapAreaImg.setImageResource(R.drawable.ic_nfc_tap_area_v2)
			findViewById<TextView>(R.id.tvHeaderDesc).setText(R.string.hold_nfc_card_v2)
		} else {
			findViewById<TextView>(R.id.tvHeaderDesc).setText(R.string.hold_nfc_card)
		}
		signIn = findViewById<View>(R.id.bSignIn).apply {
			setOnClickListener { openSignIn() }
		}
		findViewById<View>(R.id.bCloseWindow).apply {
			setOnClickListener { closeWindowListener?.invoke() }
		}
		findViewById<TextView>(R.id.tvHeaderTitle).setText(R.string.already_set_up)
	}

	/**
	 * Signed-in users see only add-tag, with step one, its icon and the connecting line hidden;
	 * signed-out users see sign-in and step one instead.
	 */
	private fun updateScreen(signedUser: Boolean) {
		val stepOne = findViewById<View>(R.id.tvStepOne)
		val v12Line = findViewById<View>(R.id.v12Line)
		val ivStepOne = findViewById<View>(R.id.ivStepOne)
		if (signedUser) {
			signIn.visibility = View.GONE
			addNewTag.visibility = View.VISIBLE
			stepOne.visibility = View.GONE
			v12Line.visibility = View.GONE
			ivStepOne.visibility = View.GONE
		} else {
			signIn.visibility = View.VISIBLE
			addNewTag.visibility = View.GONE
			stepOne.visibility = View.VISIBLE
			v12Line.visibility = View.VISIBLE
			ivStepOne.visibility = View.VISIBLE
		}
	}

	/**
	 * Keeps this view attached while hiding the sidebar, so onDetach does not clear the error
	 * listener before sign-in reports back.
	 */
	private fun openSignIn() {
		drawerController?.hideSidebar(detachView = false)
		SilentAction.startSignIn(context, silentMessageHandler)
	}

	/**
	 * Adds a PIN screen in create mode through the controller; nothing happens if no controller is
	 * assigned.
	 */
	private fun openPinScreen() {
		drawerController?.addView(PinView.create(context, PinView.ScreenPinMode.CREATE))
	}
}
