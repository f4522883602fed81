/*
 * Turns a SignInAuthorizationException into a localized error message shown through ErrorReporter.
 * onError picks the path. If the cause is an AppAuth AuthorizationException, it goes through
 * showIdError, which logs every code, prefers the IdP code over the id code and maps the chosen
 * code through IdErrorCodeMap and SignInErrorMessageMap. For any other cause, the exception
 * message is read as a SignInAppError name instead. Both paths end in showError with the message
 * text, the enum name and an optional trace text.
 */
package com.norletor.smartsignin.managers

import android.content.Context
import android.text.TextUtils
import com.norletor.smartsignin.error.IdErrorCodeMap
import com.norletor.smartsignin.error.IdpErrorData
import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.error.SignInErrorMessageMap
import com.norletor.smartsignin.nfc.error.ErrorReporter
import net.openid.appauth.AuthorizationException
import timber.log.Timber

class ErrorController(val context: Context) {

    private fun getInternalError(code: String): SignInAppError {
        // Unmapped codes, including the empty string used when no code was given, fall back to
        // IdErrorCodeMap's default instead of failing.
        var error = IdErrorCodeMap.errors[code]

        if (error == null) {
            Timber.d("Id error code has no mapping, code is: $code")
            error = IdErrorCodeMap.getDefault()
        }

        return error
    }

    private fun getCodeMessage(code: String): Pair<SignInAppError, String> {
        val internalError = getInternalError(code)
        val stringRId = SignInErrorMessageMap.getErrorString(internalError)

        return Pair(internalError, context.getString(stringRId))
    }

    /**
     * For example, idpErrorCode "x" wins over idErrorCode "y", and "y" is used only when the IdP
     * code is null or empty; with both missing, the lookup key becomes "" and only a debug log
     * records it.
     */
    private fun getErrorPair(idErrorCode: String?, idpErrorCode: String? = null): Pair<SignInAppError, String> {
        // first check if there was an idp error.
        val mainCode : String? = if (!TextUtils.isEmpty(idpErrorCode)) {
            idpErrorCode
        } else {
            if (TextUtils.isEmpty(idErrorCode)) {
                Timber.d("error, no code provided when showing error message.")
            }
            idErrorCode
        }

        return getCodeMessage(mainCode ?: "")
    }

    private fun showIdError(idErrorCode: String?, idErrorMessage: String?, idpErrorData: IdpErrorData?, traceStr: String? = null) {
        val debugMessage = StringBuilder("idCode: $idErrorCode\n")
                .append("idError: $idErrorMessage\n")
                .append("idpCode: ${idpErrorData?.idpError}\n")
                .append("idpError: ${idpErrorData?.idpErrorDescription}\n")
                .append("trace id: $traceStr")
                .toString()

        Timber.d("Showing SmartSignIn error.")
        Timber.d(debugMessage)
        val errorPair = getErrorPair(idErrorCode, idpErrorData?.idpError)
        showError(errorPair, traceStr)
    }

    private fun getSignInError(errorString: String): SignInAppError {
        return try {
            // valueOf throws for any name that is not an enum constant, including an empty
            // message, so every such case becomes SIGNAPP_0000.
            SignInAppError.valueOf(errorString)
        } catch (exception: Exception) {
            SignInAppError.SIGNAPP_0000
        }
    }

    private fun showInternalError(errorString: String, traceId: String?) {
        val errorType = getSignInError(errorString)
        val stringRId = SignInErrorMessageMap.getErrorString(errorType)

        showError(Pair(errorType, context.getString(stringRId)), traceId)
    }

    fun onError(error: SignInAuthorizationException) {
        val idpError = error.idpErrorData
        // The trace gets its display prefix only when a trace id exists; otherwise null is passed
        // down, so no trace text reaches ErrorReporter.
        val trace = if (!TextUtils.isEmpty(error.traceId)) "Trace ID: ${error.traceId}" else null

        if (error.cause is AuthorizationException) {
            val authError = error.cause as AuthorizationException
            showIdError("${authError.error}", authError.errorDescription, idpError, trace)
        } else {
            showInternalError(error.message ?: "", trace)
        }
    }

    private fun showError(appErrorPair: Pair<SignInAppError, String>, idTrace: String? = null) {
        // The enum constant's name is passed as the error code alongside the localized message.
        ErrorReporter.showError(context, appErrorPair.second, appErrorPair.first.name, idTrace)
    }
}
