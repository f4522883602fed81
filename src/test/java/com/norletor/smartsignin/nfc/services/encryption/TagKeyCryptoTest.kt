/*
 * Checks that PBKDF2 seals a tag key so that only the same PIN and label open it. It also checks
 * that EnrollJwt writes an RS512 header with its kid and the expected claims.
 */
package com.norletor.smartsignin.nfc.services.encryption

import com.google.gson.JsonParser
import com.norletor.smartsignin.nfc.services.cloud.jwt.EnrollJwt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagKeyCryptoTest {

    @Test
    fun pinEncryptedTagKeyOpensOnlyWithThatPin() {
        // The bytes run 0 to 65, each different, so a reordered or shortened result fails the
        // comparison.
        val key = ByteArray(66) { it.toByte() }
        val sealed = PBKDF2.encrypt("1234", "tag-0102", key)
        assertArrayEquals(key, PBKDF2.decrypt("1234", "tag-0102", sealed))
        val wrong = runCatching { PBKDF2.decrypt("9999", "tag-0102", sealed) }
        // A wrong PIN may throw or return other bytes; either passes, as long as the original key
        // does not come back.
        assertTrue(wrong.isFailure || !wrong.getOrThrow().contentEquals(key))
    }

    @Test
    fun enrolJwtCarriesHeaderAndClaims() {
        val jwt = EnrollJwt("kid-1", "board-1", "user-1", "https://id.local", "42", "0102", 1000L)
        val header = JsonParser.parseString(jwt.header).asJsonObject
        assertEquals("RS512", header["alg"].asString)
        assertEquals("kid-1", header["kid"].asString)
        val claims = JsonParser.parseString(jwt.payload).asJsonObject
        assertEquals("board-1", claims["iss"].asString)
        assertEquals("user-1", claims["accountId"].asString)
        // Built with 1000 as its last argument, the token expires at 2200, which is 1200 later.
        assertEquals(2200L, claims["exp"].asLong)
        assertEquals("42", claims["cx"].asString)
        val noCounter = JsonParser.parseString(EnrollJwt("k", "b", "u", "a", null, "t", 0L).payload).asJsonObject
        // A null counter leaves the cx claim out altogether rather than writing it as null.
        assertFalse(noCounter.has("cx"))
    }
}
