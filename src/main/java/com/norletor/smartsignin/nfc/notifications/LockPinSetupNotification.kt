/*
 * Fills in the id and channel details the base class needs and posts one notification whose title
 * and text come from string resources.
 */
package com.norletor.smartsignin.nfc.notifications

import android.content.Context
import com.norletor.smartsignin.R

object LockPinSetupNotification : Notification() {
    override val notificationId: Int = 0xAAAA
    override val notificationChannelId: String = "Set up lock pin"
    override val notificationChannelName: String = "Set up user's lock pin"
    override val description: String = "Set up lock screen pin on user's demand"

    /**
     * The Context is needed both to read the string resources and to reach the notification
     * service.
     */
    fun notifyPinChanged(context: Context) {
        val title = context.getString(R.string.setup_lock_pin_code)
        val content = context.getString(R.string.lock_pin_was_set)
        showNotification(context, title, content)
    }
}
