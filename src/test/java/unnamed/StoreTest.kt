/*
 * Tests MultiRoleHolder as a one-time start-up pass over a PersistentStore. processSuspending
 * feeds the file's text through a list of string transforms, writes the result back and updates
 * the store's cache, guarded by a Mutex held in primary. After a success the transforms do not run
 * again. After a failure a later call retries, and callers waiting on the lock share that one run.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private fun store(data: String) = PersistentStore(File.createTempFile("store", ".txt").apply { writeText(data); deleteOnExit() })

    @Test
    fun startUp() = runBlocking {
        val s = store("a")
        val runs = ArrayList<String>()
        // The first transform records the text it gets, so the checks can tell how often the pass
        // ran and what it read.
        val h = MultiRoleHolder(s, listOf({ d: String -> runs.add(d); d + "b" }, { d: String -> d + "c" }))
        // The second call does nothing: runs shows the first transform ran once, on "a".
        h.processSuspending(); h.processSuspending()
        assertEquals("abc", s.file.readText())
        assertEquals("abc", s.cache.state!!.data)
        assertEquals(listOf("a"), runs)
    }

    @Test
    fun noTasksOrNewerCache() = runBlocking {
        // Null and empty task lists both leave the file as it was and only load its text into the
        // cache.
        for (tasks in listOf(null, emptyList<Any>())) {
            val s = store("a")
            MultiRoleHolder(s, tasks).processSuspending()
            assertEquals("a", s.cache.state!!.data)
            assertEquals("a", s.file.readText())
        }
        val s = store("a")
        // The cache state set beforehand from 9 and "z" survives the pass, while the file still
        // receives "ab".
        s.cache.tryUpdate(StoreState(9, "z"))
        MultiRoleHolder(s, listOf({ d: String -> d + "b" })).processSuspending()
        assertEquals("z", s.cache.state!!.data)
        assertEquals("ab", s.file.readText())
    }

    @Test
    fun waitingAndFailingCallers() = runBlocking {
        var runs = 0
        val s = store("a")
        val h = MultiRoleHolder(s, listOf({ d: String -> if (++runs == 1) error("x") else d + runs }))
        // The first run throws, the caller sees the failure, and the pass is not marked done.
        assertTrue(runCatching { h.processSuspending() }.isFailure)
        val lock = h.primary as Mutex
        // Holding the mutex makes both launched callers wait; yield lets them start and suspend on
        // it.
        lock.lock()
        val callers = List(2) { launch { h.processSuspending() } }
        yield()
        lock.unlock()
        callers.joinAll()
        // After unlock the transform runs only once more for both callers, so runs is 2 and the
        // file holds "a2".
        assertEquals(2, runs)
        assertEquals("a2", s.file.readText())
    }
}
