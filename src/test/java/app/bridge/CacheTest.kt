/*
 * Exercises the counting memory cache, both directly and through NativeBridgeHandler of kinds 9
 * and 14, and the disk storage's file listing. Every value is a string whose size is its length.
 * The releaser appends each released value to released, so the tests read eviction and removal
 * from that list. Each test gets a fresh cache, list and temporary folder.
 */
package app.bridge

import cachekeys.CacheKey
import disk.DiskStorage
import memorycache.CountingMemoryCache
import memorycache.EntryStateObserver
import memorycache.MemoryCacheTracker
import memorycache.ValueDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import references.CloseableReference
import references.ResourceReleaser
import systemchannels.KeyFilter

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    @get:Rule val folder = TemporaryFolder()

    private val released = ArrayList<Any?>()
    private val releaser = ResourceReleaser { released.add(it) }
    private val cache = CountingMemoryCache(ValueDescriptor { (it as String).length }) { 10 }

    private fun cache(uri: String, value: String, observer: EntryStateObserver? = null) =
        cache.cache(CacheKey(uri), CloseableReference(value, releaser), observer)

    @Test
    fun releasedEntriesAreEvictedOldestFirst() {
        val exclusivity = ArrayList<Pair<String, Boolean>>()
        // The observer logs each key with whether the cache alone now holds it. Closing first
        // while again is still open logs nothing, so only one event follows the two closes.
        val first = cache("a", "aaaa") { key, isExclusive -> exclusivity.add(key.uri to isExclusive) }
        val again = cache.get(CacheKey("a"))!!
        assertEquals("aaaa", again.get())
        first.close()
        again.close()
        assertEquals(listOf("a" to true), exclusivity)

        cache("b", "bbbb").close()
        assertTrue(released.isEmpty())
        // At four each, a and b both stay, but adding c evicts a, the older. Its value reaches the
        // releaser, its event reports false, and b stays.
        cache("c", "cccc")
        assertEquals(listOf("aaaa"), released)
        assertEquals(listOf("a" to true, "a" to false), exclusivity)
        assertNull(cache.get(CacheKey("a")))
    }

    @Test(expected = IllegalStateException::class)
    fun releasingMoreOftenThanAcquiredThrows() {
        cache("a", "aaaa").close()
        // The entry's only client closed it on the line above, so releasing it once more through a
        // kind-14 handler must throw.
        NativeBridgeHandler(14, cache.cachedEntries.get(CacheKey("a")), cache).release("aaaa")
    }

    @Test
    fun removeMatchingKeepsValuesThatClientsHold() {
        val handler = NativeBridgeHandler(9, cache, MemoryCacheTracker())
        val held = cache("a/1", "1")
        cache("a/2", "2").close()
        cache("b/1", "3").close()
        val matchesA = KeyFilter { it.uri.startsWith("a/") }
        assertTrue(handler.containsMatching(matchesA))

        // Both a/ entries leave the map, but only a/2's value is released now; a/1's value waits
        // until its holder closes it.
        assertEquals(2, handler.removeMatching(matchesA))
        assertEquals(listOf("2"), released)
        assertFalse(handler.containsMatching(matchesA))
        held.close()
        assertEquals(listOf("2", "1"), released)
        assertTrue(handler.containsMatching { it.uri == "b/1" })
    }

    @Test
    fun instrumentedCacheCountsPutsHitsAndMisses() {
        val tracker = MemoryCacheTracker()
        val handler = NativeBridgeHandler(9, cache, tracker)
        handler.acquireResource(CacheKey("a"), CloseableReference("aaaa", releaser)).close()
        assertEquals("aaaa", handler.lookup(CacheKey("a"))!!.get())
        assertNull(handler.lookup(CacheKey("b")))
        // One put, the hit on a and the miss on b.
        assertEquals(listOf(1, 1, 1), listOf(tracker.puts, tracker.hits, tracker.misses))
    }

    @Test
    fun diskStorageListsContentFilesOnly() {
        folder.newFile("first.cnt")
        folder.newFile("second.12345.tmp")
        folder.newFile("notes.txt")
        folder.newFolder("shard")
        folder.newFile("shard/third.cnt")
        // Only .cnt files count, including those inside subfolders. The .tmp and .txt files are
        // skipped, and each id is the file name without .cnt.
        val entries = DiskStorage(folder.root).getEntries()
        assertEquals(setOf("first", "third"), entries.map { it.id }.toSet())
        assertTrue(entries.all { it.file!!.name == it.id + ".cnt" })
    }
}
