// Stand-in for the Flutter engine's binary messenger: a message sent on a channel goes to the
// handler set on that channel (on its queue when it has one), and its reply comes back.
package unnamed

import java.nio.ByteBuffer

class LoopbackMessenger : MessengerChannel {
    private val handlers = HashMap<String?, Pair<HandlerBridge, QueueHandle?>>()

    /**
     * A sent message goes to this side's own handler, while the Flutter engine's messenger carries
     * it across to Dart.
     */
    override fun send(channel: String?, message: ByteBuffer?, callback: ReplyBridge?) {
        val entry = synchronized(handlers) { handlers[channel] }
        if (entry == null) {
            callback?.reply(null)
            return
        }
        val (handler, queue) = entry
        val delivery = Runnable { handler.onMessage(message) { callback?.reply(it) } }
        if (queue == null) delivery.run() else queue.execute(delivery)
    }

    override fun setHandler(channel: String?, handler: HandlerBridge?) = setHandler(channel, handler, null)

    override fun setHandlerOnQueue(channel: String?, handler: HandlerBridge?, queue: QueueHandle) = setHandler(channel, handler, queue)

    private fun setHandler(channel: String?, handler: HandlerBridge?, queue: QueueHandle?) {
        synchronized(handlers) { if (handler == null) handlers.remove(channel) else handlers[channel] = handler to queue }
    }

    fun hasHandler(channel: String?) = synchronized(handlers) { handlers.containsKey(channel) }
}
