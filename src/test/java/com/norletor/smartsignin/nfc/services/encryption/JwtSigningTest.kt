/*
 * Checks that the app's two JWT signers make tokens the standard Java verifiers accept. Each test
 * makes a fresh key pair and signs the fixed header and payload. JWTECDSA gets the raw P-521
 * private scalar that ECKey takes from the PKCS#8 encoding, and JWTRSA gets that encoding as
 * Base64 text. assertVerifies then checks the token against the pair's public key.
 */
package com.norletor.smartsignin.nfc.services.encryption

import android.util.Base64
import com.norletor.smartsignin.nfc.services.encryption.ec.ECKey
import com.norletor.smartsignin.nfc.services.encryption.ec.JWTECDSA
import com.norletor.smartsignin.nfc.services.encryption.rsa.JWTRSA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class JwtSigningTest {
    /**
     * The RS512 test signs this same ES512 header; it is only compared as text, so its alg value
     * does not choose the algorithm.
     */
    private val header = """{"typ":"JWT","alg":"ES512","kid":"k1"}"""
    private val payload = """{"iss":"board","exp":1200}"""

    /**
     * A secp521r1 private scalar has up to 521 bits, which need 66 bytes: 521 / 8 = 65.125,
     * rounded up.
     */
    private fun p521KeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp521r1")) }.generateKeyPair()

    private fun assertVerifies(jwt: String, algorithm: String, publicKey: PublicKey) {
        val parts = jwt.split(".")
        assertEquals(3, parts.size)
        assertEquals(header, parts[0].base64UrlDecode().toUtf8String())
        assertEquals(payload, parts[1].base64UrlDecode().toUtf8String())
        val verifier = Signature.getInstance(algorithm).apply {
            initVerify(publicKey)
            // The signature covers the first two parts as they stand in the token, still encoded,
            // joined by a dot.
            update("${parts[0]}.${parts[1]}".toUtf8ByteArray())
        }
        assertTrue(verifier.verify(parts[2].base64UrlDecode()))
    }

    @Test
    fun privateScalarIsTakenFromPkcs8Key() {
        val pair = p521KeyPair()
        val s = ECKey.extractSFromPrivateKey(pair.private.encoded)
        assertEquals(66, s.size)
        // BigInteger(1, s) reads the bytes as an unsigned big-endian number, so a leading zero
        // byte or a set top bit leaves the value unchanged.
        assertEquals((pair.private as ECPrivateKey).s, BigInteger(1, s))
    }

    @Test
    fun es512JwtVerifiesWithThePublicKey() {
        val pair = p521KeyPair()
        val jwt = JWTECDSA.createAndSignJWT(header, payload, ECKey.extractSFromPrivateKey(pair.private.encoded))
        // JWS carries the raw R || S form (IEEE P1363), 66 bytes each for P-521.
        assertEquals(132, jwt.substringAfterLast(".").base64UrlDecode().size)
        assertVerifies(jwt, "SHA512withECDSAinP1363Format", pair.public)
    }

    @Test
    fun rs512JwtVerifiesWithThePublicKey() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Base64.DEFAULT breaks lines every 76 characters, so the key text JWTRSA receives
        // contains newlines.
        val privateKey = Base64.encodeToString(pair.private.encoded, Base64.DEFAULT)
        assertVerifies(JWTRSA.createAndSignJWT(header, payload, privateKey), "SHA512withRSA", pair.public)
    }
}
