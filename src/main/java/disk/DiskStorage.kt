/*
 * Collects cache shard files by walking the root directory with a bridge collector, and parses
 * shard file names into a type and a resource id.
 */
package disk

import app.bridge.NativeBridgeHandler
import files.FileTree
import java.io.File

class DiskEntry(@JvmField val id: String, @JvmField val file: File?)

/** [type] is the literal ".cnt" or ".tmp". */
class FileInfo(@JvmField val type: String, @JvmField val resourceId: String)

class DiskStorage(@JvmField val rootDirectory: File) {
    /** The `<resourceId>.cnt` files under the root. */
    fun getEntries(): List<DiskEntry> {
        val collector = NativeBridgeHandler(this)
        FileTree.walkFileTree(rootDirectory, collector)
        @Suppress("UNCHECKED_CAST")
        return collector.target as List<DiskEntry>
    }

    companion object {
        /** Reads `<resourceId>.cnt` and `<resourceId>.<anything>.tmp`; any other name gives null. */
        @JvmStatic
        fun getShardFileInfo(storage: DiskStorage, file: File?): FileInfo? {
            val name = file?.name ?: return null
            val type = when {
                name.endsWith(".cnt") -> ".cnt"
                name.endsWith(".tmp") -> ".tmp"
                else -> return null
            }
            // The type suffix is cut off first, so "a1.cnt" gives "a1".
            var resourceId = name.substring(0, name.length - type.length)
            if (type === ".tmp") {
                // A temp name drops one more dot-separated part, so "a1.x9.tmp" yields "a1", while
                // "a1.tmp" has no dot left and becomes empty.
                resourceId = resourceId.substringBeforeLast('.', "")
            }
            // An empty id, such as the one from ".cnt", rejects the name.
            return if (resourceId.isEmpty()) null else FileInfo(type, resourceId)
        }
    }
}
