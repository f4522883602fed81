/*
 * Builds the header and payload strings of a bearer token for a user at a board. Both strings are
 * computed once, when the instance is constructed, from the constructor values, and are exposed
 * through the JwtBuilder overrides. The payload gets a fresh random jti, so two instances built
 * from identical inputs still differ. It expires twenty minutes after the given issue time.
 */
package com.norletor.smartsignin.nfc.services.cloud.jwt

import com.norletor.smartsignin.utils.toLowerCaseString
import java.util.UUID

data class AuthJwtNoCounter(
        val keyId: String,
        val userAccountId: String,
        val authority: String,
        val boardId: String,
        val time: Long
) : JwtBuilder() {
    private companion object {

        private const val TOKEN_EXPIRY_SEC = 1200L  // seconds in twenty minutes
    }

    override val header: String = createHeader(keyId).toJson()
    override val payload: String = createPayload(userAccountId, authority, boardId, time).toJson()

    private fun createHeader(kId: String): JWTHeader {
        return JWTHeader(
                "urn:ietf:params:oauth:grant-type:rfid-jwt-bearer",
                "ES512",
                kId
        )
    }

    private fun createPayload(userAccountId: String, authority: String, boardId: String,
                              secondsSinceEpoch: Long): JWTAuthPayload {
        val jti = UUID.randomUUID().toLowerCaseString()
        // iss is the user account, aud is the authority and deviceId is the board. exp is iat plus
        // 1200, so a time of 1000 gives an exp of 2200.
        return JWTAuthPayload(
                iss = userAccountId,
                iat = secondsSinceEpoch,
                exp = (secondsSinceEpoch + TOKEN_EXPIRY_SEC),
                jti = jti,
                aud = authority,
                scope = "profile.board content.board session.board",
                deviceId = boardId
        )
    }

    private data class JWTAuthPayload(
            private val aud: String,
            private val iss: String,
            private val jti: String,
            private val exp: Long,
            private val iat: Long,
            private val scope: String,
            private val deviceId: String
    ) : JWTPayload()
}
