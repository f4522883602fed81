/*
 * Builds the header and payload JSON of an RFID bearer JWT from the constructor values. Both are
 * exposed as the JwtBuilder header and payload overrides. Both are computed once during
 * construction.
 */
package com.norletor.smartsignin.nfc.services.cloud.jwt

/**
 * Composer and binary-to-json representor of the JWT auth body.
 */

data class AuthJwt(
    val keyId: String,
    val userAccountId: String,
    val authority: String,
    val prevCx: String,
    val newCx: String,
    val boardId: String,
    val time: Long
) : JwtBuilder() {

    private companion object {
        /**
         * Lifetime added to the issue time: a time of 1000 gives an exp of 2200.
         */
        private const val TOKEN_EXPIRY_SEC = 1200L
    }

    override val header = createHeader(keyId).toJson()
    /**
     * Built from the constructor values when the object is created, so later reads return the same
     * string.
     */
    override val payload = createPayload(userAccountId, authority, prevCx, newCx, boardId, time).toJson()

    private fun createHeader(kId: String): JWTHeader =
        JWTHeader("urn:ietf:params:oauth:grant-type:rfid-jwt-bearer", "ES512", kId)

    /**
     * Maps each argument onto a claim: authority becomes aud, userAccountId becomes iss, prevCx
     * becomes jti, newCx becomes cx and boardId becomes deviceId.
     */
    private fun createPayload(
        userAccountId: String, authority: String, prevCx: String, newCx: String, boardId: String, secondsSinceEpoch: Long
    ): JWTAuthPayload =
        JWTAuthPayload(
            authority,
            userAccountId,
            prevCx,
            secondsSinceEpoch + TOKEN_EXPIRY_SEC,
            secondsSinceEpoch,
            "profile.board content.board session.board",
            newCx,
            boardId
        )

    private data class JWTAuthPayload(
        private val aud: String,
        private val iss: String,
        private val jti: String,
        private val exp: Long,
        private val iat: Long,
        private val scope: String,
        private val cx: String,
        private val deviceId: String
    ) : JWTPayload()
}
