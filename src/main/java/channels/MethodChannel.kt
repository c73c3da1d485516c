/*
 * Defines the contracts for messages and method calls between Dart and the app, and two codecs for
 * them. MethodChannel registers its handler on the DartMessenger under the channel name, wrapped
 * in a kind-13 bridge handler. A codec turns raw buffers into values or MethodCall objects, and
 * turns success and error outcomes into envelopes. JSONMethodCodec uses UTF-8 JSON text and
 * StandardMethodCodec uses a tagged little-endian binary form.
 */
package channels

import app.bridge.NativeBridgeHandler
import dart.BinaryReply
import dart.DartMessenger
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

interface BinaryMessageHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply?)
}

fun interface MessageReply {
    fun reply(value: Any?)
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): Any?
}

/** A codec for method calls and their answers. */
interface MethodCodec : MessageCodec {
    /**
     * Both codecs throw IllegalArgumentException when the buffer does not hold a call with a
     * string method name.
     */
    fun decodeMethodCall(message: ByteBuffer?): MethodCall
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer?
    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer?

    /** An error envelope with the code "error", no details, and the stack trace. */
    fun encodeErrorEnvelope(errorMessage: String?, stacktrace: String?): ByteBuffer?
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall?, result: MethodResult?)
}

interface MethodResult {
    fun success(result: Any?)
    /**
     * The parameter order differs from encodeErrorEnvelope: details come first here, then code and
     * message.
     */
    fun error(errorDetails: Any?, errorCode: String, errorMessage: String?)
    fun notImplemented()
}

class MethodChannel(
    private val messenger: DartMessenger,
    @JvmField val name: String,
    @JvmField val codec: MethodCodec,
    taskQueue: Any?
) {
    /**
     * A null handler removes the channel's registration, and DartMessenger then answers the
     * channel's messages with null.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else NativeBridgeHandler(13, handler, this))
    }
}

/**
 * UTF-8 JSON: a message is one JSON value; a method call is {"method": name, "args": value}; the
 * envelopes are [result] and [code, message, details] (and the stack trace).
 */
class JSONMethodCodec : MethodCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val wrapped = JSONObject.wrap(message)
        // JSONObject.wrap returns a String unchanged, so it is quoted to become a JSON string
        // literal; other wrapped values already print as JSON, e.g. a map becomes {"a":1}.
        val text = if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Reading every remaining byte moves the buffer's position to its limit, and the tokener
        // then parses the first JSON value in the text.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return JSONTokener(String(bytes, Charsets.UTF_8)).nextValue()
    }

    override fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        val json = decodeMessage(message)
        // A message that is not an object, or whose "method" is missing or not a string, is
        // rejected.
        val method = (json as? JSONObject)?.opt("method")
        if (method !is String) {
            throw IllegalArgumentException("Invalid method call: " + json)
        }
        val arguments = json.opt("args")
        // A missing "args" and an explicit JSON null both give null, so {"method":"m","args":null}
        // decodes to MethodCall("m", null).
        return MethodCall(method, if (arguments == JSONObject.NULL) null else arguments)
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer? =
        encodeMessage(JSONArray().put(JSONObject.wrap(result)))

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer? =
        encodeMessage(JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)))

    override fun encodeErrorEnvelope(errorMessage: String?, stacktrace: String?): ByteBuffer? =
        encodeMessage(JSONArray().put("error").put(JSONObject.wrap(errorMessage)).put(JSONObject.NULL).put(JSONObject.wrap(stacktrace)))

    companion object {
        @JvmField val INSTANCE = JSONMethodCodec()
    }
}

/**
 * The standard binary format, little endian: a type byte, then the value's data. Only null,
 * booleans, Int, Long, String, List and Map are carried.
 */
class StandardMethodCodec : MethodCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Multi-byte sizes and numbers are little endian, so the order is set before any read;
        // readSize and readValue depend on it.
        message.order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(message)
        // Exactly one value must fill the buffer, and any trailing bytes count as corruption.
        if (message.hasRemaining()) {
            throw IllegalArgumentException("Message corrupted")
        }
        return value
    }

    override fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        val buffer = message ?: throw IllegalArgumentException("Method call corrupted")
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // Both values are read before validation, so a buffer that ends early throws
        // BufferUnderflowException instead.
        val method = readValue(buffer)
        val arguments = readValue(buffer)
        if (method !is String || buffer.hasRemaining()) {
            throw IllegalArgumentException("Method call corrupted")
        }
        return MethodCall(method, arguments)
    }

    /**
     * Status byte 0 followed by the result, so 7 is encoded as bytes 0, 3, 7, 0, 0, 0.
     */
    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer? = envelope(0, result)

    /**
     * Status byte 1 followed by code, message and details, each written as a tagged value.
     */
    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer? =
        envelope(1, errorCode, errorMessage, errorDetails)

    override fun encodeErrorEnvelope(errorMessage: String?, stacktrace: String?): ByteBuffer? =
        envelope(1, "error", errorMessage, null, stacktrace)

    private fun envelope(status: Int, vararg values: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        stream.write(status)
        for (value in values) {
            writeValue(stream, value)
        }
        return ByteBuffer.wrap(stream.toByteArray())
    }

    /**
     * Each value starts with its type byte: 0 null, 1 true, 2 false, 3 Int, 4 Long, 7 String, 12
     * List, 13 Map. Any other object throws.
     */
    private fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(0)
            true -> stream.write(1)
            false -> stream.write(2)
            is Int -> {
                stream.write(3)
                // An Int is widened to Long so that one writer serves both types, and -2 written
                // as 4 bytes is FE FF FF FF.
                writeLittleEndian(stream, value.toLong(), 4)
            }
            is Long -> {
                stream.write(4)
                writeLittleEndian(stream, value, 8)
            }
            is String -> {
                // The size is the UTF-8 byte count, not the character count, so "é" is written as
                // 7, 2 and then two bytes.
                val bytes = value.toByteArray(Charsets.UTF_8)
                stream.write(7)
                writeSize(stream, bytes.size)
                stream.write(bytes)
            }
            is List<*> -> {
                stream.write(12)
                writeSize(stream, value.size)
                for (item in value) {
                    writeValue(stream, item)
                }
            }
            is Map<*, *> -> {
                stream.write(13)
                writeSize(stream, value.size)
                // Keys and values alternate with the key first, and readValue relies on this
                // order.
                for ((key, item) in value) {
                    writeValue(stream, key)
                    writeValue(stream, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: " + value)
        }
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        // A size below 254 takes one byte; 254 marks a 2-byte size and 255 a 4-byte size, so 300
        // is written as 254, 44, 1.
        if (size < 254) {
            stream.write(size)
        } else if (size <= 0xffff) {
            stream.write(254)
            writeLittleEndian(stream, size.toLong(), 2)
        } else {
            stream.write(255)
            writeLittleEndian(stream, size.toLong(), 4)
        }
    }

    private fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, byteCount: Int) {
        for (index in 0 until byteCount) {
            stream.write((value shr (8 * index)).toInt() and 0xff)
        }
    }

    private fun readSize(buffer: ByteBuffer): Int {
        // Masking to 0..255 lets the 254 and 255 markers be seen despite Java's signed bytes, and
        // the 2-byte size is masked the same way.
        val size = buffer.get().toInt() and 0xff
        return when (size) {
            254 -> buffer.getShort().toInt() and 0xffff
            255 -> buffer.getInt()
            else -> size
        }
    }

    private fun readValue(buffer: ByteBuffer): Any? {
        return when (val type = buffer.get().toInt()) {
            0 -> null
            1 -> true
            2 -> false
            3 -> buffer.getInt()
            4 -> buffer.getLong()
            7 -> {
                val bytes = ByteArray(readSize(buffer))
                buffer.get(bytes)
                String(bytes, Charsets.UTF_8)
            }
            12 -> {
                val list = ArrayList<Any?>()
                repeat(readSize(buffer)) { list.add(readValue(buffer)) }
                list
            }
            13 -> {
                val map = HashMap<Any?, Any?>()
                // Kotlin evaluates the index before the assigned value, so the key is read first,
                // and a repeated key keeps its last value.
                repeat(readSize(buffer)) { map[readValue(buffer)] = readValue(buffer) }
                map
            }
            else -> throw IllegalArgumentException("Message corrupted, type " + type)
        }
    }

    companion object {
        @JvmField val INSTANCE = StandardMethodCodec()
    }
}
