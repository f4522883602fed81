/*
 * Encrypts and decrypts PIN strings with an RSA key pair stored in the Android keystore under one
 * alias. Every use of keyStore opens and loads the keystore and creates the pair if it is missing,
 * so no setup call is needed. encrypt takes the public key from the entry's certificate and
 * returns Base64 text. decrypt reverses this with the private key.
 */
package com.norletor.smartsignin.nfc.services.encryption

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.RSAKeyGenParameterSpec
import javax.crypto.Cipher

object PinEncryption {
    private const val KEYSTORE_ALIAS = "RfidPinAlias"
    private const val KEY_STORE_PROVIDER = "AndroidKeyStore"
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
    private const val BASE64_FLAGS = Base64.NO_WRAP

    /**
     * This is a getter, so the block runs on each access, and containsAlias limits key generation
     * to times when the alias is absent.
     */
    private val keyStore: KeyStore get() =
        KeyStore.getInstance(KEY_STORE_PROVIDER).apply {
            load(null)

            if (!containsAlias(KEYSTORE_ALIAS)) {
                generateKeys()
            }
        }

    fun encrypt(decryptedData: String): String {
        val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as KeyStore.PrivateKeyEntry

        val publicKey = entry.certificate.publicKey

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        // PKCS#1 padding limits input to the key size in bytes minus 11, so a 1024-bit key accepts
        // at most 117 UTF-8 bytes.
        return Base64.encode(cipher.doFinal(decryptedData.toUtf8ByteArray()), BASE64_FLAGS).toUtf8String()
    }

    fun decrypt(encryptedData: String): String {
        val privateKey = keyStore.getKey(KEYSTORE_ALIAS, null) as PrivateKey

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)

        return cipher.doFinal(Base64.decode(encryptedData.toUtf8ByteArray(), BASE64_FLAGS)).toUtf8String()
    }

    private fun generateKeys(): KeyPair {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE_PROVIDER)

        kpg.initialize(
            KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)

                .setAlgorithmParameterSpec(
                    RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4))

                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setDigests(
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512)

                .build())

        // As a side effect, the generator stores the pair in the keystore under the alias.
        return kpg.generateKeyPair()
    }
}
