/*
 * Checks how packError turns failed cloud calls, both HTTP errors and dropped connections, into
 * NfcException values that carry a SignInAppError code, a trace id and the original cause. The
 * http helper wraps a status and a raw JSON body in a Retrofit HttpException. The token helper
 * packs it as a GET_ACCESS_TOKEN failure with trace "t-1" and casts the result, so the test can
 * read its code and traceId.
 */
package com.norletor.smartsignin.nfc.error

import com.norletor.smartsignin.error.SignInAppError
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CloudErrorMapTest {
    /**
     * The body goes in exactly as given, so the tests can feed the error JSON the mapping parses,
     * including a body whose error is a plain string with no code.
     */
    private fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))

    private fun token(e: Throwable) = e.packError(NfcException.ErrorType.GET_ACCESS_TOKEN, "t-1", e) as NfcException

    @Test
    fun serverAnswersMapToTheirCodes() {
        // Only a 403 whose ACCESS_DENIED error carries this exact message counts as a counter
        // mismatch. The next two 403s, one with another message and one with a plain string error,
        // both fall back to SIGNAPP_0621.
        val counter = token(http(403, """{"error":{"code":"ACCESS_DENIED","message":"Counter expectation failed"}}"""))
        assertTrue(counter.isCounterMismatchOnGetToken())
        // The trace id given to packError comes back with the "Trace ID: " prefix.
        assertEquals("Trace ID: t-1", counter.traceId)
        assertEquals(SignInAppError.SIGNAPP_0621, token(http(403, """{"error":{"code":"ACCESS_DENIED","message":"Unknown key"}}""")).code)
        assertEquals(SignInAppError.SIGNAPP_0621, token(http(403, """{"error":"forbidden"}""")).code)
        // Packed without a trace id, the 404 leaves traceId null.
        val notFound = http(404, "").packError(NfcException.ErrorType.GET_TAGS)
        assertTrue(notFound.isNotFoundOnGetTags())
        assertNull((notFound as NfcException).traceId)
        // A dropped connection keeps its IOException as the cause, which the enrolment retry looks for.
        val drop = IOException("reset")
        // The drop check must hold even though the error is packed as REGISTER_TAG, and the cause
        // must be the very same instance, which the identity check confirms.
        val packed = drop.packError(NfcException.ErrorType.REGISTER_TAG, "t-2", drop)
        assertTrue(packed.isNetworkDropOnGetToken() && packed.cause === drop)
    }
}
