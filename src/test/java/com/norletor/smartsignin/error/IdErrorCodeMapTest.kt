/*
 * Checks IdErrorCodeMap: server error strings are looked up exactly as given, so "grant_expired"
 * and the uppercase "FORBIDDEN" each map to their SignInAppError, and an unknown key falls back to
 * getDefault(), which must be SIGNAPP_0000.
 */
package com.norletor.smartsignin.error

import org.junit.Assert.assertEquals
import org.junit.Test

class IdErrorCodeMapTest {
    @Test
    fun serverErrorStringsMapCaseSensitivelyAndUnknownOnesToTheDefault() {
        assertEquals(SignInAppError.SIGNAPP_0011, IdErrorCodeMap.errors["grant_expired"])
        assertEquals(SignInAppError.SIGNAPP_0013, IdErrorCodeMap.errors["FORBIDDEN"])
        assertEquals(SignInAppError.SIGNAPP_0000, IdErrorCodeMap.errors["no_such_error"] ?: IdErrorCodeMap.getDefault())
    }
}
