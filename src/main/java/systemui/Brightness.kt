/*
 * Decodes brightness names to 1 or 2. An unknown name throws NoSuchFieldException instead of
 * returning a default.
 */
package systemui

object Brightness {
    /** 1 for "Brightness.light", 2 for "Brightness.dark". */
    @JvmStatic
    fun fromValue(encodedName: String): Int = when (encodedName) {
        "Brightness.light" -> 1
        "Brightness.dark" -> 2
        else -> throw NoSuchFieldException("No such Brightness: " + encodedName)
    }
}
