/*
 * A reference-counted memory cache. cache() stores a value and returns a client reference, get()
 * returns another one, and each client reference carries a kind-14 bridge releaser tied to its
 * entry. Both maps measure sizes through a kind-16 bridge handler. Closing values and notifying
 * observers happen after the monitor is released.
 */
package memorycache

import app.bridge.NativeBridgeHandler
import cachekeys.CacheKey
import common.Predicate
import references.CloseableReference

fun interface ValueDescriptor {
    fun getSizeInBytes(value: Any?): Int
}

fun interface EntryStateObserver {
    fun onExclusivityChanged(key: CacheKey, isExclusive: Boolean)
}

class CacheEntry(
    @JvmField val key: CacheKey,
    @JvmField val valueRef: CloseableReference,
    @JvmField val observer: EntryStateObserver?
) {
    /**
     * The number of client references handed out for this entry, which newClientReference raises.
     */
    @JvmField var clientCount = 0
    /**
     * Set when the entry leaves the cache; once clientCount is also 0, its value gets closed.
     */
    @JvmField var isOrphan = false
}

/** Entries in insertion order, with their total size as the descriptor measures them. */
class CountingLruMap(private val valueDescriptor: ValueDescriptor) {
    private val entries = LinkedHashMap<CacheKey, CacheEntry>()

    var sizeInBytes = 0
        private set

    val firstKey: CacheKey?
        get() = entries.keys.firstOrNull()

    fun get(key: CacheKey): CacheEntry? = entries[key]

    fun put(key: CacheKey, entry: CacheEntry): CacheEntry? {
        // Removing first stops the size from counting a key twice and moves a re-put key to the
        // end, so firstKey is always the oldest insertion.
        val old = remove(key)
        entries[key] = entry
        sizeInBytes += valueDescriptor.getSizeInBytes(entry)
        return old
    }

    fun remove(key: CacheKey): CacheEntry? {
        val old = entries.remove(key)
        if (old != null) {
            sizeInBytes -= valueDescriptor.getSizeInBytes(old)
        }
        return old
    }

    fun getMatchingEntries(predicate: Predicate): ArrayList<CacheEntry> =
        entries.values.filterTo(ArrayList()) { predicate.apply(it.key) }

    fun removeAll(predicate: Predicate): ArrayList<CacheEntry> {
        val removed = getMatchingEntries(predicate)
        for (entry in removed) {
            remove(entry.key)
        }
        return removed
    }
}

/**
 * Values by key, with a count of the clients that hold each. An entry that no client holds is
 * exclusive, and exclusive entries are evicted, oldest first, while the cache is over its maximum
 * size. An orphan is an entry that has left the cache; its value is closed once no client holds it.
 */
class CountingMemoryCache(valueDescriptor: ValueDescriptor, private val maxSizeSupplier: () -> Int) {
    @JvmField val exclusiveEntries = CountingLruMap(NativeBridgeHandler(16, valueDescriptor, null))
    @JvmField val cachedEntries = CountingLruMap(NativeBridgeHandler(16, valueDescriptor, null))
    private var maxSize = maxSizeSupplier()

    fun cache(key: CacheKey, valueRef: CloseableReference, observer: EntryStateObserver?): CloseableReference {
        val oldExclusive: CacheEntry?
        val oldReference: CloseableReference?
        val clientReference: CloseableReference
        synchronized(this) {
            // Replacing a key drops its old exclusive entry and orphans its old cached entry,
            // whose value is closed only if no client holds it.
            oldExclusive = exclusiveEntries.remove(key)
            val old = cachedEntries.remove(key)
            if (old != null) {
                old.isOrphan = true
            }
            oldReference = if (old == null) null else referenceToClose(old)
            val entry = CacheEntry(key, valueRef, observer)
            // The new entry is not added to exclusiveEntries, because the returned reference is
            // its first client.
            cachedEntries.put(key, entry)
            clientReference = newClientReference(entry)
        }
        // Closing, notifying and evicting run after the synchronized block, so releaser and
        // observer code never runs under the cache's monitor.
        CloseableReference.closeSafely(oldReference)
        maybeNotifyExclusiveEntryRemoval(oldExclusive)
        maybeEvictEntries()
        return clientReference
    }

    fun get(key: CacheKey): CloseableReference? {
        val oldExclusive: CacheEntry?
        val clientReference: CloseableReference?
        synchronized(this) {
            // A hit stops the entry from being exclusive and tells its observer so, and a miss
            // returns null.
            oldExclusive = exclusiveEntries.remove(key)
            val entry = cachedEntries.get(key)
            clientReference = if (entry == null) null else newClientReference(entry)
        }
        maybeNotifyExclusiveEntryRemoval(oldExclusive)
        return clientReference
    }

    /** Must be called while holding this cache's monitor. */
    private fun newClientReference(entry: CacheEntry): CloseableReference {
        entry.clientCount++
        return CloseableReference(entry.valueRef.get(), NativeBridgeHandler(14, entry, this))
    }

    fun makeOrphans(entries: List<CacheEntry>) {
        synchronized(this) {
            for (entry in entries) {
                entry.isOrphan = true
            }
        }
    }

    fun referenceToClose(entry: CacheEntry): CloseableReference? = synchronized(this) {
        // Only an orphan that no client holds gives up its reference. Otherwise the result is
        // null, which closeSafely ignores.
        if (entry.isOrphan && entry.clientCount == 0) entry.valueRef else null
    }

    fun maybeUpdateCacheParams() {
        synchronized(this) {
            // maxSize is read once at construction and changes only here.
            maxSize = maxSizeSupplier()
        }
    }

    fun maybeEvictEntries() {
        val evicted = ArrayList<CacheEntry>()
        synchronized(this) {
            // Example with max 100, size 150 and exclusive A (30) then B (40): A is removed,
            // leaving 120, then B, leaving 80. With no exclusive entry left, the loop stops even
            // when still over the limit.
            while (cachedEntries.sizeInBytes > maxSize) {
                val key = exclusiveEntries.firstKey ?: break
                evicted.add(exclusiveEntries.remove(key)!!)
                cachedEntries.remove(key)
            }
            // Orphaning the entries before the lock is released lets referenceToClose below return
            // each value whose entry has no clients.
            makeOrphans(evicted)
        }
        for (entry in evicted) {
            CloseableReference.closeSafely(referenceToClose(entry))
            maybeNotifyExclusiveEntryRemoval(entry)
        }
    }

    companion object {
        @JvmStatic
        fun maybeNotifyExclusiveEntryRemoval(entry: CacheEntry?) {
            // Tells the observer that the key is no longer exclusive; a null entry or a null
            // observer does nothing.
            entry?.observer?.onExclusivityChanged(entry.key, false)
        }
    }
}

/** Counts the cache's puts, hits and misses. */
class MemoryCacheTracker {
    @JvmField var hits = 0
    @JvmField var misses = 0
    @JvmField var puts = 0

    fun onCacheHit(key: CacheKey) {
        hits++
    }

    fun onCacheMiss(key: CacheKey) {
        misses++
    }

    fun onCachePut(key: CacheKey) {
        puts++
    }
}
