/*
 * Builds and posts a dismissible notification for subclasses, which supply only an id and the
 * channel's id, name and description. Each showNotification call looks up the NotificationManager,
 * registers the channel, builds the notification on that channel and posts it under the subclass's
 * id. The channel therefore exists before any post that targets it.
 */
package com.norletor.smartsignin.nfc.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.norletor.smartsignin.R

/**
 * Base notification class
 */
abstract class Notification {

    protected abstract val notificationId: Int

    protected abstract val notificationChannelId: String

    protected abstract val notificationChannelName: String

    protected abstract val description: String

    /**
     * Show a simple notification
     *
     * @param context   : context
     * @param title     : the notification title
     * @param content   : the actual notification text
     */
    protected fun showNotification(context: Context, title: String, content: String) {
        // The non-null cast throws if the service lookup returns null.
        val notificationManager = ContextCompat.getSystemService(
            context,
            NotificationManager::class.java
        ) as NotificationManager

        val channel = NotificationChannel(
            notificationChannelId,
            notificationChannelName,
            NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = description

        // This must come before notify. Registering an existing channel id again does not reset an
        // importance the user has changed.
        notificationManager.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(R.drawable.ic_nfc_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(false)
            .setAutoCancel(true)

        notificationManager.notify(notificationId, builder.build())
    }
}
