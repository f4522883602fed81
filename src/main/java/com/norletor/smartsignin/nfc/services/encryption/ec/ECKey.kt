package com.norletor.smartsignin.nfc.services.encryption.ec

import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec

object ECKey {
    /**
     * The private scalar S of a DER EC private key, PKCS#8 or SEC1 (RFC 5915), as an unsigned
     * big-endian number of the curve's field size (66 bytes for P-521).
     * Throws when the bytes are neither form.
     */
    fun extractSFromPrivateKey(derKey: ByteArray): ByteArray {
        val key = try {
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(derKey)) as ECPrivateKey
        } catch (e: InvalidKeySpecException) {
            return extractSFromSec1(derKey)
        }
        return key.s.toUnsignedBytes((key.params.curve.field.fieldSize + 7) / 8)
    }

    /**
     * SEC1: SEQUENCE { INTEGER 1, OCTET STRING S, ... }; S is already field-sized.
     */
    private fun extractSFromSec1(der: ByteArray): ByteArray {
        var index = 0
        fun readHeader(tag: Int): Int {
            if (der[index].toInt() != tag) throw InvalidKeySpecException("Not a DER EC private key")
            var length = der[index + 1].toInt() and 0xFF
            index += 2
            if (length >= 0x80) {
                val count = length and 0x7F
                length = 0
                repeat(count) { length = (length shl 8) or (der[index++].toInt() and 0xFF) }
            }
            return length
        }
        readHeader(0x30)
        if (readHeader(0x02) != 1 || der[index++].toInt() != 1) throw InvalidKeySpecException("Not an EC private key v1")
        val length = readHeader(0x04)
        return der.copyOfRange(index, index + length)
    }

    private fun BigInteger.toUnsignedBytes(size: Int): ByteArray {
        val bytes = toByteArray()
        return when {
            bytes.size == size -> bytes
            bytes.size > size -> bytes.copyOfRange(bytes.size - size, bytes.size)
            else -> ByteArray(size - bytes.size) + bytes
        }
    }
}
