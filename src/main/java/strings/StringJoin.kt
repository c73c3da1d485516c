/*
 * concat uses Kotlin's nullable plus, so concat(null, "x") gives "nullx".
 */
package strings

object StringJoin {
    @JvmStatic
    fun concat(a: String?, b: String?): String = a + b
}
