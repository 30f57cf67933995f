/*
 * Keeps encrypted values in SharedPreferences. StorageCipher encrypts with AES-GCM under a key it
 * is given or, by default, a new random 256-bit key per instance. SecureStorage clears all entries
 * and reports the outcome to a CompletionListener. shouldRetry logs a failed operation and decides
 * by exception type whether to try again.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Log
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Encrypted values kept in SharedPreferences. */
class SecureStorage(@JvmField val preferences: SharedPreferences, @JvmField val options: Options) {
    class Options(@JvmField val resetOnError: Boolean)

    /** Removes every stored entry, then tells the listener the outcome. */
    fun deleteAll(registry: StateRegistry?, listener: CompletionListener) {
        /**
         * commit writes synchronously and returns whether the change reached storage, so the
         * listener hears the real outcome.
         */
        if (preferences.edit().clear().commit()) {
            listener.onSuccess(null)
        } else {
            listener.onFailure(Exception("Could not delete the stored data"))
        }
    }

    companion object {
        @JvmField
        val CHARSET = Charsets.UTF_8

        /**
         * A failure of the cipher itself (a bad key or bad data) fails again; any other failure
         * may be transient and is worth one more try.
         */
        fun shouldRetry(storage: SecureStorage, operation: String, key: String?, e: Exception): Boolean {
            Log.w("FlutterSecureStorage", "Failed to $operation key $key", e)
            return e !is GeneralSecurityException
        }
    }
}

/** AES-GCM with a random 12-byte IV stored before the cipher text. */
open class StorageCipher(@JvmField val key: SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()) {
    open fun encrypt(input: ByteArray): ByteArray {
        // GCM must never see the same IV twice under one key, hence a new random one on every
        // call.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits; doFinal appends that 16-byte tag after the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The output is IV, cipher text, then tag; a 5-byte input gives 12 + 5 + 16 = 33 bytes.
        return iv + cipher.doFinal(input)
    }
}

interface ResultCallback {
    fun success(result: Any?)

    fun failure(e: Exception)
}

class StateRegistry
