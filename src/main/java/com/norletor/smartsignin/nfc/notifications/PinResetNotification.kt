/*
 * Gives the base class an id and channel details and posts a notification whose title and text are
 * string resources.
 */
package com.norletor.smartsignin.nfc.notifications

import android.content.Context
import com.norletor.smartsignin.R

object PinResetNotification : Notification() {
    /**
     * This differs from the other ids in these objects, so their notifications do not replace one
     * another.
     */
    override val notificationId: Int = 0XFACE
    override val notificationChannelId: String = "Reset pin"
    override val notificationChannelName: String = "Reset user's pin"
    override val description: String = "Reset pin on user's demand"

    fun notifyPinChanged(context: Context) {
        val title = context.getString(R.string.reset_pin_code)
        val content = context.getString(R.string.pin_was_changed)
        showNotification(context, title, content)
    }
}
