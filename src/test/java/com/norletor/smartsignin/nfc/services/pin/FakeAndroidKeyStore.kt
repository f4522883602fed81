/*
 * Lets code that asks the JCA for an AndroidKeyStore key store and an RSA key pair generator run
 * on the JVM. Generator builds each pair with the JDK's SunRsaSign and files it under the spec's
 * alias in the shared entries map, with the public key wrapped in a minimal certificate. Store
 * reads, replaces and deletes entries in that same map. install must run before such code looks up
 * the provider. The map outlives a reinstall because it belongs to the object, not to the
 * provider.
 */
package com.norletor.smartsignin.nfc.services.pin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Test-only "AndroidKeyStore" provider, which Robolectric lacks: RSA key pairs made by the JDK and
 * kept in memory under the alias of their KeyGenParameterSpec.
 */
object FakeAndroidKeyStore {
    /**
     * Every Generator and Store instance shares this map, and entries leave it only through
     * engineDeleteEntry, so keys made in one test remain visible to later tests in the same class
     * loader.
     */
    private val entries = HashMap<String, KeyStore.PrivateKeyEntry>()

    /**
     * Replaces any earlier copy, which may come from another Robolectric sandbox's class loader.
     */
    fun install() {
        // Security.addProvider does nothing when a provider with the same name is already
        // installed, so the old one must be removed first.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test key store") {
            init {
                // The JCA creates these classes by name through a public no-argument constructor,
                // so they must stay public and take no constructor arguments.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyPairGenerator.RSA", Generator::class.java.name)
            }
        })
    }

    /**
     * KeyStore.PrivateKeyEntry rejects an empty chain. It also rejects a first certificate whose
     * public key algorithm differs from the private key's, so this wrapper must return the
     * matching RSA public key.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Both verify overloads accept any key without checking anything.
         */
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "PublicKeyCertificate"
        override fun getPublicKey(): PublicKey = key
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other spec type throws ClassCastException. Calling generateKeyPair before this
            // fails on the unset lateinit spec.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            // SunRsaSign's generator accepts only an RSAKeyGenParameterSpec, so callers must set
            // one on the KeyGenParameterSpec. Naming the provider keeps this lookup off this
            // fake's own RSA entry.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
                .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            // A second pair made under the same alias replaces the first.
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) {
            entries[alias] = KeyStore.PrivateKeyEntry(key as PrivateKey, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Certificate.equals compares encoded forms, here the public key's encoding, so any
         * certificate for the same key finds its alias.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Nothing is read or written, so load(null) before use succeeds and entries exist only in
         * memory.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
