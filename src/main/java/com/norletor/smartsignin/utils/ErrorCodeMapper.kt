/*
 * Turns sign-in error code strings into user-facing messages: a fixed table maps codes to string
 * resource ids, and map resolves the id through the given Context, returning the code with its
 * text or an unknown-error pair.
 */
package com.norletor.smartsignin.utils

import android.content.Context

import com.norletor.smartsignin.R

object ErrorCodeMapper {

    /**
     * Two network codes share one message.
     */
    private val errors = mapOf<String, Int>(
        "SIGNAPP_AUTH_FAILED" to R.string.error_auth_failed,
        "SIGNAPP_GRANT_REVOKED" to R.string.error_grant_revoked,
        "SIGNAPP_NO_INTERNET" to R.string.error_no_internet,
        "SIGNAPP_NETWORK_FAILURE" to R.string.error_no_internet,
        "SIGNAPP_INVALID_LOGIN_PWD" to R.string.error_invalid_login_pwd,
        "SIGNAPP_OUT_OF_MEMORY" to R.string.error_out_of_memory,
        "SIGNAPP_OAUTH_CLIENT_TOO_MANY_REQUESTS" to R.string.error_server_too_many_attempts_to_login,
        "SERVER_UNREACHABLE" to R.string.error_server_unreachable,
        "SIGNAPP_UNINTIALIZED_BOARD_SETTINGS" to R.string.error_try_reboot,
        "SIGNAPP_OPERATION_FAILED" to R.string.error_cannot_create_user
    )

    /**
     * Fallback when a code has no entry: a fixed code with an empty message.
     */
    private val unknownError =  "UNKNOWN_ERROR" to ""

    fun map(error: String, context: Context): Pair<String,String> {
        // Lookup is exact and case-sensitive, so a code such as "SIGNAPP_0500" falls through to
        // unknownError.
        return errors[error]?.run {
            error to context.getString(this)
        } ?: unknownError
    }
}
