/*
 * Declares the id and channel for one notification and posts it through the base class, with the
 * title and text taken from string resources.
 */
package com.norletor.smartsignin.nfc.notifications

import android.content.Context
import com.norletor.smartsignin.R

object UpgradeCardNotification : Notification() {
    override val notificationId: Int = 0xFB00
    override val notificationChannelId: String = "Upgrade Card"
    override val notificationChannelName: String = "Upgrade Card"
    override val description: String = "Upgrade SMART ID Card to match display tap mode"

    /**
     * Each call registers the channel again before posting.
     */
    fun show(context: Context) {
        val title = context.getString(R.string.manage_id_card)
        val content = context.getString(R.string.id_card_updated)
        showNotification(context, title, content)
    }
}
