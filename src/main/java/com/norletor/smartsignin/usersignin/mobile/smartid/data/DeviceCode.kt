/*
 * Holds the device authorization response, with Gson mapping the snake_case JSON keys.
 */
package com.norletor.smartsignin.usersignin.mobile.smartid.data

import com.google.gson.annotations.SerializedName

data class DeviceCode(
    @SerializedName("device_code") val deviceCode: String,
    @SerializedName("user_code") val userCode: String,
    @SerializedName("verification_uri") val verificationUri: String,
    @SerializedName("verification_uri_complete") val verificationUriComplete: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("interval") val interval: Long,
)
