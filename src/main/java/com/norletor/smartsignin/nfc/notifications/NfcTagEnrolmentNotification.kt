/*
 * Gives the base class a fixed id and channel and posts one notification built from two string
 * resources.
 */
package com.norletor.smartsignin.nfc.notifications

import android.content.Context
import com.norletor.smartsignin.R

object NfcTagEnrolmentNotification : Notification() {

    override val notificationId: Int = 0xFADE
    /**
     * Here the channel id and the channel name shown to the user are the same string.
     */
    override val notificationChannelId: String = "NFC tag enrollment"
    override val notificationChannelName: String = "NFC tag enrollment"
    override val description: String = "User just enrolled new NFC tag"

    fun showTagWasAdded(context: Context) {
        val title = context.getString(R.string.add_nfc_tag)
        val content = context.getString(R.string.added_nfc_tag)
        showNotification(context, title, content)
    }
}
