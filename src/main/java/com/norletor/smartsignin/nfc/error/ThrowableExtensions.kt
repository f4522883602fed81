/*
 * Turns failures from NFC tag and token calls into NfcException values that carry a SignInAppError
 * code, and hands them to ErrorReporter for display. packError picks the code from the operation
 * type and, for a Retrofit HttpException, from the HTTP status. An IOException gets one shared
 * code for every operation, and any other throwable gets a per-operation fallback. showError turns
 * an NfcException's code into localized text, and the is… predicates let callers branch on
 * specific codes.
 */
package com.norletor.smartsignin.nfc.error

import android.content.Context
import android.util.Log

import com.norletor.smartsignin.R
import com.norletor.smartsignin.error.SignInAppError.*
import com.norletor.smartsignin.error.SignInErrorMessageMap

import java.io.IOException

import retrofit2.HttpException

/**
 * It handles the catching Throwables.
 * Currently it only prints them.
 */

fun Throwable.printError(tag: String) {
    // For HTTP errors, string() reads the error body stream, which OkHttp lets a caller read only
    // once, so run this after anything that needs the body, such as the 403 token branch of
    // packError.
    when (this) {
        is HttpException -> {
            Log.e(
                tag,
                "HTTP error ${this.response()?.errorBody()?.string()}",
                this
            )
        }

        else -> {
            Log.e(
                tag,
                "Error other than HttpException has occurred!",
                this
            )
        }
    }
}

fun Throwable.showError(context: Context) {
    // Only an NfcException is shown, and any other throwable passes through with no output.
    if (this is NfcException) {
        // The text falls back in order: the mapped string for the code, then the throwable's
        // message, then the generic ID card resource.
        val errorMessage = code?.let {
            context.getString(SignInErrorMessageMap.getErrorString(it))
        } ?: message ?: context.getString(R.string.error_id_card_signin_with_it)
        ErrorReporter.showError(
            context,
            errorMessage,
            code?.name ?: "0",
            traceId
        )
    }
}

/**
 * Wraps the error in a NfcException object. Beside the code, it enriches the object with meta information
 */

fun Throwable.packError(
    errorType: NfcException.ErrorType,
    traceId: String? = null,
    cause: Throwable? = null
) = when (this) {
    is HttpException -> {
        // The receiver only selects the code and is not attached; only the explicit cause argument
        // is stored, in the branches that pass it. For example, REGISTER_TAG with 409 gives
        // SIGNAPP_0603, while an unlisted status such as 500 gives SIGNAPP_0625, the same code the
        // non-HTTP branch uses for this type.
        when (errorType) {
            NfcException.ErrorType.REGISTER_TAG -> {
                when (code()) {
                    400 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0600,
                        traceId = traceId,
                        cause = cause
                    )

                    401 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0601,
                        traceId = traceId,
                        cause = cause
                    )

                    403 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0602,
                        traceId = traceId
                    )

                    409 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0603,
                        traceId = traceId
                    )

                    else -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0625,
                        traceId = traceId
                    )
                }
            }
            // DEACTIVATE_TAG maps 400, 401, 403 and 404, and any other status falls to
            // SIGNAPP_0626.
            NfcException.ErrorType.DEACTIVATE_TAG -> {
                when (code()) {
                    400 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0604,
                        traceId = traceId
                    )

                    401 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0605,
                        traceId = traceId,
                        cause = cause
                    )

                    403 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0606,
                        traceId = traceId
                    )

                    404 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0607,
                        traceId = traceId
                    )

                    else -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0626,
                        traceId = traceId
                    )
                }
            }
            NfcException.ErrorType.GET_ACCESS_TOKEN -> {
                when (code()) {
                    400 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0608,
                        traceId = traceId,
                        cause = cause
                    )

                    401 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0609,
                        traceId = traceId
                    )

                    403 -> {
                        // For a 403 on the token call, the error body text decides the code, and a
                        // null body gives SIGNAPP_0610 through the elvis branch.
                        val errorResponse = response()?.errorBody()?.string()

                        errorResponse?.let {
                            Log.e("NfcCloudService", "Auth error response body: $it")

                            // The checks are literal substring matches on compact JSON. A body
                            // with "code":"ACCESS_DENIED" and "message":"Counter expectation
                            // failed" gives SIGNAPP_0630, and ACCESS_DENIED with any other message
                            // gives SIGNAPP_0621. "code": "ACCESS_DENIED", with a space after the
                            // colon, matches neither check and gives SIGNAPP_0610.
                            if (it.contains("\"code\":\"ACCESS_DENIED\"")) {
                                when {
                                    it.contains("\"message\":\"Counter expectation failed\"") -> NfcException(
                                        type = errorType,
                                        code = SIGNAPP_0630,
                                        traceId = traceId
                                    )

                                    else -> NfcException(
                                        type = errorType,
                                        code = SIGNAPP_0621,
                                        traceId = traceId
                                    )
                                }
                            } else if (it.contains("\"error\":\"forbidden\"")) {
                                // A body with "error":"forbidden" and no ACCESS_DENIED code maps
                                // to the same SIGNAPP_0621 as the ACCESS_DENIED default.
                                NfcException(
                                    type = errorType,
                                    code = SIGNAPP_0621,
                                    traceId = traceId
                                )
                            } else {
                                NfcException(
                                    type = errorType,
                                    code = SIGNAPP_0610,
                                    traceId = traceId
                                )
                            }
                        } ?: NfcException(
                            type = errorType,
                            code = SIGNAPP_0610,
                            traceId = traceId
                        )
                    }

                    else -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0627,
                        traceId = traceId
                    )
                }
            }
            // GET_TAGS maps only 401 and 404, so a 400 or 403 here falls to SIGNAPP_0628.
            NfcException.ErrorType.GET_TAGS -> {
                when (code()) {
                    401 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0611,
                        traceId = traceId,
                        cause = cause
                    )

                    404 -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0612,
                        traceId = traceId
                    )

                    else -> NfcException(
                        type = errorType,
                        code = SIGNAPP_0628,
                        traceId = traceId
                    )
                }
            }
        }
    }

    is IOException -> {
        // Every operation type maps I/O failures to SIGNAPP_0613, the same code
        // ErrorReporter.showNoInternetWithNfcErrorCode shows.
        NfcException(
            type = errorType,
            code = SIGNAPP_0613,
            traceId = traceId,
            cause = cause
        )
    }

    else -> {
        // Any other throwable gets the same per-type fallback code as an unlisted HTTP status,
        // from SIGNAPP_0625 for REGISTER_TAG to SIGNAPP_0628 for GET_TAGS.
        when (errorType) {
            NfcException.ErrorType.REGISTER_TAG -> NfcException(
                type = errorType,
                code = SIGNAPP_0625,
                traceId = traceId
            )

            NfcException.ErrorType.DEACTIVATE_TAG -> NfcException(
                type = errorType,
                code = SIGNAPP_0626,
                traceId = traceId
            )

            NfcException.ErrorType.GET_ACCESS_TOKEN -> NfcException(
                type = errorType,
                code = SIGNAPP_0627,
                traceId = traceId
            )

            NfcException.ErrorType.GET_TAGS -> NfcException(
                type = errorType,
                code = SIGNAPP_0628,
                traceId = traceId
            )
        }
    }
}

/**
 * These predicates compare only the code, not the type. Here SIGNAPP_0612 comes only from a 404 on
 * GET_TAGS.
 */
fun Throwable.isNotFoundOnGetTags() =
    (this is NfcException) && (this.code == SIGNAPP_0612)

/**
 * This holds for an IOException packed under any operation type, not only GET_ACCESS_TOKEN,
 * because packError gives SIGNAPP_0613 to all of them.
 */
fun Throwable.isNetworkDropOnGetToken() =
    (this is NfcException) && (this.code == SIGNAPP_0613)

/**
 * SIGNAPP_0630 is produced only by the 403 token branch when the body has the counter expectation
 * message.
 */
fun Throwable.isCounterMismatchOnGetToken() =
    (this is NfcException) && (this.code == SIGNAPP_0630)
