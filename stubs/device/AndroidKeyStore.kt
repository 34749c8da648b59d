// Device stand-in: the "AndroidKeyStore" JCA provider a phone has and Robolectric lacks. Keys live in
// this process's memory, not in secure hardware. Installed by the tests and the start, never by the app.
package kr.evberix.app.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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

private class Entry(val key: Key, val created: Date = Date())

// The device's one key store: every KeyStore instance and the generator share it.
private val entries = ConcurrentHashMap<String, Entry>()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
    }
}

/** Registers the provider, replacing one registered from another class loader (another sandbox). */
fun install() {
    Security.getProvider("AndroidKeyStore")?.let { if (it is AndroidKeyStoreProvider) return else Security.removeProvider(it.name) }
    Security.addProvider(AndroidKeyStoreProvider())
}

class StandInKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = Entry(key)
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded key entries")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificate entries")
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    // Like the device's store, it is loaded with null and nothing is read.
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

/** Makes an AES key under the spec's alias and keeps it in the store. */
class StandInAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        require(params is KeyGenParameterSpec) { "AndroidKeyStore needs a KeyGenParameterSpec" }
        spec = params
        random?.let { this.random = it }
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val params = checkNotNull(spec) { "not initialized" }
        val bits = if (params.keySize > 0) params.keySize else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        entries[params.keystoreAlias] = Entry(key)
        return key
    }
}
