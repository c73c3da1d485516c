/*
 * values(3) gives [1, 2, 3], and ordinal maps 1 back to 0.
 */
package enums

/** Enum values numbered from 1. */
object EnumSupport {
    @JvmStatic
    fun values(count: Int): IntArray = IntArray(count) { it + 1 }

    @JvmStatic
    fun ordinal(value: Int): Int = value - 1
}
