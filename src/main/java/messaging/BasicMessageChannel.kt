/*
 * Registers a message handler under the channel name, wrapped in a kind-12 bridge handler. A null
 * handler unregisters it, so the messenger replies null.
 */
package messaging

import app.bridge.NativeBridgeHandler
import channels.MessageCodec
import channels.MessageHandler
import dart.DartMessenger

class BasicMessageChannel(
    private val messenger: DartMessenger,
    @JvmField val name: String,
    @JvmField val codec: MessageCodec
) {
    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else NativeBridgeHandler(12, handler, this))
    }
}
