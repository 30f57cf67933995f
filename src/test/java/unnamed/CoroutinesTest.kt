/*
 * Tests MultiRoleHolder in two coroutine roles. In the first, tertiary is a Channel whose life
 * follows the Job in an ActorScope. In the second, quaternary is a flow that mirrors a StateFlow
 * until a given Job completes. The actor tests check that the channel closes when its Job ends and
 * that the cause goes to an optional callback. The flow test checks that values pass through and
 * that collection stops when the Job completes.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    @Test
    fun actor() {
        val job = Job()
        val causes = ArrayList<Throwable?>()
        val ch = MultiRoleHolder(ActorScope(job), { causes.add(it) }, null).tertiary as Channel<Any?>
        // All 1000 sends succeed with no receiver running, so the channel buffers at least that
        // many elements.
        repeat(1000) { assertTrue(ch.trySend(it).isSuccess) }
        val stop = CancellationException("stop")
        job.cancel(stop)
        // The callback gets the exact cancellation exception, once, and the channel then refuses
        // sends as closed.
        assertEquals(listOf<Throwable?>(stop), causes)
        assertTrue(ch.trySend(0).isClosed)
    }

    @Test
    fun actorWithoutJobOrCallback() {
        // An empty context has no Job, so nothing here closes this channel; the last check shows
        // it still accepts sends.
        val open = MultiRoleHolder(ActorScope(EmptyCoroutineContext), null, null).tertiary as Channel<Any?>
        val job = Job()
        val ch = MultiRoleHolder(ActorScope(job + Dispatchers.IO), null, null).tertiary as Channel<Any?>
        // Normal completion closes the channel as cancellation does. With a null callback, nothing
        // is reported.
        job.complete()
        assertTrue(ch.trySend(0).isClosed)
        assertTrue(open.trySend(0).isSuccess)
    }

    @Test
    fun flow() = runBlocking {
        val state = MutableStateFlow(1)
        val job = Job()
        val got = Channel<Any?>(Channel.UNLIMITED)
        val h = MultiRoleHolder(ValueHolder(null), state, job)
        // The collector first gets the StateFlow's current value, 1, and then each value set
        // afterwards.
        val collector = launch { (h.quaternary as Flow<Any?>).collect { got.send(it) } }
        assertEquals(1, got.receive())
        state.value = 2
        assertEquals(2, got.receive())
        state.value = 3
        assertEquals(3, got.receive())
        // Completing the Job ends the flow, so the collector returns; the timeout turns a hang
        // into a test failure.
        job.complete()
        withTimeout(5000) { collector.join() }
        // No values arrive beyond the three that were set.
        assertTrue(got.isEmpty)
    }
}
