/*
 * Asks the foreground user, through a high-priority notification with Ignore and Remount actions,
 * whether to remount USB volumes that are not accessible to them, and then runs the remount. One
 * broadcast receiver registered in init drives the flow: user-switch broadcasts and the
 * notification's own action broadcasts lead to a check, a prompt, a progress notice and a result.
 * Construction checks the current user straight away, so the channel must exist first. The prompt
 * and the progress notice use separate ids, so either can be cancelled alone.
 */
package com.norletor.smartsignin.managers

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SMARTBuild
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norletor.commonframework.SMARTUsbStorage
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.R
import java.util.concurrent.atomic.AtomicInteger

@TargetApi(Build.VERSION_CODES.P)
class UsbRemountManager(private val context: Context) {
    /**
     * Gates only the debug logs; remount failures are logged with Log.e whatever this is.
     */
    private val debug = SMARTBuild.isLogEnabled("signin.remount")
    private val notificationManager = NotificationManagerCompat.from(context)
    private val usbStorage = SMARTUsbStorage(context)
    private val handler = Handler(Looper.getMainLooper())

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_USER_FOREGROUND -> {
                    // The user id comes from SMARTUserHandle, not from the broadcast's extras.
                    val userId = SMARTUserHandle.getUserHandle()
                    onUserForeground(userId)
                }
                ACTION_PERFORM_USB_REMOUNT -> {
                    // A broadcast without the extra reads as -1 and is dropped.
                    val userId = intent.getIntExtra(EXTRA_USER_ID, -1)
                    if (userId != -1) {
                        remountNotAccessibleVolumes(userId)
                    }
                }
                ACTION_IGNORE_USB_REMOUNT -> {
                    val userId = intent.getIntExtra(EXTRA_USER_ID, -1)
                    if (userId != -1) {
                        ignoreRemountVolumes(userId)
                    }
                }
            }
        }
    }

    init {
        // Created before the check at the end of init, which may post a notification on this
        // channel.
        createNotificationChannel()

        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_USER_FOREGROUND)
        intentFilter.addAction(ACTION_PERFORM_USB_REMOUNT)
        intentFilter.addAction(ACTION_IGNORE_USB_REMOUNT)
        // Only senders holding the app's own signature permission (this app's notification actions,
        // and the system) reach the receiver.
        context.registerReceiver(broadcastReceiver, intentFilter, PERMISSION_USB_REMOUNT, null)

        val userId = SMARTUserHandle.getUserHandle()
        // Runs the same check as a user switch, so a prompt can appear without waiting for any
        // broadcast.
        onUserForeground(userId)
    }

    private fun onUserForeground(userId: Int) {
        if (debug) {
            Log.d(TAG, "onUserForeground: $userId")
        }
        // Clears any prompt left from the previous user; it comes back only if this user has
        // inaccessible volumes.
        notificationManager.cancel(REMOUNT_NOTIFICATION_ID)
        checkAndShowRemountNotification(userId, false)
    }

    private fun ignoreRemountVolumes(userId: Int) {
        if (debug) {
            Log.d(TAG, "ignoreRemountVolumes: $userId")
        }
        notificationManager.cancel(REMOUNT_NOTIFICATION_ID)
    }

    private fun remountNotAccessibleVolumes(userId: Int) {
        if (debug) {
            Log.d(TAG, "remountNotAccessibleVolumes: $userId")
        }

        // The prompt is removed whatever follows, so an empty or null volume list ends with no
        // notification at all.
        notificationManager.cancel(REMOUNT_NOTIFICATION_ID)
        val volumeIds = usbStorage.getNotAccessibleVolumes(userId)
        // This guard also keeps remountVolumes from getting an empty array, where no operation
        // would ever call back and resultCallback would never run.
        if (volumeIds == null || !volumeIds.any()) {
            return
        }

        showRemountProgressNotification(userId)
        remountVolumes(volumeIds) { result ->
            notificationManager.cancel(PROGRESS_NOTIFICATION_ID)

            // Example: volumes A and B; A reports 5 and B reports 0, so the final code is 5 and
            // the retry prompt appears. If A reports 5 and B later reports 2, the last write wins
            // and no prompt appears.
            val remountSuccess = (result == 0)
            if (!remountSuccess && result != 2) {
                checkAndShowRemountNotification(userId, true)
            }
        }
    }

    private fun checkAndShowRemountNotification(userId: Int, alreadyFailed: Boolean) {
        // Queried afresh each time, so after a failed remount the retry prompt shows only if
        // volumes are still inaccessible.
        val volumeIds = usbStorage.getNotAccessibleVolumes(userId)
        if (volumeIds == null || !volumeIds.any()) {
            return
        }

        showRemountNotification(userId, alreadyFailed)
    }

    /**
     * Starts one operation per volume at once and calls resultCallback a single time, after every
     * operation has reported.
     */
    private fun remountVolumes(volumeIds: Array<String>, resultCallback: (errorCode: Int) -> Unit) {
        // Holds the most recent nonzero code; success codes never overwrite an earlier failure.
        val resultCode = AtomicInteger(0)
        val operationQueue = ArrayList<SMARTUsbStorage.RemountOperation>(volumeIds.size)

        for (volumeId in volumeIds) {
            if (debug) {
                Log.d(TAG, "Remount usb: $volumeId")
            }

            // remove returning false means the operation already reported, so a repeated callback
            // for it is ignored.
            val operation = SMARTUsbStorage.RemountOperation(context, volumeId,
                true, { op, opResultCode ->
                    if (operationQueue.remove(op)) {
                        if (opResultCode != 0) {
                            Log.e(TAG, "Remount usb failed: $volumeId, error code - $opResultCode")
                            resultCode.set(opResultCode)
                        }

                        // Only the callback that empties the list reports the combined result.
                        if (operationQueue.isEmpty()) {
                            resultCallback(resultCode.get())
                        }
                    }
                }, handler)

            // Added before executeOperation starts it, so the operation is in the list when its
            // callback tries to remove it.
            operationQueue.add(operation)

            usbStorage.executeOperation(
                SMARTUsbStorage.WaitingMountOperation(context, operation, 20000),
                handler, 2, 5000)
        }
    }

    private fun showRemountNotification(userId: Int, alreadyFailed: Boolean) {
        if (debug) {
            Log.d(TAG, "showRemountNotification: $userId")
        }

        val remountIntent = Intent(ACTION_PERFORM_USB_REMOUNT).apply {
            putExtra(EXTRA_USER_ID, userId)
        }
        val ignoreIntent = Intent(ACTION_IGNORE_USB_REMOUNT).apply {
            putExtra(EXTRA_USER_ID, userId)
        }
        // Both use request code 0, but their actions differ, so they are separate PendingIntents;
        // FLAG_UPDATE_CURRENT puts the latest user id into an existing one.
        val remountPendingIntent = PendingIntent.getBroadcast(context, 0, remountIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val ignorePendingIntent = PendingIntent.getBroadcast(context, 0, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Ongoing, so the user cannot swipe it away; only the Ignore or Remount action, a user
        // switch or a new check removes it.
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.remount_usb_ask_title))
            .setContentText(context.getString(if (alreadyFailed) R.string.remount_usb_retry_text else R.string.remount_usb_ask_text))
            .addAction(0, context.getString(R.string.ignore), ignorePendingIntent)
            .addAction(0, context.getString(R.string.remount), remountPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .setOngoing(true)
            .build()
        notificationManager.notify(REMOUNT_NOTIFICATION_ID, notification)
    }

    private fun showRemountProgressNotification(userId: Int) {
        if (debug) {
            Log.d(TAG, "showRemountProgressNotification: $userId")
        }

        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.remount_usb_progress_title))
            .setContentText(context.getString(R.string.remount_usb_progress_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .setOngoing(true)
            .build()
        notificationManager.notify(PROGRESS_NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(NOTIFICATION_CHANNEL, "SmartSignIn", importance)
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "UsbRemountManager"

        private const val ACTION_PERFORM_USB_REMOUNT = "com.norletor.smartsignin.PERFORM_USB_REMOUNT"
        private const val ACTION_IGNORE_USB_REMOUNT = "com.norletor.smartsignin.IGNORE_USB_REMOUNT"
        private const val EXTRA_USER_ID = "userId"
        private const val PERMISSION_USB_REMOUNT = "com.norletor.smartsignin.permission.USB_REMOUNT"

        private const val NOTIFICATION_CHANNEL = "smart sign in"
        /**
         * Fixed ids: posting again replaces the current prompt instead of stacking a second one.
         */
        private const val REMOUNT_NOTIFICATION_ID = 0
        private const val PROGRESS_NOTIFICATION_ID = 1

        /**
         * Returns null below Android P, so callers must handle a missing manager.
         */
        fun create(context: Context): UsbRemountManager? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UsbRemountManager(context)
            } else null
        }
    }
}
