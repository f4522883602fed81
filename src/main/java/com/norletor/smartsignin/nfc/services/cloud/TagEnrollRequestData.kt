package com.norletor.smartsignin.nfc.services.cloud

import okhttp3.RequestBody

/**
 * @param request RequestBody for enrolling tag
 */
data class TagEnrollRequestData(
    val accessToken: String,
    val userAccountId: String,
    val request: RequestBody
)
