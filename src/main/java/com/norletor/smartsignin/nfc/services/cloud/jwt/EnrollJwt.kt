/*
 * Builds the header and payload strings of an enrollment token that a board account issues for a
 * user account and a tag. Both strings are fixed when the instance is constructed. The shape of
 * the payload depends on whether cx is present: it uses either a class that has a cx property or
 * one that omits it entirely. Either payload gets a fresh jti and expires twenty minutes after the
 * given time.
 */
package com.norletor.smartsignin.nfc.services.cloud.jwt

data class EnrollJwt(
        val kId: String,
        val boardAccountId: String,
        val userAccountId: String,
        val authority: String,
        val cx: String?,
        val tagId: String,
        val time: Long
) : JwtBuilder() {
    private companion object {

        private const val TOKEN_EXPIRY_SEC = 1200L  // seconds in twenty minutes
    }

    override val header: String = createHeader(kId).toJson()
    /**
     * A null cx selects the class that has no cx property, so the payload carries no cx at all
     * rather than a null one. Any non-null cx takes the other branch.
     */
    override val payload: String = if (cx == null) {
        this.createPayloadNoCounter(boardAccountId, userAccountId, authority, tagId, time).toJson()
    } else {
        this.createPayload(boardAccountId, userAccountId, authority, cx, tagId, time).toJson()
    }

    private fun createHeader(kId: String): JWTHeader {
        return JWTHeader(
                "JWT",
                "RS512",
                kId
        )
    }

    private fun createPayload(boardAccountId: String, userAccountId: String, authority: String,
                              cx: String, tagId: String, secondsSinceEpoch: Long): JWTEnrollPayload {
        val jti = generateRandomUuid()
        // iss is the board account and accountId is the enrolled user. exp is iat plus 1200, so a
        // time of 500 gives an exp of 1700.
        return JWTEnrollPayload(
                iss = boardAccountId,
                iat = secondsSinceEpoch,
                exp = (secondsSinceEpoch + TOKEN_EXPIRY_SEC),
                jti = jti,
                aud = authority,
                scope = "profile.board content.board session.board",
                tagId = tagId,
                cx = cx,
                accountId = userAccountId
        )
    }

    private fun createPayloadNoCounter(boardAccountId: String, userAccountId: String, authority: String,
                                       tagId: String, secondsSinceEpoch: Long): JWTEnrollPayloadNoCounter {
        val jti = generateRandomUuid()
        return JWTEnrollPayloadNoCounter(
                iss = boardAccountId,
                iat = secondsSinceEpoch,
                exp = (secondsSinceEpoch + TOKEN_EXPIRY_SEC),
                jti = jti,
                aud = authority,
                scope = "profile.board content.board session.board",
                tagId = tagId,
                accountId = userAccountId
        )
    }

    private data class JWTEnrollPayload(
            private val aud: String,
            private val iss: String,
            private val jti: String,
            private val exp: Long,
            private val iat: Long,
            private val scope: String,
            private val tagId: String,
            private val cx: String,
            private val accountId: String
    ) : JWTPayload()

    /**
     * This class matches JWTEnrollPayload except that it has no cx property. Any change to a
     * shared claim has to be made in both classes and in both create methods.
     */
    private data class JWTEnrollPayloadNoCounter(
            private val aud: String,
            private val iss: String,
            private val jti: String,
            private val exp: Long,
            private val iat: Long,
            private val scope: String,
            private val tagId: String,
            private val accountId: String
    ) : JWTPayload()
}
