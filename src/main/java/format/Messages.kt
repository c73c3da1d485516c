/*
 * prefixed(5, "#") returns "#5", with the prefix placed before the number.
 */
package format

object Messages {
    @JvmStatic
    fun prefixed(value: Int, prefix: String): String = prefix + value
}
