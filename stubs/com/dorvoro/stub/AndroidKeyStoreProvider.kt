// Stands in for Android's "AndroidKeyStore" security provider, which Robolectric lacks: the KeyStore
// and the AES KeyGenerator (taking a KeyGenParameterSpec) that MasterKey and Tink use for
// EncryptedSharedPreferences, with the keys kept in memory.
package com.dorvoro.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        putService(Svc(this, "KeyStore", NAME) { KeyStoreImpl() })
        putService(Svc(this, "KeyGenerator", "AES") { AesKeyGenerator() })
    }

    private class Svc(p: Provider, type: String, algorithm: String, val make: () -> Any) :
        Service(p, type, algorithm, AndroidKeyStoreProvider::class.java.name + "$" + type, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Entry(val key: SecretKey, val created: Date = Date())

    private class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = Entry(key as? SecretKey ?: throw KeyStoreException("only secret keys are kept"))
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw KeyStoreException("only secret keys are kept")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("no certificates are kept")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** Generates an AES key and keeps it in the store under the spec's alias, as the Android Keystore does. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is needed")

        /**
         * Only keySize and keystoreAlias are read from the spec. Purposes, block modes, padding
         * and user-authentication settings are ignored, unlike the Android Keystore, which binds
         * them to the key and enforces them.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            // The key is a plain SecretKeySpec whose getEncoded returns the raw key bytes, unlike
            // an Android Keystore key, whose getEncoded returns null because its material stays
            // inside the keystore.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = Entry(key)
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, Entry>()

        /** Installs the provider, replacing one a previous Robolectric sandbox installed. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
