/*
 * Defines a throwable for sign-in authorization failures that can carry a trace id and
 * identity-provider error data along with the usual message and cause. It also declares
 * parameter-name constants for those values. Each constructor passes message and cause to
 * Throwable and then fills traceId and idpErrorData. Values a constructor is not given stay null,
 * and both fields can be set again later.
 */
package com.norletor.smartsignin.error

class SignInAuthorizationException : Throwable {
    constructor() : super(null, null)
    constructor(message: String?) : super(message, null)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(message: String?, traceId: String?, cause: Throwable? = null) : super(message, cause) {
        this.traceId = traceId
    }
    constructor(cause: Throwable?, traceId: String?) : super(cause) {
        this.traceId = traceId
    }
    constructor(message: String?, traceId: String?, idpError: IdpErrorData?) : super(message, null) {
        this.traceId = traceId
        this.idpErrorData = idpError
    }
    constructor(cause: Throwable?, traceId: String?, idpError: IdpErrorData?) : super(cause) {
        this.traceId = traceId
        this.idpErrorData = idpError
    }
    var traceId: String? = null
    var idpErrorData: IdpErrorData? = null
}

const val PARAM_TRACE_ID = "trace_id"
const val PARAM_IDP_ERROR = "idp_error"
const val PARAM_IDP_ERROR_DESCRIPTION = "idp_error_description"
