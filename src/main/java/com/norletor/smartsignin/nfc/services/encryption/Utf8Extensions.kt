/*
 * Always uses UTF-8 in both directions rather than the platform default charset.
 */
package com.norletor.smartsignin.nfc.services.encryption

fun String.toUtf8ByteArray(): ByteArray = toByteArray(Charsets.UTF_8)

fun ByteArray.toUtf8String(): String = String(this, Charsets.UTF_8)
