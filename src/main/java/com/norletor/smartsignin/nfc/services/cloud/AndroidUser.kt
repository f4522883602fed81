/*
 * Tokens, expiry and board account id produced by getAndroidUser.
 */
package com.norletor.smartsignin.nfc.services.cloud

data class AndroidUser(val accessToken: String, val refreshToken: String, val expiresIn: Long, val boardAccountId: String)
