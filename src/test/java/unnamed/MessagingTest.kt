/*
 * Tests MultiRoleHolder as a named message channel over a LoopbackMessenger with a MessageCodec.
 * setMessageHandler registers the handler under the channel name, send encodes and delivers a
 * message, and the reply comes back through the callback given to send. The second test passes a
 * QueueHandle, so the handler runs off the main thread.
 */
package unnamed

import android.os.Looper
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val messenger = LoopbackMessenger()
    private val received = ArrayList<Serializable?>()
    /**
     * Records every message; replies "pong" to "ping" and echoes anything else.
     */
    private val handler = MessageHandler { m, r -> received += m; r.reply(if (m == "ping") "pong" else m) }

    @Test
    fun roundTrip() {
        val holder = MultiRoleHolder(messenger, "chan", MessageCodec(), null)
        holder.setMessageHandler(handler)
        val replies = ArrayList<Serializable?>()
        val value = hashMapOf("k" to arrayListOf(1, "two"))
        holder.send("ping", replies::add)
        // A map holding a mixed list comes back through the codec equal to the original.
        holder.send(value, replies::add)
        // With a null reply callback the message is still delivered; only the reply is dropped, as
        // the reply list shows.
        holder.send("quiet", null)
        assertEquals(listOf("ping", value, "quiet"), received)
        assertEquals(listOf("pong", value), replies)
        holder.setMessageHandler(null)
        // Clearing the handler unregisters the channel name from the messenger.
        assertFalse(messenger.hasHandler("chan"))
        holder.send("ping") { replies += it }
        // With no handler registered, send still calls back, with null.
        assertEquals(listOf("pong", value, null), replies)
    }

    @Test
    fun handlerRunsOnQueue() {
        // QueueHandle(0) makes the handler run on a queue thread, so the reply comes
        // asynchronously and the test waits on a latch.
        val holder = MultiRoleHolder(messenger, "chan", MessageCodec(), QueueHandle(0))
        var thread: Thread? = null
        holder.setMessageHandler { m, r -> thread = Thread.currentThread(); handler.onMessage(m, r) }
        val done = CountDownLatch(1)
        var reply: Serializable? = null
        holder.send("ping") { reply = it; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals("pong", reply)
        // The handler did not run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().thread, thread)
    }
}
