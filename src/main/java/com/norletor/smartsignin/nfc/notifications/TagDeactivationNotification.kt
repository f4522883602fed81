/*
 * Posts a notification built from two string resources through the base class, which uses the id
 * and channel settings declared here.
 */
package com.norletor.smartsignin.nfc.notifications

import android.content.Context
import com.norletor.smartsignin.R

/**
 * Notification shown when an NFC tag has been removed
 */
object TagDeactivationNotification : Notification() {
    override val notificationId: Int = 0XC0FE
    override val notificationChannelId: String = "Remove tag"
    override val notificationChannelName: String = "Removing NFC tag"
    override val description: String = "Removing NFC tag on user's demand"

    fun showTagDeleted(context: Context) {
        // Reading through context.resources returns the same strings as context.getString.
        val title = context.resources.getString(R.string.remove_nfc_tag)
        val content = context.resources.getString(R.string.nfc_tag_was_removed)
        showNotification(context, title, content)
    }
}
