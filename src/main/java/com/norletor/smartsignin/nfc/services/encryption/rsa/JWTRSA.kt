/*
 * Signs a JWT with RS512. The base64 PKCS#8 key is decoded on every call, and the header and
 * payload are base64url-joined. The base64url SHA512withRSA signature over that text's UTF-8 bytes
 * is then appended.
 */
package com.norletor.smartsignin.nfc.services.encryption.rsa

import android.util.Base64
import com.norletor.smartsignin.nfc.services.encryption.base64UrlEncode
import com.norletor.smartsignin.nfc.services.encryption.toUtf8ByteArray
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

object JWTRSA {
    /**
     * RS512 compact JWS: base64url(header).base64url(payload).base64url(signature), signed with
     * [privateKey], the board's RSA key as base64 PKCS#8.
     */
    fun createAndSignJWT(header: String, payload: String, privateKey: String): String {
        // Malformed base64 or an unusable key spec throws here, before anything is signed.
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)))
        val signingInput = header.base64UrlEncode() + "." + payload.base64UrlEncode()
        val signature = Signature.getInstance("SHA512withRSA").run {
            initSign(key)
            update(signingInput.toUtf8ByteArray())
            sign()
        }
        return signingInput + "." + signature.base64UrlEncode()
    }
}
