/*
 * Wraps a value together with a releaser, and closeSafely does nothing when given null.
 */
package references

import java.io.Closeable

fun interface ResourceReleaser {
    fun release(value: Any?)
}

/** Hands its value to the releaser on the first close; later closes do nothing. */
class CloseableReference(private val value: Any?, private val releaser: ResourceReleaser) : Closeable {
    private var closed = false

    fun get(): Any? = value

    override fun close() {
        // Only the flag check is locked and release runs outside the lock, so concurrent closes
        // still release once, because only one of them sees closed as false.
        synchronized(this) {
            if (closed) {
                return
            }
            closed = true
        }
        releaser.release(value)
    }

    companion object {
        @JvmStatic
        fun closeSafely(reference: CloseableReference?) {
            reference?.close()
        }
    }
}
