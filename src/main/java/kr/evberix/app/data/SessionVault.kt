/*
 * Keeps one RemoteSession encrypted in private SharedPreferences, using an AES-GCM key held in the
 * Android Keystore under the alias "ieum_session". save turns the session into JSON, encrypts it
 * and stores the IV and ciphertext as Base64 strings, load reverses those steps, and clear wipes
 * the whole preference file. Every save and load looks up the key, or creates it, so no setup call
 * is needed first.
 */
package kr.evberix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SessionVault(context: Context, preferencesName: String = "remote_session") {
    private val prefs: SharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("ieum_session", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "ieum_session",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    fun save(session: RemoteSession) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher creates its own, which is read back from cipher.iv
        // and stored next to the payload.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encoded = JSONObject()
            .put("url", session.url)
            .put("token", session.token)
            .put("userId", session.userId)
            .put("email", session.email)
            .put("revision", session.revision)
            .toString()
            .toByteArray()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            prefs.edit()
                .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString("payload", Base64.encodeToString(cipher.doFinal(encoded), Base64.NO_WRAP))
                .commit(),
        )
    }

    fun load(): RemoteSession? {
        // With no payload, nothing has been saved and null is returned; a payload that has no IV
        // throws instead.
        val encoded = prefs.getString("payload", null) ?: return null
        val iv = Base64.decode(prefs.getString("iv", null) ?: error("Missing IV"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the one used when saving; doFinal throws if the key or
        // the stored data no longer match.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val json = JSONObject(String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP))))
        return RemoteSession(
            json.getString("url"),
            json.getString("token"),
            json.getString("userId"),
            json.getString("email"),
            json.getInt("revision"),
        )
    }

    fun clear() {
        // This removes every entry in the preference file, not only the IV and the payload.
        check(prefs.edit().clear().commit())
    }
}
