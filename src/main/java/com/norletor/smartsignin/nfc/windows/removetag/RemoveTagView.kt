/*
 * Confirmation window for removing an NFC tag. Remove asks the drawer's flow manager to deactivate
 * the tag, Cancel adds a ProfileView, and the close button invokes closeWindowListener. Flow
 * results are handled only between onAttach and onDetach, where the listener is added and removed.
 * A successful deactivation shows a notification before closeAllWindows; failure and
 * nothing-to-deactivate just close.
 */
package com.norletor.smartsignin.nfc.windows.removetag

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.notifications.TagDeactivationNotification
import com.norletor.smartsignin.nfc.services.NfcFlowResult
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout
import com.norletor.smartsignin.nfc.windows.profile.ProfileView

class RemoveTagView(context: Context) : AttachableConstraintLayout(
    context
) {

    /**
     * Held in a field so the same lambda instance is passed to both addListener and
     * removeListener.
     */
    private val nfcLoginListener = { flowResult: NfcFlowResult ->
        Log.d(TAG, "Handling flow result: $flowResult")

        when (flowResult) {
            NfcFlowResult.DEACTIVATED_SUCCESSFULLY -> {
                TagDeactivationNotification.showTagDeleted(context)

                closeAllWindows()
            }
            NfcFlowResult.DEACTIVATE_FAILURE -> {
                closeAllWindows()
            }
            NfcFlowResult.DEACTIVATE_NOTHING -> {
                closeAllWindows()
            }
            else -> {
                // Any other result is only logged and leaves the window open.
                Log.d(TAG, "Flow not implemented")
            }
        }
    }

    init {
        inflate(context, R.layout.screen_remove_tag, this)

        findViewById<TextView>(R.id.tvHeaderTitle).setText(R.string.want_to_remove_nfc_tag)
        findViewById<TextView>(R.id.tvHeaderDesc).setText(R.string.remove_nfc_tag_warning)

        findViewById<View>(R.id.bCloseWindow).setOnClickListener {
            closeWindowListener?.invoke()
        }

        findViewById<View>(R.id.bRemove).setOnClickListener {
            handleRemoveButtonClick()
        }
        findViewById<View>(R.id.bCancel).setOnClickListener {
            handleCancelButtonClick()
        }
    }

    companion object {
        private const val TAG = "RemoveTagView"

        fun create(context: Context): RemoveTagView {
            return RemoveTagView(context)
        }
    }

    override fun onAttach() {
        // With no drawerController or flow manager, nothing is registered and results are never
        // received.
        drawerController?.nfcFlowManager?.addListener(nfcLoginListener)
    }

    override fun onDetach() {
        drawerController?.nfcFlowManager?.removeListener(nfcLoginListener)
    }

    private fun handleRemoveButtonClick() {
        Log.d(TAG, "Clicked Remove NFC tag button")

        // The outcome arrives asynchronously through nfcLoginListener, not as a return value.
        drawerController?.nfcFlowManager?.deactivateTag()
    }

    private fun handleCancelButtonClick() {
        // This view is not removed here.
        drawerController?.addView(ProfileView.create(context))
    }
}
