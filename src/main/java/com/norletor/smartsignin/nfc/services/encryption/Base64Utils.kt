/*
 * Converts strings and bytes to and from Base64url text with no padding or line breaks, reading
 * string input as UTF-8.
 */
package com.norletor.smartsignin.nfc.services.encryption

import android.util.Base64

private const val BASE64_SAFE_URL_FLAG = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

fun String.base64UrlEncode(): String {
    return this.toUtf8ByteArray().base64UrlEncode()
}

fun ByteArray.base64UrlEncode(): String {
    return Base64.encodeToString(this, BASE64_SAFE_URL_FLAG)
}

fun String.base64UrlDecode(): ByteArray {
    return Base64.decode(this, BASE64_SAFE_URL_FLAG)
}
