/*
 * A single class plays many unrelated roles, and the integer kind given at construction picks
 * which one. The roles include channel message and method dispatch, memory-cache release and
 * lookup, disk shard collection, GIPHY theme and scroll handling, UTF-8 chunk decoding and
 * extractor creation. Each constructor fixes kind and fills the two untyped slots source and
 * target, and each method casts those slots to the types its role expects; a cast that doesn't
 * match what the constructor stored throws ClassCastException. Some roles chain instances: a
 * kind-12 handler answers messages through a kind-11 handler whose source is the kind-12 handler,
 * and that is how reply reaches the channel codec. The companion turns JSON-encoded orientations,
 * overlays, UI modes and chrome styles into platform values, and reads an architecture-plus-names
 * record from a stream.
 */
package app.bridge

import adapters.ListenerAdapter
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.util.Log
import android.view.View
import cachekeys.CacheKey
import channels.BinaryMessageHandler
import channels.JSONMethodCodec
import channels.MessageHandler
import channels.MessageReply
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodChannel
import channels.MethodResult
import channels.StandardMethodCodec
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher
import com.giphy.sdk.ui.themes.GPHCustomTheme
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.Theme
import com.giphy.sdk.ui.views.GPHSearchGridCallback
import com.giphy.sdk.ui.views.GifView
import com.google.android.gms.common.internal.Preconditions
import common.Predicate
import common.StateChecks
import dart.BinaryReply
import dart.DartMessenger
import disk.DiskEntry
import disk.DiskStorage
import embedding.ChannelCallback
import embedding.KeyboardManager
import enums.EnumSupport
import events.ContentScrollEvent
import extractor.DiscardingTrackOutput
import extractor.Extractor
import extractor.TrackOutput
import files.FileTreeVisitor
import format.Messages
import giphy.GiphyGridView
import giphy.ThemeDefaults
import host.HostBinding
import keyboard.KeyEmbedderResponder
import keyboard.KeyResponder
import keyboard.KeyboardState
import logging.Logger
import media.ConstructorSupplier
import memorycache.CacheEntry
import memorycache.CountingMemoryCache
import memorycache.MemoryCacheTracker
import memorycache.ValueDescriptor
import messaging.BasicMessageChannel
import platform.SystemChromeStyle
import plugins.CallbackSlot
import react.ReactViewUtils
import references.CloseableReference
import references.ResourceReleaser
import source.SampleQueue
import strings.StringJoin
import systemchannels.ConfigurationQueue
import systemchannels.KeyFilter
import systemchannels.ReplyResult
import systemchannels.SentConfiguration
import systemchannels.SystemUiOverlay
import systemui.Brightness
import text.TextCase
import textinput.TextInputCallback
import util.MediaLog
import utils.StringMapUtils
import work.WorkListener
import work.WorkTracker

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Constructor
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Multi-purpose handler: [kind] selects the behaviour of each instance,
 * while [target] and [source] hold the state that behaviour works on.
 */
class NativeBridgeHandler(
    @JvmField val kind: Int
) : MethodCallHandler,
    BinaryMessageHandler,
    MessageReply,
    ValueDescriptor,
    ResourceReleaser,
    GPHSearchGridCallback,
    WorkListener,
    FileTreeVisitor {

    /**
     * Role-dependent state. For kind 10 it holds the trailing bytes of an incomplete character, or
     * null when none are pending. For kind 12 it holds the BasicMessageChannel, and for the Giphy
     * theme role it holds the resolved Theme.
     */
    @JvmField var source: Any? = null
    /**
     * Role-dependent partner of source, such as the CharsetDecoder for kind 10, the list that
     * visitFile or appendParam fills, or the CountingMemoryCache for the cache roles.
     */
    @JvmField var target: Any? = null

    /**
     * General form that sets kind, target and source directly. Cache roles such as release, lookup
     * and removeMatching rely on this form, since no dedicated constructor sets up their slots.
     */
    constructor(kind: Int, target: Any?, source: Any?) : this(kind) {
        this.target = target
        this.source = source
    }

    /**
     * Same as the form above but with source first. onMessage uses it to build the kind-11 reply
     * wrapper, passing (outer handler, BinaryReply); the Boolean only tells the two overloads
     * apart.
     */
    constructor(source: Any?, target: Any?, kind: Int, unused: Boolean) : this(kind) {
        this.source = source
        this.target = target
    }

    constructor(context: Context) : this(29) {
        // Throws NullPointerException on a null context before any resource lookup.
        Preconditions.checkNotNull(context)
        val resources = context.resources
        this.target = resources
        // The package that owns a known string resource becomes the package getStringResource
        // searches, and Resources.getResourcePackageName throws if the id doesn't exist.
        this.source = resources.getResourcePackageName(2131886165)
    }

    constructor(owner: Any?) : this(28) {
        this.source = owner
        // appendParam fills this list and toString prints it after the simple class name of owner.
        this.target = ArrayList<String>()
    }

    constructor(context: Context, themeConfig: ReadableMap?) : this(20) {
        this.target = themeConfig
        var theme: GPHTheme? = null
        // A null config or a config without a preset string leaves theme null, so the default
        // theme is used.
        val preset = themeConfig?.getString("preset")
        if (preset != null) {
            for (candidate in GPHTheme.values()) {
                // The first enum constant whose name equals the transformed preset wins; a preset
                // matching none also falls back to the default.
                if (candidate.name == TextCase.capitalize(preset)) {
                    theme = candidate
                    break
                }
            }
        }
        // themeField reads colors from the object stored here, so it is the fallback for every
        // color the config doesn't set.
        this.source = (theme ?: ThemeDefaults.DEFAULT_THEME).getThemeResources(context)
    }

    constructor(binding: HostBinding, slot: CallbackSlot) : this(21) {
        this.target = binding
        this.source = slot
        // Installs a kind-23 ChannelCallback bound to this handler in the slot, so calls made
        // through the slot come back to this instance.
        slot.callback = ChannelCallback(this, 23)
    }

    constructor(keyboardChannel: ChannelCallback) : this(2) {
        this.source = keyboardChannel
        // Until a keyboard delegate exists, onMethodCall replies with this empty map.
        this.target = HashMap<Any?, Any?>()
    }

    constructor(name: String, entries: ArrayList<*>) : this(27) {
        this.target = name
        // The list is wrapped read-only, but it is a view, so later changes to entries through
        // another reference still show through it.
        this.source = Collections.unmodifiableList(entries)
    }

    constructor() : this(17) {
        this.target = ReentrantLock()
        // The lock guards the map, and LinkedHashMap keeps keys in insertion order.
        this.source = LinkedHashMap<Any?, Any?>()
    }

    constructor(charset: Charset) : this(10) {
        this.source = null
        // newDecoder uses the REPORT action for malformed and unmappable input, which is what lets
        // decodeUtf8Chunk detect a cut-off character through CharacterCodingException.
        this.target = charset.newDecoder()
    }

    constructor(tracker: WorkTracker) : this(23) {
        val tokens = NativeBridgeHandler()
        this.target = tracker
        // source is a fresh kind-17 handler holding its own lock and ordered map.
        this.source = tokens
    }

    /** Registers the platform, text input or localization channel, depending on [kind]. */
    constructor(messenger: DartMessenger, kind: Int) : this(kind) {
        // Each branch keeps the created channel in target and installs a callback bound to this
        // handler. Any kind other than 4 or 7 registers the localization channel.
        when (kind) {
            4 -> {
                // Kind 4 answers "flutter/platform" calls through a kind-18 callback, and both
                // this channel and the text-input channel use the JSON codec.
                val callback = ChannelCallback(this, 18)
                val channel = MethodChannel(messenger, "flutter/platform", JSONMethodCodec.INSTANCE, null)
                this.target = channel
                channel.setMethodCallHandler(callback)
            }
            7 -> {
                val callback = TextInputCallback(this, 24)
                val channel = MethodChannel(messenger, "flutter/textinput", JSONMethodCodec.INSTANCE, null)
                this.target = channel
                channel.setMethodCallHandler(callback)
            }
            else -> {
                val callback = ListenerAdapter(this, 15)
                val channel = MethodChannel(messenger, "flutter/localization", JSONMethodCodec.INSTANCE, null)
                this.target = channel
                channel.setMethodCallHandler(callback)
            }
        }
    }

    constructor(messenger: DartMessenger, packageManager: PackageManager) : this(5) {
        // The process-text channel uses the standard binary codec. The channel object isn't kept
        // in a field; it stays reachable only through its registration on the messenger, while
        // target keeps the PackageManager.
        val callback = ChannelCallback(this, 19)
        this.target = packageManager
        MethodChannel(messenger, "flutter/processtext", StandardMethodCodec.INSTANCE, null).setMethodCallHandler(callback)
    }

    constructor(storage: DiskStorage) : this(25) {
        this.source = storage
        // visitFile appends the DiskEntry objects it finds to this list.
        this.target = ArrayList<Any?>()
    }

    constructor(supplier: ConstructorSupplier) : this(8) {
        this.target = supplier
        // The flag starts false and newExtractor sets it once the extension class turns out to be
        // absent; it also serves as that method's lock.
        this.source = AtomicBoolean(false)
    }

    /**
     * Gives back one client hold on a cache entry. When the last hold goes and the entry isn't
     * orphaned, the entry joins the exclusive (evictable) set.
     */
    override fun release(value: Any?) {
        val cache = source as CountingMemoryCache
        val entry = target as CacheEntry
        var added = false
        // The reference to close is chosen while the lock is held.
        val reference = synchronized(cache) {
            // Releasing more times than the entry was acquired fails this check, with the count
            // still unchanged.
            StateChecks.checkState(entry.clientCount > 0)
            entry.clientCount--
            if (!entry.isOrphan && entry.clientCount == 0) {
                cache.exclusiveEntries.put(entry.key, entry)
                added = true
            }
            cache.referenceToClose(entry)
        }
        // The reference is closed outside the cache lock, so release code doesn't run while the
        // cache is locked.
        CloseableReference.closeSafely(reference)
        if (added) {
            // The observer hears of the new exclusivity only after the lock is dropped and the
            // reference is closed, and only when this call added the entry.
            entry.observer?.onExclusivityChanged(entry.key, true)
        }
        // Parameters are refreshed before eviction, so eviction works against the current limits.
        cache.maybeUpdateCacheParams()
        cache.maybeEvictEntries()
    }

    /**
     * Measures a cache entry by handing the value inside its reference to the descriptor held in
     * target.
     */
    override fun getSizeInBytes(value: Any?): Int {
        val entry = value as CacheEntry
        val item = entry.valueRef.get()
        return (target as ValueDescriptor).getSizeInBytes(item)
    }

    /**
     * Collects entries while walking the storage's file tree. Files for which the storage returns
     * no shard info are skipped, and directories need nothing since the pre- and post-directory
     * hooks are empty.
     */
    override fun visitFile(file: File?) {
        val info = DiskStorage.getShardFileInfo(source as DiskStorage, file)
        if (info != null && info.type === ".cnt") {
            @Suppress("UNCHECKED_CAST")
            (target as ArrayList<Any?>).add(DiskEntry(info.resourceId, file))
        }
    }

    /**
     * Kind 6 acknowledges one sent configuration by taking it off the queue of configurations
     * awaiting a reply.
     */
    override fun reply(value: Any?) {
        when (kind) {
            6 -> {
                val queue = source as ConfigurationQueue
                val configuration = target as SentConfiguration
                queue.sentQueue.remove(configuration)
                if (!queue.sentQueue.isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + configuration.generationNumber)
                }
            }
            else -> {
                // For the kind-11 wrapper, source is the kind-12 handler and its source is the
                // channel, so the value is encoded with that channel's codec before being handed
                // to the BinaryReply in target.
                val channel = (source as NativeBridgeHandler).source as BasicMessageChannel
                val buffer = channel.codec.encodeMessage(value)
                (target as BinaryReply).reply(buffer)
            }
        }
    }

    override fun didLongPressCell(cell: GifView) {}

    /**
     * Forwards vertical scrolling to React as a ContentScrollEvent carrying dy only. No event is
     * sent when no dispatcher is found for the view.
     */
    override fun didScroll(dx: Int, dy: Int) {
        val view: View = target as GiphyGridView
        val surfaceId = ReactViewUtils.surfaceIdOf(view)
        val event = ContentScrollEvent(surfaceId, view.id, dy.toDouble())
        val dispatcher: EventDispatcher? = ReactViewUtils.eventDispatcherFor(source as ThemedReactContext, view.id)
        if (dispatcher != null) {
            dispatcher.dispatchEvent(event)
        }
    }

    override fun didTapUsername(username: String) {}

    override fun preVisitDirectory(directory: File?) {}

    override fun postVisitDirectory(directory: File?) {}

    /**
     * Kind 12 serves a basic message channel and any other kind a method channel. In both, target
     * holds the user handler and source holds the channel.
     */
    override fun onMessage(message: ByteBuffer?, reply: BinaryReply?) {
        when (kind) {
            12 -> {
                val channel = source as BasicMessageChannel
                try {
                    (target as MessageHandler).onMessage(channel.codec.decodeMessage(message), NativeBridgeHandler(this, reply, 11, false))
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
                    // A handler that throws still gets its caller answered, with a null reply, so
                    // the sender isn't left waiting.
                    reply!!.reply(null)
                }
            }
            else -> {
                val channel = source as MethodChannel
                // Decoding happens outside the try, so a malformed call propagates to the caller
                // instead of being answered with an error envelope.
                val call = channel.codec.decodeMethodCall(message)
                try {
                    (target as MethodCallHandler).onMethodCall(call, ReplyResult(1, this, reply))
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
                    // A throwing handler is answered with an error envelope holding the exception
                    // message and its stack trace.
                    reply!!.reply(channel.codec.encodeErrorEnvelope(e.message, Log.getStackTraceString(e)))
                }
            }
        }
    }

    /**
     * Adds "name=value" to the list printed by toString. A null value is written as "null",
     * because Kotlin's toString on a nullable receiver gives that.
     */
    fun appendParam(value: Any?, name: String?) {
        val entry = StringMapUtils.concat(name, "=", value.toString())
        @Suppress("UNCHECKED_CAST")
        (target as ArrayList<Any?>).add(entry)
    }

    /**
     * Writes every color into the shared GPHCustomTheme object, each value taken from the React
     * config if present or else from the preset theme, so later readers of that object see the
     * mix.
     */
    fun applyGiphyTheme() {
        val theme = GPHCustomTheme
        theme.handleBarColor = resolveColor("handleBarColor")
        theme.emojiDrawerGradientTopColor = resolveColor("emojiDrawerGradientTopColor")
        theme.emojiDrawerGradientBottomColor = resolveColor("emojiDrawerGradientBottomColor")
        theme.emojiDrawerSeparatorColor = resolveColor("emojiDrawerSeparatorColor")
        theme.searchBackButtonColor = resolveColor("searchBackButtonColor")
        theme.searchBarBackgroundColor = resolveColor("searchBarBackgroundColor")
        theme.searchTextColor = resolveColor("searchTextColor")
        theme.searchPlaceholderTextColor = resolveColor("searchPlaceholderTextColor")
        theme.suggestionCellBackgroundColor = resolveColor("suggestionCellBackgroundColor")
        theme.suggestionCellTextColor = resolveColor("suggestionCellTextColor")
        theme.tabBarSwitchDefaultColor = resolveColor("tabBarSwitchDefaultColor")
        theme.tabBarSwitchSelectedColor = resolveColor("tabBarSwitchSelectedColor")
        theme.confirmationSelectButtonColor = resolveColor("confirmationSelectButtonColor")
        theme.confirmationSelectButtonTextColor = resolveColor("confirmationSelectButtonTextColor")
        theme.confirmationBackButtonColor = resolveColor("confirmationBackButtonColor")
        theme.confirmationViewOnGiphyColor = resolveColor("confirmationViewOnGiphyColor")
        theme.defaultTextColor = resolveColor("defaultTextColor")
        theme.dialogOverlayBackgroundColor = resolveColor("dialogOverlayBackgroundColor")
        theme.backgroundColor = resolveColor("backgroundColor")
        theme.usernameColor = resolveColor("usernameColor")
        val config = target as ReadableMap?
        val backgroundColor: Int? =
            if (config != null && config.hasKey("retryButtonBackgroundColor")) config.getInt("retryButtonBackgroundColor") else null
        theme.retryButtonBackgroundColor = backgroundColor ?: themeField("retryButtonBackgroundColor") as Int?
        val textColor: Int? = if (config != null && config.hasKey("retryButtonTextColor")) config.getInt("retryButtonTextColor") else null
        theme.retryButtonTextColor = textColor ?: themeField("retryButtonTextColor") as Int?
    }

    /**
     * The tracker hears of the put before the cache takes the reference, and the caller gets back
     * the reference the cache hands out, not the one it passed in.
     */
    fun acquireResource(key: CacheKey, reference: CloseableReference): CloseableReference {
        (source as MemoryCacheTracker).onCachePut(key)
        return (target as CountingMemoryCache).cache(key, reference, null)
    }

    fun containsMatching(filter: KeyFilter): Boolean {
        val cache = target as CountingMemoryCache
        // The match is read under the cache's lock, so it can't interleave with release or
        // removeMatching.
        return synchronized(cache) {
            !cache.cachedEntries.getMatchingEntries(filter).isEmpty()
        }
    }

    /**
     * With no keyboard delegate, any method succeeds with whatever target holds. That starts as
     * the constructor's empty map and later becomes the last snapshot taken.
     */
    override fun onMethodCall(call: MethodCall?, result: MethodResult?) {
        val keyboardChannel = source as ChannelCallback
        if (keyboardChannel.delegate == null) {
            result!!.success(target)
        } else {
            val method: String = call!!.method
            // getKeyboardState is the only method answered; any other is reported as not
            // implemented.
            if (method != "getKeyboardState") {
                result!!.notImplemented()
            } else {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val responders = (keyboardChannel.delegate as KeyboardManager).responders as Array<KeyResponder>
                    // Reads the pressed keys of the first responder, which must be a
                    // KeyEmbedderResponder, and keeps a read-only view in target. Later replies
                    // therefore reflect that same live map.
                    target = Collections.unmodifiableMap((responders[0] as KeyEmbedderResponder).pressedKeys)
                } catch (e: IllegalStateException) {
                    result!!.error(null, "error", e.message)
                }
                result!!.success(target)
            }
        }
    }

    /** Decodes a chunk, keeping up to three trailing bytes of an incomplete character for the next call. */
    fun decodeUtf8Chunk(data: ByteArray, length: Int): String {
        // Bytes held back from the previous call are placed in front of this chunk, so a character
        // split across chunks is decoded whole.
        var bytes = data
        var size = length
        val pending = source as ByteArray?
        if (pending != null) {
            val combined = ByteArray(pending.size + size)
            System.arraycopy(pending, 0, combined, 0, pending.size)
            System.arraycopy(bytes, 0, combined, pending.size, size)
            size += pending.size
            bytes = combined
        }
        var buffer = ByteBuffer.wrap(bytes, 0, size)
        var decoded = false
        var trimmed = 0
        var chars: CharBuffer? = null
        // Tries the full buffer first, then drops one more trailing byte on each failure, for four
        // attempts at most (0 to 3 bytes dropped). For example, a chunk ending with the first 2
        // bytes of a 3-byte character fails twice and succeeds with 2 trimmed.
        while (!decoded && trimmed < 4) {
            try {
                chars = (target as CharsetDecoder).decode(buffer)
                decoded = true
            } catch (e: CharacterCodingException) {
                trimmed++
                buffer = ByteBuffer.wrap(bytes, 0, size - trimmed)
            }
        }
        // The trimmed tail is kept for the next call. After a clean decode, or when every attempt
        // fails, nothing is kept, so the pending bytes are dropped with the chunk.
        if (decoded && trimmed > 0) {
            val leftover = ByteArray(trimmed)
            source = leftover
            System.arraycopy(bytes, size - trimmed, leftover, 0, trimmed)
        } else {
            source = null
        }
        // Four failures mean the problem isn't just a cut-off tail, such as malformed bytes
        // mid-chunk. The chunk is then logged and returned as an empty string.
        if (!decoded) {
            Logger.warn("ReactNative", "failed to decode string from byte array")
            return ""
        }
        // Decoding into a fresh buffer leaves its position at zero, so the first length chars of
        // the backing array are the decoded text.
        return String(chars!!.array(), 0, chars.length)
    }

    /**
     * Looks up the key in the counting cache and reports a hit or miss to the tracker; a returned
     * reference is the caller's to close.
     */
    fun lookup(key: CacheKey): CloseableReference? {
        val reference = (target as CountingMemoryCache).get(key)
        val tracker = source as MemoryCacheTracker
        if (reference == null) {
            tracker.onCacheMiss(key)
        } else {
            tracker.onCacheHit(key)
        }
        return reference
    }

    fun newExtractor(vararg arguments: Any?): Extractor? {
        val unavailable = source as AtomicBoolean
        // The flag is checked and set under its own lock. Once getConstructor reports a missing
        // class, every later call returns null without trying again.
        val constructor: Constructor<*>? = synchronized(unavailable) {
            if (!unavailable.get()) {
                try {
                    (target as ConstructorSupplier).getConstructor()
                } catch (e: ClassNotFoundException) {
                    unavailable.set(true)
                    null
                } catch (e: Exception) {
                    // Failures other than a missing class aren't remembered and are rethrown
                    // wrapped, so the next call tries again.
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                null
            }
        }
        if (constructor == null) {
            return null
        }
        try {
            // The arguments must match the constructor's parameters; a mismatch or a throwing
            // constructor surfaces as IllegalStateException.
            return constructor.newInstance(*arguments) as Extractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    /** Returns the configured color for [name], falling back to the preset theme's value. */
    fun resolveColor(name: String): Int {
        // A key present in the config wins even when the preset theme has a value for it.
        val config = target as ReadableMap?
        val configured: Int? = if (config != null && config.hasKey(name)) config.getInt(name) else null
        return configured ?: themeField(name) as Int
    }

    override fun toString(): String {
        when (kind) {
            // Kind 28 prints the owner's simple class name followed by the collected entries, e.g.
            // "Foo{a=1, b=2}" after two appendParam calls. An empty list prints "Foo{}".
            28 -> {
                val builder = StringBuilder(100)
                builder.append(source!!.javaClass.simpleName)
                builder.append('{')
                val entries = target as ArrayList<*>
                val size = entries.size
                for (index in 0 until size) {
                    builder.append(entries[index])
                    if (index < size - 1) {
                        builder.append(", ")
                    }
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Maps a color or icon name to the matching property of the theme in source. Names outside the
     * list throw IllegalArgumentException, so resolveColor fails loudly on a misspelled key.
     */
    fun themeField(name: String): Any? {
        val theme = source as Theme
        when (name) {
            "searchBackButtonColor" -> return theme.searchBackButtonColor
            "confirmationBackButtonColor" -> return theme.confirmationBackButtonColor
            "searchButtonIcon" -> return theme.searchButtonIcon
            "retryButtonTextColor" -> return theme.retryButtonTextColor
            "dialogOverlayBackgroundColor" -> return theme.dialogOverlayBackgroundColor
            "handleBarColor" -> return theme.handleBarColor
            "tabBarSwitchSelectedColor" -> return theme.tabBarSwitchSelectedColor
            "emojiDrawerGradientTopColor" -> return theme.emojiDrawerGradientTopColor
            "searchBarBackgroundColor" -> return theme.searchBarBackgroundColor
            "confirmationSelectButtonColor" -> return theme.confirmationSelectButtonColor
            "tabBarSwitchDefaultColor" -> return theme.tabBarSwitchDefaultColor
            "retryButtonBackgroundColor" -> return theme.retryButtonBackgroundColor
            "suggestionCellTextColor" -> return theme.suggestionCellTextColor
            "defaultTextColor" -> return theme.defaultTextColor
            "suggestionCellBackgroundColor" -> return theme.suggestionCellBackgroundColor
            "usernameColor" -> return theme.usernameColor
            "searchPlaceholderTextColor" -> return theme.searchPlaceholderTextColor
            "emojiDrawerGradientBottomColor" -> return theme.emojiDrawerGradientBottomColor
            "backgroundColor" -> return theme.backgroundColor
            "searchTextColor" -> return theme.searchTextColor
            "confirmationSelectButtonTextColor" -> return theme.confirmationSelectButtonTextColor
            "confirmationViewOnGiphyColor" -> return theme.confirmationViewOnGiphyColor
            "emojiDrawerSeparatorColor" -> return theme.emojiDrawerSeparatorColor
        }
        throw IllegalArgumentException("Unknown field: " + name)
    }

    fun getStringResource(name: String?): String? {
        val packageName = source as String?
        val resources = target as Resources
        // Resources.getIdentifier returns 0 when no string of that name exists in the package,
        // which becomes null here.
        val identifier = resources.getIdentifier(name, "string", packageName)
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    /**
     * Removes every matching entry from both the exclusive set and the full cache under the lock,
     * and orphans the removed ones so a later release won't put them back into the exclusive set.
     */
    fun removeMatching(predicate: Predicate): Int {
        val cache = target as CountingMemoryCache
        val exclusive: ArrayList<CacheEntry>
        val removed: ArrayList<CacheEntry>
        synchronized(cache) {
            exclusive = cache.exclusiveEntries.removeAll(predicate)
            removed = cache.cachedEntries.removeAll(predicate)
            cache.makeOrphans(removed)
        }
        // References are closed and removal is reported outside the lock. The count returned is
        // that of entries taken from the full cache, not from the exclusive set.
        for (entry in removed) {
            CloseableReference.closeSafely(cache.referenceToClose(entry))
        }
        for (entry in exclusive) {
            CountingMemoryCache.maybeNotifyExclusiveEntryRemoval(entry)
        }
        cache.maybeUpdateCacheParams()
        cache.maybeEvictEntries()
        return removed.size
    }

    /**
     * target and source are parallel arrays, with the track type at index i served by the sample
     * queue at index i. The first match wins.
     */
    fun findTrackOutput(trackType: Int): TrackOutput {
        val trackTypes = target as IntArray
        for (index in trackTypes.indices) {
            if (trackType == trackTypes[index]) {
                @Suppress("UNCHECKED_CAST")
                return (source as Array<SampleQueue>)[index]
            }
        }
        MediaLog.error("BaseMediaChunkOutput", "Unmatched track of type: " + trackType)
        // An unknown track type is logged and given an output that discards its data, so
        // extraction continues.
        return DiscardingTrackOutput()
    }

    companion object {
        @JvmField
        var keyboardState: KeyboardState? = null

        /** Maps the requested device orientations to a screen-orientation value; -1 when none is requested. */
        @JvmStatic
        fun decodeOrientations(handler: NativeBridgeHandler, encodedOrientations: JSONArray): Int {
            var result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            var index = 0
            var requested = 0
            var firstRequested = 0
            // Each encoded name must equal one of four names, and the matching value's ordinal
            // sets one bit: 0→1, 1→4, 2→2, 3→8. A name matching none throws NoSuchFieldException,
            // and a repeated name adds no new bit.
            outer@ while (index < encodedOrientations.length()) {
                val encodedName = encodedOrientations.getString(index)
                for (value in EnumSupport.values(4)) {
                    val name = when (value) {
                        1 -> "DeviceOrientation.portraitUp"
                        2 -> "DeviceOrientation.portraitDown"
                        3 -> "DeviceOrientation.landscapeLeft"
                        4 -> "DeviceOrientation.landscapeRight"
                        else -> throw NullPointerException()
                    }
                    if (name == encodedName) {
                        when (EnumSupport.ordinal(value)) {
                            0 -> requested = requested or 1
                            1 -> requested = requested or 4
                            2 -> requested = requested or 2
                            3 -> requested = requested or 8
                        }
                        // At the first match, requested holds only that name's bit, so
                        // firstRequested records which orientation was listed first.
                        if (firstRequested == 0) {
                            firstRequested = requested
                        }
                        index++
                        continue@outer
                    }
                }
                throw NoSuchFieldException(StringJoin.concat("No such DeviceOrientation: ", encodedName))
            }
            // For mixed sets the first listed orientation decides. With bits 1 and 2 listed as 2
            // first, requested is 3 and firstRequested is 2, so landscape is returned; listed with
            // 1 first, portrait. Bit 4 alone, or a mixed set led by 4, falls through to reverse
            // portrait.
            if (requested != 0) {
                when (requested) {
                    2 -> return result
                    3, 6, 7, 9, 12, 13, 14 -> {
                        if (firstRequested == 2) {
                            return result
                        }
                        if (firstRequested != 4) {
                            if (firstRequested != 8) {
                                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            }
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        }
                    }
                    4 -> {}
                    5 -> return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                    8 -> return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    10 -> return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    11 -> return ActivityInfo.SCREEN_ORIENTATION_USER
                    15 -> return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                    else -> return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            } else {
                result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            return result
        }

        @JvmStatic
        @Throws(NoSuchFieldException::class, JSONException::class)
        fun decodeSystemUiOverlays(handler: NativeBridgeHandler, encodedOverlays: JSONArray): ArrayList<SystemUiOverlay> {
            val overlays = ArrayList<SystemUiOverlay>()
            var index = 0
            outer@ while (index < encodedOverlays.length()) {
                val encodedName = encodedOverlays.getString(index)
                for (overlay in SystemUiOverlay.values()) {
                    // Names are matched against each overlay's encodedName. Ordinal 0 adds top
                    // overlays and ordinal 1 bottom overlays, and a repeated name is added again.
                    if (overlay.encodedName == encodedName) {
                        when (overlay.ordinal) {
                            0 -> overlays.add(SystemUiOverlay.TOP_OVERLAYS)
                            1 -> overlays.add(SystemUiOverlay.BOTTOM_OVERLAYS)
                        }
                        index++
                        continue@outer
                    }
                }
                throw NoSuchFieldException(StringJoin.concat("No such SystemUiOverlay: ", encodedName))
            }
            return overlays
        }

        @JvmStatic
        fun decodeSystemUiMode(handler: NativeBridgeHandler, encodedName: String?): Int {
            // The ordinals 0, 1 and 2 map to modes 1, 2 and 3; any other matching value keeps mode
            // 4. A null or unknown name matches nothing and throws NoSuchFieldException.
            var mode = 4
            for (value in EnumSupport.values(4)) {
                val name = when (value) {
                    1 -> "SystemUiMode.leanBack"
                    2 -> "SystemUiMode.immersive"
                    3 -> "SystemUiMode.immersiveSticky"
                    4 -> "SystemUiMode.edgeToEdge"
                    else -> throw NullPointerException()
                }
                if (name == encodedName) {
                    when (EnumSupport.ordinal(value)) {
                        0 -> mode = 1
                        1 -> mode = 2
                        2 -> mode = 3
                    }
                    return mode
                }
            }
            throw NoSuchFieldException(StringJoin.concat("No such SystemUiMode: ", encodedName))
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun decodeSystemChromeStyle(handler: NativeBridgeHandler, encodedStyle: JSONObject): SystemChromeStyle {
            // org.json's isNull is true both for a missing key and for JSON null, so either gives
            // a null color or flag. A missing brightness gives 0.
            val statusBarColor: Int? = if (!encodedStyle.isNull("statusBarColor")) encodedStyle.getInt("statusBarColor") else null
            val statusBarIconBrightness = if (!encodedStyle.isNull("statusBarIconBrightness")) Brightness.fromValue(encodedStyle.getString("statusBarIconBrightness")) else 0
            val systemStatusBarContrastEnforced: Boolean? = if (!encodedStyle.isNull("systemStatusBarContrastEnforced"))
                encodedStyle.getBoolean("systemStatusBarContrastEnforced") else null
            val systemNavigationBarColor: Int? = if (!encodedStyle.isNull("systemNavigationBarColor"))
                encodedStyle.getInt("systemNavigationBarColor") else null
            val systemNavigationBarIconBrightness = if (!encodedStyle.isNull("systemNavigationBarIconBrightness"))
                Brightness.fromValue(encodedStyle.getString("systemNavigationBarIconBrightness")) else 0
            val systemNavigationBarDividerColor: Int? = if (!encodedStyle.isNull("systemNavigationBarDividerColor"))
                encodedStyle.getInt("systemNavigationBarDividerColor") else null
            val systemNavigationBarContrastEnforced: Boolean? = if (!encodedStyle.isNull("systemNavigationBarContrastEnforced"))
                encodedStyle.getBoolean("systemNavigationBarContrastEnforced") else null
            return SystemChromeStyle(
                statusBarColor,
                statusBarIconBrightness,
                systemStatusBarContrastEnforced,
                systemNavigationBarColor,
                systemNavigationBarIconBrightness,
                systemNavigationBarDividerColor,
                systemNavigationBarContrastEnforced
            )
        }

        @JvmStatic
        fun editingStateMap(text: String?, selectionBase: Int, selectionExtent: Int, composingBase: Int, composingExtent: Int): HashMap<Any?, Any?> {
            val state = HashMap<Any?, Any?>()
            state["text"] = text
            StringMapUtils.putIntPair(selectionBase, state, "selectionBase", selectionExtent, "selectionExtent")
            StringMapUtils.putIntPair(composingBase, state, "composingBase", composingExtent, "composingExtent")
            return state
        }

        /** Reads an architecture id followed by a length-prefixed list of UTF-8 names. */
        @JvmStatic
        @Throws(IOException::class)
        fun readFrom(stream: InputStream): NativeBridgeHandler {
            val input = DataInputStream(stream)
            val archId = input.readByte()
            // An id outside 1 to 4 throws before any names are read.
            val arch = when (archId.toInt()) {
                1 -> "arm64-v8a"
                2 -> "armeabi-v7a"
                3 -> "x86_64"
                4 -> "x86"
                else -> throw RuntimeException(Messages.prefixed(archId.toInt(), "Unrecognized arch id: "))
            }
            // The count is read as an unsigned 16-bit value, so stored bytes 0xFF 0xFF give 65535,
            // not -1.
            val count = input.readShort().toInt() and 0xffff
            val names = ArrayList<String>()
            for (index in 0 until count) {
                // Each name carries its own unsigned 16-bit byte length; readFully throws
                // EOFException if the stream ends before that many bytes arrive.
                val bytes = ByteArray(input.readShort().toInt() and 0xffff)
                input.readFully(bytes)
                names.add(String(bytes, StandardCharsets.UTF_8))
            }
            // The (String, ArrayList) constructor yields a kind-27 handler with the architecture
            // in target and a read-only view of the names in source.
            return NativeBridgeHandler(arch, names)
        }
    }
}
