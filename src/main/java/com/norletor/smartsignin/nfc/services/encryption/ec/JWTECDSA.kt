/*
 * Signs a JWT with ES512 from a raw P-521 scalar. The key is rebuilt from the curve's named
 * parameters, and the header and payload are base64url-joined. The DER signature is then turned
 * into the fixed-length R || S form that JWS expects.
 */
package com.norletor.smartsignin.nfc.services.encryption.ec

import com.norletor.smartsignin.nfc.services.encryption.base64UrlEncode
import com.norletor.smartsignin.nfc.services.encryption.toUtf8ByteArray
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec

object JWTECDSA {
    private const val CURVE = "secp521r1"
    /**
     * Length of the R || S signature of ES512: two 66-byte numbers.
     */
    private const val SIGNATURE_LENGTH = 132

    /**
     * ES512 compact JWS: base64url(header).base64url(payload).base64url(R || S), signed with the
     * P-521 private key whose scalar S is [key] (unsigned, big-endian).
     */
    fun createAndSignJWT(header: String, payload: String, key: ByteArray): String {
        val signingInput = header.base64UrlEncode() + "." + payload.base64UrlEncode()
        // Hashes the UTF-8 signing input with SHA-512 and signs it; the output here is DER, not
        // yet the JWS form.
        val derSignature = Signature.getInstance("SHA512withECDSA").run {
            initSign(privateKeyOf(key))
            update(signingInput.toUtf8ByteArray())
            sign()
        }
        return signingInput + "." + ECDSA.transcodeSignatureToConcat(derSignature, SIGNATURE_LENGTH).base64UrlEncode()
    }

    private fun privateKeyOf(s: ByteArray): PrivateKey {
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec(CURVE)) }
            .getParameterSpec(ECParameterSpec::class.java)
        // BigInteger(1, s) reads the bytes as a positive number, so a scalar with its top bit set
        // is not taken as negative.
        return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, s), params))
    }
}
