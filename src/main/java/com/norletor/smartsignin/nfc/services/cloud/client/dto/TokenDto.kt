package com.norletor.smartsignin.nfc.services.cloud.client.dto

import com.google.gson.annotations.SerializedName

/**
 * Token response; SerializedName binds each property to its snake_case JSON field for Gson.
 */
data class TokenDto(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("refresh_token") val refreshToken: String
)
