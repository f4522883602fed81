/*
 * Supplies the id and channel settings that the shared base class uses, then posts a title and
 * text read from string resources.
 */
package com.norletor.smartsignin.nfc.notifications

import android.content.Context
import com.norletor.smartsignin.R

object LockPinResetNotification : Notification() {
    /**
     * A later notify with the same id replaces any earlier notification from this object.
     */
    override val notificationId: Int = 0xBABE
    override val notificationChannelId: String = "Reset lock pin"
    override val notificationChannelName: String = "Reset user's pin"
    override val description: String = "Reset lock screen pin on user's demand"

    fun notifyPinChanged(context: Context) {
        val title = context.getString(R.string.reset_lock_pin_code)
        val content = context.getString(R.string.lock_pin_was_changed)
        showNotification(context, title, content)
    }
}
