/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a key that PBKDF2 derives from a
 * password and salt. getSecretKey builds the key, encrypt returns the ciphertext as Base64 text
 * bytes, and decrypt reads those same bytes back. Both calls must use the same password, salt,
 * iterations and key length.
 */
package com.norletor.smartsignin.nfc.services.encryption

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PBKDF2 {

    /**
     * Key length is in bits, so 256 yields a 32-byte AES key.
     */
    private const val KEY_LENGTH = 256
    private const val ITERATIONS = 10000
    private const val BASE64_FLAGS = Base64.NO_PADDING or Base64.NO_WRAP
    private val iv = "1234567890ABCDEF".toUtf8ByteArray()
    private val ivSpec = IvParameterSpec(iv)

    fun encrypt(password: String, salt: String, data: ByteArray, iterations: Int = ITERATIONS, keyLength: Int = KEY_LENGTH): ByteArray {
        return try {
            val secret = getSecretKey(password, salt, iterations, keyLength)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec)

            // Returns Base64 ASCII bytes rather than raw ciphertext, and any failure is rethrown
            // wrapped in RuntimeException.
            return Base64.encode(cipher.doFinal(data), BASE64_FLAGS)
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
    }

    fun decrypt(password: String, salt: String, data: ByteArray, iterations: Int = ITERATIONS, keyLength: Int = KEY_LENGTH): ByteArray {
        val secret = getSecretKey(password, salt, iterations, keyLength)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec)

        // Unlike encrypt, errors such as BadPaddingException propagate unwrapped to the caller.
        return cipher.doFinal(Base64.decode(data, BASE64_FLAGS))
    }

    private fun getSecretKey(password: String, salt: String, iterations: Int, keyLength: Int): SecretKey {
        val keyspec = PBEKeySpec(password.toCharArray(), salt.toUtf8ByteArray(), iterations, keyLength)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        return SecretKeySpec(factory.generateSecret(keyspec).encoded, "AES")
    }
}
