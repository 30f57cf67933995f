/*
 * Tests MultiRoleHolder as a secure write and as a migration outcome, both over SecureStorage
 * backed by shared preferences. A write holder encrypts its value once onSuccess hands it a
 * cipher, then reports to a ResultCallback. A migration holder reports to the callback and, with
 * reset on, clears the preferences on failure. One recorder serves as both callback and listener
 * and logs every outcome in order.
 */
package unnamed

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val events = ArrayList<Any?>()
    /**
     * Records successes as "ok:" plus the result and failures as the exception itself, so both
     * order and identity can be checked.
     */
    private val rec = object : ResultCallback, CompletionListener {
        override fun success(result: Any?) { events.add("ok:$result") }
        override fun failure(e: Exception) { events.add(e) }
        override fun onSuccess(result: Any?) = success(result)
        override fun onFailure(e: Exception) = failure(e)
    }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("s", 0)
    private fun storage(reset: Boolean = false) = SecureStorage(prefs, SecureStorage.Options(reset))

    @Test
    fun secureWrite() {
        val cipher = StorageCipher()
        val values = mapOf("a" to "één", "b" to "two")
        values.forEach { (k, v) -> MultiRoleHolder(storage(), k, v, rec).onSuccess(cipher) }
        for ((k, v) in values) {
            // The stored string is Base64 and never the plain value; the bytes are a 12-byte IV
            // followed by GCM ciphertext with a 128-bit tag.
            val bytes = Base64.decode(prefs.getString(k, null).also { assertNotEquals(v, it) }, 0)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, cipher.key, GCMParameterSpec(128, bytes, 0, 12))
            // Decrypting with the cipher's own key gives back the value, including non-ASCII text.
            assertEquals(v, String(c.doFinal(bytes, 12, bytes.size - 12)))
        }
        val e = Exception()
        // A failure that comes instead of a cipher goes straight to the callback.
        MultiRoleHolder(storage(), "a", "v", rec).onFailure(e)
        assertEquals(listOf("ok:null", "ok:null", e), events)
    }

    @Test
    fun writeRetry() {
        // Each fake cipher throws its listed errors on successive encrypt calls and encrypts
        // normally after that.
        val ciphers = listOf(listOf(IOException("1"), IOException("2")), listOf(GeneralSecurityException("3")), listOf(IOException("4")))
            .map { errors -> object : StorageCipher() {
                var calls = 0
                override fun encrypt(input: ByteArray) = errors.getOrNull(calls++)?.let { throw it } ?: super.encrypt(input)
            } }
        for (c in ciphers) MultiRoleHolder(storage(), "k", "v", rec).onSuccess(c)
        // Retry rule: after one IOException encrypt is tried once more, a second IOException ends
        // the write, and a GeneralSecurityException ends it at once.
        assertEquals(listOf(2, 1, 2), ciphers.map { it.calls })
        assertEquals(listOf("2", "3", "ok:null"), events.map { (it as? Exception)?.message ?: it })
    }

    @Test
    fun migrationOutcome() {
        prefs.edit().putString("x", "1").putString("y", "2").commit()
        // Migration success with AES reports ok and leaves the stored keys in place.
        MultiRoleHolder(storage(), rec, null, "AES").onSuccess(null)
        val e = Exception()
        // A failure without reset keeps the preferences but reports a new exception that names the
        // algorithm in parentheses and has the original as its cause.
        MultiRoleHolder(storage(), rec, null, "RSA_ECB").onFailure(e)
        assertEquals(setOf("x", "y"), prefs.all.keys)
        // With reset on, the failure clears every preference and the callback gets a success
        // instead.
        MultiRoleHolder(storage(true), rec, null, "AES").onFailure(e)
        assertTrue(prefs.all.isEmpty())
        val f = events[1] as Exception
        assertTrue(f.message!!.contains("(RSA_ECB)") && f.cause === e)
        assertEquals(listOf("ok:null", f, "ok:null"), events)
    }
}
