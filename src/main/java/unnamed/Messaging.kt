/*
 * Carries Serializable values over a byte-buffer messenger. MessageCodec turns values into
 * Java-serialized buffers and back. HandlerBridge decodes an incoming message, passes it to the
 * handler and encodes whatever the handler replies. ReplyBridge decodes the answer to a sent
 * message. Both bridges take the codec from the holder's tertiary slot on every call.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.ByteBuffer

/** The engine's binary messenger: named channels carrying encoded messages. */
interface MessengerChannel {
    fun send(channel: String?, message: ByteBuffer?, callback: ReplyBridge?)

    fun setHandler(channel: String?, handler: HandlerBridge?)

    fun setHandlerOnQueue(channel: String?, handler: HandlerBridge?, queue: QueueHandle)
}

/** Java serialization of Serializable values, to and from a ByteBuffer. */
class MessageCodec {
    fun encodeMessage(message: Serializable?): ByteBuffer? {
        // A null value passes through as null in both directions, without serialization.
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decodeMessage(message: ByteBuffer?): Serializable? {
        if (message == null) return null
        // Reads from the buffer's position to its limit and moves the position to the end, so the
        // same buffer decodes only once unless it is rewound.
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as Serializable? }
    }
}

fun interface Reply {
    fun reply(reply: Serializable?)
}

fun interface MessageHandler {
    fun onMessage(message: Serializable?, reply: Reply)
}

/** Decodes the answer to a sent message for the caller's Reply. */
class ReplyBridge(private val holder: MultiRoleHolder, @JvmField val tag: Int, private val reply: Reply) {
    fun reply(message: ByteBuffer?) = reply.reply((holder.tertiary as MessageCodec).decodeMessage(message))
}

/** Decodes an incoming message for the handler and encodes its reply. */
class HandlerBridge(private val holder: MultiRoleHolder, private val handler: MessageHandler, @JvmField val tag: Int, @JvmField val flag: Boolean) {
    fun onMessage(message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        val codec = holder.tertiary as MessageCodec
        // The reply lambda encodes before handing the bytes on, so the handler only ever sees and
        // gives decoded values.
        handler.onMessage(codec.decodeMessage(message)) { reply(codec.encodeMessage(it)) }
    }
}
