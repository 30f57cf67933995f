/*
 * Bridges the holder's values into coroutine flows. SuspendBlock streams a StateFlow's states into
 * a producer until a Job ends. BufferedFlow runs that block as a buffered channel flow on a given
 * context. CompletionHandler, run when an actor's job ends, forwards the cause to a callback and
 * closes the holder's channel with the same cause.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class ActorScope(private val context: CoroutineContext) {
    fun context() = context
}

/** The caller's callback for the end of an actor's job. */
fun interface CompletionCallback {
    fun onCompletion(cause: Throwable?)
}

/** When the actor's job ends: tells the callback the cause and closes the actor's channel. */
class CompletionHandler(private val callback: CompletionCallback?, private val holder: MultiRoleHolder) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        callback?.onCompletion(cause)
        (holder.tertiary as Channel<*>).close(cause)
    }
}

/** A suspending block; tag 1 sends the holder's StateFlow states while its job lives. */
class SuspendBlock(@JvmField val holder: MultiRoleHolder?, continuation: Any?, @JvmField val tag: Int) {
    suspend fun invoke(scope: ProducerScope<Any?>) {
        val holder = holder!!
        // Collecting a StateFlow never completes on its own, so it runs in a child coroutine that
        // is cancelled below.
        val producer = scope.launch { (holder.secondary as StateFlow<*>).collect { scope.send(it) } }
        (holder.tertiary as Job).join()
        // channelFlow waits for its child coroutines, so without this cancel the flow would never
        // complete.
        producer.cancel()
    }
}

/** A channel flow of the block's elements, buffered with the capacity and overflow given. */
class BufferedFlow(block: SuspendBlock, context: CoroutineContext, capacity: Int, overflow: BufferOverflow) :
    Flow<Any?> by channelFlow({ block.invoke(this) }).buffer(capacity, overflow).flowOn(context)
