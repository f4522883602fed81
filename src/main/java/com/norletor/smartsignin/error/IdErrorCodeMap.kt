/*
 * Translates identity-provider error code strings into SignInAppError values through a fixed,
 * read-only lookup table, with one fallback value for codes it does not list. Callers look a code
 * up in errors themselves and use getDefault() when the lookup returns null.
 */
package com.norletor.smartsignin.error

object IdErrorCodeMap {

    fun getDefault(): SignInAppError {
        return default
    }
    /**
     * Keys are case-sensitive, so "forbidden" and "FORBIDDEN" are separate entries giving
     * SIGNAPP_0012 and SIGNAPP_0013, and a code such as "Forbidden" finds nothing.
     */
    val errors: Map<String, SignInAppError> = mapOf(
        "unknown_error" to SignInAppError.SIGNAPP_0001,
        "internal_error" to SignInAppError.SIGNAPP_0002,
        "INTERNAL_ERROR" to SignInAppError.SIGNAPP_0003,
        "invalid_request" to SignInAppError.SIGNAPP_0004,
        "invalid_grant" to SignInAppError.SIGNAPP_0005,
        "unauthorized_client" to SignInAppError.SIGNAPP_0006,
        "invalid_client" to SignInAppError.SIGNAPP_0007,
        "unsupported_grant_type" to SignInAppError.SIGNAPP_0008,
        "invalid_scope" to SignInAppError.SIGNAPP_0009,
        "unsupported_response_type" to SignInAppError.SIGNAPP_0010,
        "grant_expired" to SignInAppError.SIGNAPP_0011,
        "forbidden" to SignInAppError.SIGNAPP_0012,
        "FORBIDDEN" to SignInAppError.SIGNAPP_0013,
        "invalid_resource" to SignInAppError.SIGNAPP_0014,
        "interaction_required" to SignInAppError.SIGNAPP_0015,
        "consent_required" to SignInAppError.SIGNAPP_0016,
        "access_denied" to SignInAppError.SIGNAPP_0017,
        "ACCESS_DENIED" to SignInAppError.SIGNAPP_0018,
        "login_required" to SignInAppError.SIGNAPP_0019,
        "service_unavailable" to SignInAppError.SIGNAPP_0020,
        "temporarily_unavailable" to SignInAppError.SIGNAPP_0021,
        "server_error" to SignInAppError.SIGNAPP_0022,
        "email_not_verified" to SignInAppError.SIGNAPP_0023,

        "REGION_CONFLICT" to SignInAppError.SIGNAPP_1008
    )

    /**
     * SignInErrorMessageMap turns this fallback into the tech-support message.
     */
    private val default = SignInAppError.SIGNAPP_0000
}
