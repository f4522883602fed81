/*
 * Checks the JWT header and claims that AuthJwt builds for a double-tap RFID token request, and
 * the counter-free claims of AuthJwtNoCounter. Both header and payload are parsed as JSON and read
 * field by field, so claim names and values are compared directly.
 */
package com.norletor.smartsignin.nfc.services.cloud.jwt

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AuthJwtTest {
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    @Test
    fun doubleTapClaimsCarryBothCountersAndOneTapNone() {
        // The previous counter ends up in jti and the next one in cx, next to the audience, the
        // issuer (the user), the device id and the issue time.
        val double = AuthJwt("kid-1", "user-1", "id.local:8080", "prev", "next", "board-1", 1000L)
        assertEquals("urn:ietf:params:oauth:grant-type:rfid-jwt-bearer", json(double.header)["typ"].asString)
        assertEquals("ES512", json(double.header)["alg"].asString)
        assertEquals("kid-1", json(double.header)["kid"].asString)
        val claims = json(double.payload)
        assertEquals(listOf("id.local:8080", "user-1", "prev", "next", "board-1"),
            listOf("aud", "iss", "jti", "cx", "deviceId").map { claims[it].asString })
        // exp is iat plus 1200: 1000 gives 2200.
        assertEquals(listOf(1000L, 2200L), listOf(claims["iat"].asLong, claims["exp"].asLong))
        assertEquals("profile.board content.board session.board", claims["scope"].asString)

        val one = json(AuthJwtNoCounter("kid-1", "user-1", "id.local:8080", "board-1", 1000L).payload)
        // Without counters there is no cx claim.
        assertFalse(one.has("cx"))
        assertEquals(listOf("id.local:8080", "user-1", "board-1"), listOf("aud", "iss", "deviceId").map { one[it].asString })
        // Two tokens built from the same arguments still get different jti values.
        assertNotEquals(one["jti"], json(AuthJwtNoCounter("kid-1", "user-1", "id.local:8080", "board-1", 1000L).payload)["jti"])
    }
}
