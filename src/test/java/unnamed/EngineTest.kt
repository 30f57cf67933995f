/*
 * Checks two kinds of MultiRoleHolder. Kind 15 finds the engine library file in the app's private
 * lib directory and logs formatted text under the "flutter" tag. Kind 26 keeps three maps keyed by
 * id, whose entries releaseById closes and removes together.
 */
package unnamed

import android.os.ParcelFileDescriptor
import android.util.ArrayMap
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test
    fun libraryFileAndLog() {
        val context = RuntimeEnvironment.getApplication()
        val holder = MultiRoleHolder(15)
        // The file is libflutter.so inside the directory that context.getDir("lib", 0) returns.
        assertEquals(File(context.getDir("lib", 0), "libflutter.so"), holder.getLibraryFile(context))
        Locale.setDefault(Locale.GERMANY)
        // Under a German default locale the logged text still reads "2.5", so the formatting does
        // not follow the default locale.
        holder.logFormatted("%d items, %.1f", 3, 2.5)
        holder.quaternary = TaskAdapter(0)
        // The same call after quaternary is set to a TaskAdapter adds no log line, so only the
        // first call shows up below.
        holder.logFormatted("%d items, %.1f", 3, 2.5)
        assertEquals(listOf("3 items, 2.5"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }

    @Test
    fun releaseById() {
        val closed = ArrayList<String>()
        fun closeable(name: String, fails: Boolean = false) = Closeable {
            closed.add(name)
            if (fails) throw IOException(name)
        }
        val holder = MultiRoleHolder(26)
        val maps = listOf(holder.secondary, holder.tertiary, holder.quaternary).map { it as ArrayMap<Any?, Any?> }
        val pipe = ParcelFileDescriptor.createPipe()
        // This close throws IOException, yet the writer is still closed afterwards and every entry
        // for id 7 is removed, so a close failure does not stop the release.
        maps[0][7L] = closeable("reader", fails = true)
        maps[1][7L] = closeable("writer")
        // Releasing the id closes both ends of the pipe, after which reading fd throws
        // IllegalStateException.
        maps[2][7L] = DescriptorPair(pipe[0], pipe[1])
        maps[0][8L] = closeable("other")
        holder.releaseById(7L)
        // An id with no entries does nothing and does not throw.
        holder.releaseById(9L)
        assertEquals(listOf("reader", "writer"), closed)
        assertTrue(pipe.all { runCatching { it.fd }.exceptionOrNull() is IllegalStateException })
        // Only the released id's entries are removed; id 8 stays in the first map.
        assertTrue(maps[0].keys == setOf(8L) && maps[1].isEmpty() && maps[2].isEmpty())
    }
}
