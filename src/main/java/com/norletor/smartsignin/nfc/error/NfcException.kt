package com.norletor.smartsignin.nfc.error

import com.norletor.smartsignin.error.SignInAppError

/**
 * This class notifies that an exception occurred when interacting with ID cards.
 * Cases:
 * - tag registration error;
 * - tag deactivation error;
 * - tags listing error;
 * - access token obtain error;
 */
class NfcException(
    val type: ErrorType = ErrorType.GET_TAGS,
    val code: SignInAppError? = null,
    traceId: String? = null,
    cause: Throwable? = null
) : Throwable(
    cause = cause
) {
    enum class ErrorType {
        REGISTER_TAG,
        DEACTIVATE_TAG,
        GET_TAGS,
        GET_ACCESS_TOKEN
    }

    /**
     * Carries the "Trace ID: " prefix, so callers pass it on as is; null when none was given.
     */
    val traceId: String? = traceId?.let { "Trace ID: $it" }
}
