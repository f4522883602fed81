/*
 * Sends error and warning messages to a separate notification UI service by starting it with an
 * explicit Intent. Overloads take either raw text or a SignInAppError, which SignInErrorMessageMap
 * resolves to a string resource. Errors carry a code (the enum name or "0") and an optional trace
 * ID, while warnings carry only the text. Every path ends in startService, which builds the extras
 * and catches any failure.
 */
package com.norletor.smartsignin.nfc.error

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.error.SignInErrorMessageMap

/**
 * Responsible for interaction with the Notification Center UI service to display an event on user's screen.
 */

object ErrorReporter {

    private val TAG = ErrorReporter::class.java.simpleName

    /**
     * The component below joins the package and service path into the full class name
     * "com.norletor.smartnotificationui.services.NotificationUIService".
     */
    private const val SMART_NC_PKG = "com.norletor.smartnotificationui"
    private const val SMART_NC_SERVICE_PATH = ".services.NotificationUIService"

    /**
     * The code defaults to "0", so an error always sends an "error_code" extra.
     */
    fun showError(
        context: Context,
        message: String,
        code: String = "0",
        traceId: String? = null
    ) {
        startService(context, message, code, traceId)
    }

    /**
     * Passes no code or trace ID, so the intent carries only "show" and "error_message".
     */
    fun showWarning(context: Context, message: String) {
        startService(context, message)
    }

    fun showError(
        context: Context,
        error: SignInAppError
    ) {
        // The enum is resolved to a resource ID and then to localized text, and its name, such as
        // "SIGNAPP_0200", becomes the code.
        val errorMessage = context.getString(
            SignInErrorMessageMap.getErrorString(
                error
            )
        )
        showError(context, errorMessage, error.name)
    }

    fun showWarning(context: Context, error: SignInAppError) {
        val errorMessage = context.getString(
            SignInErrorMessageMap.getErrorString(
                error
            )
        )
        showWarning(context, errorMessage)
    }

    fun showNoInternetWithSignInErrorCode(context: Context) {
        showError(
            context = context,
            error = SignInAppError.SIGNAPP_0200
        )
    }

    fun showNoInternetWithNfcErrorCode(context: Context) {
        showError(
            context = context,
            error = SignInAppError.SIGNAPP_0613
        )
    }

    private fun startService(
        context: Context,
        message: String,
        code: String? = null,
        traceId: String? = null
    ) {
        // A failed launch of the service, such as the IllegalStateException or SecurityException
        // that startService can throw, is logged and dropped, so reporting never throws to the
        // caller.
        try {
            Intent().apply {
                component =
                    ComponentName(
                        SMART_NC_PKG,
                        "$SMART_NC_PKG$SMART_NC_SERVICE_PATH"
                    )
                putExtra("show", true)
                putExtra("error_message", message)
                // Extras for the code and trace ID are added only when they are non-null.
                code?.let { putExtra("error_code", it) }
                traceId?.let { putExtra("error_trace_id", it) }
            }
                .apply {
                    Log.d(TAG, "Starting NC UI service with an error or warning message: $message")
                    context.applicationContext.startService(this)
                }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to start NC UI service: ", e)
        }
    }
}
