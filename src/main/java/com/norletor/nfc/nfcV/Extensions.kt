package com.norletor.nfc.nfcV

import com.norletor.commonframework.nfc.api.NfcTagId

/**
 * Writes the value little-endian, the byte order ByteArray.toLong reads back.
 */
internal fun NfcTagId.toBytes(): ByteArray {
    val value = value.toLong()
    val bytes = ByteArray(8)
    for (i in 7 downTo 0) {
        bytes[i] = (value shr (8 * i)).toByte()
    }
    return bytes
}

// Reads the first 8 bytes as a little-endian value
internal fun ByteArray.toLong(): Long {
    // Masks strip sign extension from negative bytes; fewer than 8 bytes throws.
    return ((this[7].toLong() shl 56) and (0xFFL shl 56)) or
            ((this[6].toLong() shl 48) and 0x00FF000000000000) or
            ((this[5].toLong() shl 40) and 0x0000FF0000000000) or
            ((this[4].toLong() shl 32) and 0x000000FF00000000) or
            ((this[3].toLong() shl 24) and 0xFF000000) or
            ((this[2].toLong() shl 16) and 0x00FF0000) or
            ((this[1].toLong() shl 8) and 0x0000FF00) or
            ((this[0].toLong() shl 0) and 0x000000FF)
}
