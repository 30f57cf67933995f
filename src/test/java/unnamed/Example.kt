/*
 * Prints what MultiRoleHolder gives in five of its roles: a spannable text with a locale span, a
 * fragment store, an engine library path, release of descriptors by id, and an encrypted
 * preference write. Each block builds its own holder with the constructor for that role. The
 * blocks share nothing except the application context.
 */
package unnamed

import android.os.ParcelFileDescriptor
import android.text.style.LocaleSpan
import android.util.ArrayMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Creates MultiRoleHolder for a few jobs and prints what they give; run it as the README says. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The five-argument form builds text tagged with the "fr" language; the !! fails the run
        // if toSpannable gives null.
        val text = MultiRoleHolder("bonjour tout le monde", "fr", "https://example.org", null, 0).toSpannable()!!
        // LocaleSpan entries print as their locale, and any other span prints as itself.
        println("text with spans: ${text.getSpans(0, text.length, Any::class.java).map { if (it is LocaleSpan) it.locale else it }}")

        val fragments = MultiRoleHolder(0)
        val fragment = Fragment()
        fragments.addFragment(fragment)
        // The fragment is made active as well as added, because findFragment looks a fragment up
        // by its who among the active states.
        fragments.addActive(FragmentState(fragment))
        println("fragment found by id: ${fragments.findFragment(fragment.who) === fragment}, added: ${fragments.getAddedFragments()}")

        val context = RuntimeEnvironment.getApplication()
        println("engine library file: ${MultiRoleHolder(15).getLibraryFile(context)}")

        val releases = MultiRoleHolder(26)
        val pipe = ParcelFileDescriptor.createPipe()
        (releases.quaternary as ArrayMap<Any?, Any?>)[1L] = DescriptorPair(pipe[0], pipe[1])
        // Releasing id 1 closes both ends and removes the pair, so the printed size is 0.
        releases.releaseById(1L)
        println("descriptors stored after releaseById(1): ${(releases.quaternary as ArrayMap<*, *>).size}")

        val preferences = context.getSharedPreferences("example", 0)
        // Options(false) leaves the reset off, so a failed migration would not clear these
        // preferences.
        val storage = SecureStorage(preferences, SecureStorage.Options(false))
        val callback = object : ResultCallback {
            override fun success(result: Any?) = println("secure write: success")

            override fun failure(e: Exception) = println("secure write: failure $e")
        }
        // Encrypts "hello" with a new StorageCipher, stores it under "greeting" and reports to the
        // callback. The stored value is Base64 ciphertext, not the plain text.
        MultiRoleHolder(storage, "greeting", "hello", callback).onSuccess(StorageCipher())
        // trim drops the line break that Base64 encoding with flags 0 puts at the end.
        println("stored under 'greeting': ${preferences.getString("greeting", null)?.trim()}")
    }
}
