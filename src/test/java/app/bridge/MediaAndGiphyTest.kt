/*
 * Tests three unrelated pieces: building an extension extractor by class name through
 * NativeBridgeHandler, mapping track types to sample queues, and the Giphy grid view's theme and
 * scroll handling. The Giphy and React Native classes here are stubs, so GPHCustomTheme's static
 * fields are what setTheme writes and what the test reads back.
 */
package app.bridge

import android.graphics.Color
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.giphy.sdk.ui.themes.GPHCustomTheme
import events.ContentScrollEvent
import extractor.DiscardingTrackOutput
import extractor.Extractor
import giphy.GiphyGridView
import media.ConstructorSupplier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import source.SampleQueue
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class MediaAndGiphyTest {
    /** An extension that is present on the class path. */
    class PresentExtractor(val name: String) : Extractor

    /**
     * Its constructor always throws, so building one fails after the class is found.
     */
    class FailingExtractor : Extractor {
        init {
            throw UnsupportedOperationException("no decoder")
        }
    }

    @Test
    fun extensionExtractorIsBuiltOnlyWhenPresent() {
        // The constructor is looked up by class name and a String parameter, and newExtractor
        // passes its argument on to it.
        val present = NativeBridgeHandler(ConstructorSupplier(PresentExtractor::class.java.name, String::class.java))
        assertEquals("flac", (present.newExtractor("flac") as PresentExtractor).name)

        val absent = NativeBridgeHandler(ConstructorSupplier("extensions.AbsentExtractor"))
        // A missing class gives null and sets the handler's AtomicBoolean; later calls still give
        // null.
        assertNull(absent.newExtractor())
        assertTrue((absent.source as AtomicBoolean).get())
        assertNull(absent.newExtractor())

        val failing = NativeBridgeHandler(ConstructorSupplier(FailingExtractor::class.java.name))
        val error = runCatching { failing.newExtractor() }.exceptionOrNull()
        // A constructor that throws is reported as IllegalStateException rather than its own
        // exception.
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun trackTypeFindsItsSampleQueue() {
        val queues = arrayOf(SampleQueue(), SampleQueue())
        val outputs = NativeBridgeHandler(26, intArrayOf(1, 2), queues)
        // Type 2 sits at index 1 of the type array, so it finds queues[1]. Type 5 is absent and
        // gets a discarding output.
        assertSame(queues[1], outputs.findTrackOutput(2))
        assertTrue(outputs.findTrackOutput(5) is DiscardingTrackOutput)
    }

    @Test
    fun themePresetAndOverridesReachCustomTheme() {
        val grid = GiphyGridView(ThemedReactContext(RuntimeEnvironment.getApplication(), 1, null))
        // The dark preset fills every colour, then the two given keys override theirs. Keys left
        // out keep the preset's colour, as retryButtonBackgroundColor shows.
        grid.setTheme(ReadableMap(mapOf("preset" to "dark", "searchTextColor" to 0x123456, "retryButtonTextColor" to 7)))
        assertEquals(Color.BLACK, GPHCustomTheme.backgroundColor)
        assertEquals(0x123456, GPHCustomTheme.searchTextColor)
        assertEquals(7, GPHCustomTheme.retryButtonTextColor)
        assertEquals(Color.WHITE, GPHCustomTheme.retryButtonBackgroundColor)

        // An unknown preset falls back to light colours, and the earlier override of
        // searchTextColor is gone.
        grid.setTheme(ReadableMap(mapOf("preset" to "sepia")))
        assertEquals(Color.WHITE, GPHCustomTheme.backgroundColor)
        assertEquals(Color.BLACK, GPHCustomTheme.searchTextColor)
    }

    @Test
    fun gridScrollReachesReactNative() {
        val events = ArrayList<Event>()
        val grid = GiphyGridView(ThemedReactContext(RuntimeEnvironment.getApplication(), 3, EventDispatcher { events.add(it) }))
        grid.id = 42
        // A vertical scroll of 15 becomes a ContentScrollEvent tagged with the context's surface
        // id and the view's id.
        grid.searchCallback.didScroll(0, 15)
        val event = events.single() as ContentScrollEvent
        assertEquals(listOf(3, 42), listOf(event.surfaceId, event.viewTag))
        assertEquals(15.0, event.contentOffset, 0.0)

        // With no dispatcher the scroll is dropped without error, so the list keeps one event.
        GiphyGridView(ThemedReactContext(RuntimeEnvironment.getApplication(), 3, null)).searchCallback.didScroll(0, 15)
        assertEquals(1, events.size)
    }
}
