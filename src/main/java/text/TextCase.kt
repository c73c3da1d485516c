/*
 * Upper-cases only the first character of a string; an empty string comes back empty.
 */
package text

object TextCase {
    /** The text with its first letter in upper case. */
    @JvmStatic
    fun capitalize(text: String): String = text.replaceFirstChar { it.uppercaseChar() }
}
