/*
 * Turns a PKCS#8 EC private key into its raw scalar at the curve's fixed byte length.
 */
package com.norletor.smartsignin.nfc.services.encryption.ec

import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.spec.PKCS8EncodedKeySpec

object ECKey {
    /**
     * The private scalar S of a DER PKCS#8 EC private key, as an unsigned big-endian number of
     * the curve's field size (66 bytes for P-521).
     */
    fun extractSFromPrivateKey(derKey: ByteArray): ByteArray {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(derKey)) as ECPrivateKey
        // Rounds the field's bits up to whole bytes: (521 + 7) / 8 = 66 for P-521.
        return key.s.toUnsignedBytes((key.params.curve.field.fieldSize + 7) / 8)
    }

    private fun BigInteger.toUnsignedBytes(size: Int): ByteArray {
        val bytes = toByteArray()
        return when {
            bytes.size == size -> bytes
            // toByteArray is signed, so a scalar with its top bit set gets a leading zero byte (67
            // bytes for 66), which this branch drops. Shorter values are left-padded with zeros.
            bytes.size > size -> bytes.copyOfRange(bytes.size - size, bytes.size)
            else -> ByteArray(size - bytes.size) + bytes
        }
    }
}
