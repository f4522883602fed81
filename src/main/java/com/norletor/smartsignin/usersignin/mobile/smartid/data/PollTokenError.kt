/*
 * Holds the error code and description that Gson reads from a failed token poll.
 */
package com.norletor.smartsignin.usersignin.mobile.smartid.data

import com.google.gson.annotations.SerializedName

data class PollTokenError(
    @SerializedName("error") val error: String,
    @SerializedName("error_description") val errorDescription: String
)
