package com.norletor.smartsignin.utils

import java.security.MessageDigest

object EncryptionUtil {
    /**
     * MD5 digest of the UTF-8 text, as 32 lower-case hex digits.
     */
    fun getMD5EncryptedDigits(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
