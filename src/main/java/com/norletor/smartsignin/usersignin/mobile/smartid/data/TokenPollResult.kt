package com.norletor.smartsignin.usersignin.mobile.smartid.data

import com.google.gson.annotations.SerializedName

/**
 * Tokens of a completed device-code sign-in; expiresIn is in seconds.
 */
data class TokenPollResult(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
)
