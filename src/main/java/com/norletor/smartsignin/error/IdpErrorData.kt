/*
 * Mutable holder for an identity provider's error code and its description.
 */
package com.norletor.smartsignin.error

data class IdpErrorData(var idpError: String? = null, var idpErrorDescription: String? = null)
