/*
 * Turns MethodResult outcomes into envelopes from the codec of the MethodChannel held as the
 * handler's source, and passes them to the BinaryReply. It also defines small configuration and
 * overlay types.
 */
package systemchannels

import app.bridge.NativeBridgeHandler
import channels.MethodChannel
import channels.MethodResult
import common.Predicate
import dart.BinaryReply
import java.util.concurrent.ConcurrentLinkedQueue

/** Kind 1: answers a MethodChannel call with the envelopes of the channel's codec. */
class ReplyResult(
    @JvmField val kind: Int,
    @JvmField val handler: NativeBridgeHandler,
    @JvmField val reply: BinaryReply?
) : MethodResult {
    /**
     * The codec is looked up on every reply, so the source must be a MethodChannel whenever a
     * result is sent.
     */
    private val codec get() = (handler.source as MethodChannel).codec

    override fun success(result: Any?) {
        reply?.reply(codec.encodeSuccessEnvelope(result))
    }

    override fun error(errorDetails: Any?, errorCode: String, errorMessage: String?) {
        // The arguments are reordered here: details come first in this method but last in the
        // codec's call.
        reply?.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
    }

    override fun notImplemented() {
        reply?.reply(null)
    }
}

class SentConfiguration(@JvmField val generationNumber: Int)

class ConfigurationQueue {
    @JvmField val sentQueue = ConcurrentLinkedQueue<SentConfiguration>()
}

fun interface KeyFilter : Predicate

enum class SystemUiOverlay(@JvmField val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom")
}
