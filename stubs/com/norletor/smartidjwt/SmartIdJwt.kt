// Stand-in for the maker's smartidjwt library (not served): the board's client-assertion JWT, RS512-signed with the board's private key.
package com.norletor.smartidjwt

import android.content.Context
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID

class SmartIdJwt(private val context: Context, private val clock: IServerClock) {
    /**
     * privateKey is the board client service's key: Base64 of a PKCS#8 RSA key. iat/exp are in
     * seconds of the server clock. Returns null without an audience or when the key cannot be read.
     */
    fun createTokenJwt(audience: String?, accountId: String, kId: String, privateKey: String, scope: String): String? {
        if (audience == null) return null
        val key = try {
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)))
        } catch (e: Exception) {
            return null
        }
        val now = clock.currentTimeMillis() / 1000
        val header = JSONObject().put("typ", "JWT").put("alg", "RS512").put("kid", kId)
        val payload = JSONObject()
            .put("iss", accountId).put("sub", accountId).put("aud", audience)
            .put("iat", now).put("exp", now + LIFETIME_SECONDS)
            .put("jti", UUID.randomUUID().toString()).put("scope", scope)
        val signingInput = encode(header.toString().toByteArray()) + "." + encode(payload.toString().toByteArray())
        val signature = Signature.getInstance("SHA512withRSA").run {
            initSign(key)
            update(signingInput.toByteArray())
            sign()
        }
        return signingInput + "." + encode(signature)
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val LIFETIME_SECONDS = 300L
    }
}
