/*
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric does not have: EC key pairs made
 * by KeyPairGenerator("EC", "AndroidKeyStore") from a KeyGenParameterSpec, kept in memory under their alias
 * for the life of the process. Installed by the tests and the start, never by the app.
 */
package ru.privavel.shieldsky.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "stand-in for the device keystore") {

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        /**
         * Kept only in memory, so the keys are lost when the process ends, while the device
         * keystore keeps them across restarts.
         */
        val pairs = ConcurrentHashMap<String, KeyPair>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        /**
         * Always makes a plain secp256r1 pair and ignores the purposes and digests in the spec,
         * while the Android Keystore limits the key to them.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().also { pairs[alias] = it }
    }

    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "certificate of $key"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        /**
         * Gives null, while the Android Keystore returns the date the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

}
