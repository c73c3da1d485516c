/*
 * Tests four small NativeBridgeHandler uses: a UTF-8 decoder that keeps state across chunks,
 * reading a native library list from a stream, building an object's description, and the
 * editing-state map.
 */
package app.bridge

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.EOFException

@RunWith(RobolectricTestRunner::class)
class NativeBridgeHandlerTest {
    class Foo

    @Test
    fun utf8ChunksDecodeSplitCharactersWhole() {
        val decoder = NativeBridgeHandler(Charsets.UTF_8)
        val euro = "€".toByteArray(Charsets.UTF_8)
        // The euro sign takes three bytes and only two arrive here, so just a is returned and
        // those two are kept for the next chunk.
        assertEquals("a", decoder.decodeUtf8Chunk(byteArrayOf(0x61, euro[0], euro[1]), 3))
        assertEquals("€b", decoder.decodeUtf8Chunk(byteArrayOf(euro[2], 0x62), 2))

        val bad = byteArrayOf(-1, -1, -1, -1, -1)
        // Bytes that can never be UTF-8 yield nothing, and the decoder still reads the next chunk.
        assertEquals("", decoder.decodeUtf8Chunk(bad, bad.size))
        assertEquals("c", decoder.decodeUtf8Chunk(byteArrayOf(0x63), 1))
    }

    @Test
    fun nativeLibraryListReadsArchitectureAndNames() {
        val list = NativeBridgeHandler.readFrom(ByteArrayInputStream(byteArrayOf(1, 0, 2, 0, 3, 0x61, 0x62, 0x63, 0, 1, 0x7a)))
        assertEquals("arm64-v8a", list.target)
        assertEquals(listOf("abc", "z"), list.source)

        // An unknown architecture id fails with its number in the message, and a stream that ends
        // early throws EOFException.
        val unknown = runCatching { NativeBridgeHandler.readFrom(ByteArrayInputStream(byteArrayOf(9, 0, 0))) }.exceptionOrNull()
        assertEquals("Unrecognized arch id: 9", unknown!!.message)
        val truncated = runCatching { NativeBridgeHandler.readFrom(ByteArrayInputStream(byteArrayOf(3, 0, 1, 0, 5, 0x61))) }
        assertEquals(EOFException::class.java, truncated.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun objectDescriptionListsParams() {
        val description = NativeBridgeHandler(Foo())
        description.appendParam(1, "a")
        description.appendParam(2, "b")
        // The class's simple name comes first, then the params in the order appended.
        assertEquals("Foo{a=1, b=2}", description.toString())
    }

    @Test
    fun editingStateMapHoldsTextSelectionAndComposing() {
        assertEquals(mapOf("text" to "hi", "selectionBase" to 0, "selectionExtent" to 2, "composingBase" to -1, "composingExtent" to -1),
            NativeBridgeHandler.editingStateMap("hi", 0, 2, -1, -1))
    }
}
