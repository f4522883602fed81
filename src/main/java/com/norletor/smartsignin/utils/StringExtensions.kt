/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns lowercase hex.
 */
package com.norletor.smartsignin.utils

import java.security.MessageDigest

fun String.sha256(): String = hashWithAlgorithm(this, "SHA-256")

private fun hashWithAlgorithm(input: String, algorithm: String): String {
    val bytes = MessageDigest.getInstance(algorithm).digest(input.toByteArray())
    // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters.
    return bytes.fold("") { str, it -> str + "%02x".format(it) }
}
