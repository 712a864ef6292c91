/*
 * Stand-in for the device keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and keeps the new key under its alias. It asks for no user authentication.
 * Installed by the tests and by the start (Demarrer) before the app runs.
 */
package com.norvazo.assai.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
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

class MagasinAndroid : Provider("AndroidKeyStore", "1.0", "Magasin de clés en mémoire") {
    init {
        put("KeyStore.AndroidKeyStore", Magasin::class.java.name)
        put("KeyGenerator.AES", Generateur::class.java.name)
    }

    class Magasin : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = cles[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            cles[alias] = key as SecretKey
        }
        override fun engineDeleteEntry(alias: String) { cles.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(cles.keys.toList())
        override fun engineContainsAlias(alias: String) = cles.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = cles.containsKey(alias)
        override fun engineSize() = cles.size
        /**
         * Any stream and password are accepted and ignored here, whereas the real AndroidKeyStore
         * rejects a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        // Ni certificats ni clés brutes.
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }

    class Generateur : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var alea = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu")
            if (random != null) alea = random
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec attendu")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenerator non initialisé")
            val octets = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(alea::nextBytes)
            // The key is a SecretKeySpec whose getEncoded() returns the raw bytes, unlike real
            // AndroidKeyStore keys, which give null there.
            return SecretKeySpec(octets, "AES").also { cles[s.keystoreAlias] = it }
        }
    }

    companion object {
        // Les clés de l'appareil.
        private val cles = ConcurrentHashMap<String, SecretKey>()

        // Remplace un fournisseur installé depuis un autre chargeur de classes.
        fun installer() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(MagasinAndroid())
        }
    }
}
