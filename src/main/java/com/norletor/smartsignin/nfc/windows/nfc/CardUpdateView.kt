/*
 * Card-update prompt shown in the sidebar: init inflates the layout, caches its views, then sets
 * texts and click handlers. Cancel and close both call the close callback, while OK hands the
 * upgrade to the controller's NFC flow manager.
 */
package com.norletor.smartsignin.nfc.windows.nfc

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout

class CardUpdateView(
  context: Context,
  enroll: Boolean = false
) : AttachableConstraintLayout(context) {

  private val title: TextView
  private val titleDescription: TextView
  private val message: TextView
  private val negativeButton: Button
  private val positiveButton: Button
  private val closeButton: View

  init {
    inflate(context, R.layout.card_update, this)
    title = findViewById(R.id.tvHeaderTitle)
    titleDescription = findViewById(R.id.tvHeaderDesc)
    message = findViewById(R.id.messageText)
    negativeButton = findViewById(R.id.cancel)
    positiveButton = findViewById(R.id.ok)
    closeButton = findViewById(R.id.bCloseWindow)
    setupTextAndButtons(enroll)
  }

  /**
   * The enroll flag selects only the message text; the header description keeps its layout text.
   */
  private fun setupTextAndButtons(enroll: Boolean) {
    title.text = context.getString(R.string.card_update_required_title)

    message.text = if (enroll) context.getString(R.string.card_update_message_enroll)
    else context.getString(R.string.card_update_message)

    negativeButton.setOnClickListener { closeWindowListener?.invoke() }
    closeButton.setOnClickListener { closeWindowListener?.invoke() }
    // Callbacks read the controller at click time, so assigning it after construction still takes
    // effect; a null controller or manager makes the tap do nothing.
    positiveButton.setOnClickListener { drawerController?.nfcFlowManager?.handleUpgradeCard() }
  }

  override fun onAttach() = Unit

  override fun onDetach() = Unit
}
