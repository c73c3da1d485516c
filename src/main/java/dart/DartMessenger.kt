/*
 * Keeps one binary handler per channel name in a map, where registering again replaces the earlier
 * handler and null removes it. Each incoming message goes to the current handler together with its
 * reply callback, which is passed through unchanged.
 */
package dart

import channels.BinaryMessageHandler
import java.nio.ByteBuffer

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

/**
 * Routes the messages that the Dart side sends to the handler registered for their channel. The
 * engine calls handleMessageFromDart; a channel with no handler is answered with null.
 */
class DartMessenger {
    private val handlers = HashMap<String, BinaryMessageHandler>()

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    fun handleMessageFromDart(channel: String, message: ByteBuffer?, reply: BinaryReply) {
        val handler = handlers[channel]
        if (handler == null) {
            reply.reply(null)
        } else {
            handler.onMessage(message, reply)
        }
    }
}
