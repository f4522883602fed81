// Stand-in for the maker's silentclient library (not served): silent sign-in/sign-out requested through start-intent extras.
package com.norletor.silentclient

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Message

object SilentAction {
    const val EXTRA_ACTION = "com.norletor.silentclient.extra.ACTION"
    const val ACTION_SIGN_IN = "sign_in"
    const val ACTION_SIGN_OUT = "sign_out"
    const val ERROR_NO_SIGN_IN_APP = "NO_SIGN_IN_APP"

    private const val SIGN_IN_PACKAGE = "com.norletor.smartsignin"
    private const val SIGN_IN_ACTIVITY = "com.norletor.smartsignin.activity.MainActivity"

    private var mode: String? = null

    /** Sign-in applies only to the signed-out board (owner user), sign-out only to a signed-in user. */
    @JvmStatic
    fun init(intent: Intent, isOwner: Boolean) {
        mode = when (intent.getStringExtra(EXTRA_ACTION)) {
            ACTION_SIGN_IN -> if (isOwner) ACTION_SIGN_IN else null
            ACTION_SIGN_OUT -> if (isOwner) null else ACTION_SIGN_OUT
            else -> null
        }
    }

    @JvmStatic
    val isSilentMode: Boolean
        get() = mode != null

    // The tree reads sign-in mode both as a property and as a call.
    @get:JvmName("signInMode")
    val isSignInMode: Boolean
        get() = mode == ACTION_SIGN_IN

    @JvmStatic
    fun isSignInMode(): Boolean = isSignInMode

    @JvmStatic
    fun isSignOutMode(): Boolean = mode == ACTION_SIGN_OUT

    /** Opens the sign-in app in silent sign-in mode; a missing sign-in app is reported to the handler. */
    @JvmStatic
    fun startSignIn(context: Context, handler: SilentMessageHandler) {
        val intent = Intent().setClassName(SIGN_IN_PACKAGE, SIGN_IN_ACTIVITY)
            .putExtra(EXTRA_ACTION, ACTION_SIGN_IN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            handler.sendMessage(SilentMessageHandler.message(ACTION_SIGN_IN, ERROR_NO_SIGN_IN_APP, e.message))
        }
    }
}
