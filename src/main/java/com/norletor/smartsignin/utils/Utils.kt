package com.norletor.smartsignin.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.BufferedInputStream
import java.net.URL

object Utils {
private const val SMART_NC_PKG = "com.norletor.smartnotificationui"
private const val SMART_NC_SERVICE_PATH = ".services.NotificationUIService"

fun getColorCompat(context: Context, color: Int): Int {
    // The theme argument is null, so themed colour attributes are not resolved.
    return context.resources.getColor(color, null)
}

@Throws(Exception::class)
fun loadBitmapImageFromUrl(url: String): Bitmap? =
    URL(url).openConnection().let {
        it.connect()
        it.getInputStream().use { stream ->
            BufferedInputStream(stream).use {
                BitmapFactory.decodeStream(it)
            }
        }
    }


/**
 * Send the user to the home screen by starting a receive the HOME intent category.
 * @param context the context
 */
fun showHomeScreen(context: Context?) {
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_HOME)
    // NEW_TASK is needed when the context is not an Activity. A null context does nothing.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context?.startActivity(intent)
}

/**
 * Display or remove the notification center based on the requested show state.
 * @param context the application context used to launch the panel.
 * @param show true to display the notification center, false to remove it.
 */
fun showNotificationCenter(context: Context, show: Boolean) {
    try {
        // Send an intent to SmartNotificationCenter service to show the UI.
        val intent = Intent()
        // The class name is the package followed by the relative service path.
        intent.component = ComponentName(SMART_NC_PKG, SMART_NC_PKG + SMART_NC_SERVICE_PATH)
        intent.putExtra("show", show)
        // Failures, such as background start restrictions, are logged rather than thrown.
        context.applicationContext.startService(intent)
    } catch (exception: Exception) {
        Log.e("Utils/Utils", "Unable to start NC UI service: ", exception)
    }
}

/**
 * Swallow any exception that occurs when the given method runs.
 * Dumps the exception stack trace to the error log level.
 * @param tag         the log tag displayed when logging exception stack trace.
 * @param method      the method to run.
 */
fun swallowException(tag: String, method: () -> Unit) {
    try {
        // Only Exception is caught. Errors still propagate.
        method.invoke()
    } catch (exception: Exception) {
        Log.e(tag, "Swallowed exception calling method: $method", exception)
    }
}
}
