/*
 * Tokens from a device-code exchange, with issue and expiry times in epoch milliseconds.
 */
package com.norletor.smartsignin.clients

data class TokenRequestResponse(
    val accessToken: String,
    val refreshToken: String,
    val issued: Long,
    val expiration: Long
)
