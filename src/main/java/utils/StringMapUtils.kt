/*
 * Joins three strings, where a null one reads as "null", and stores two ints under two keys.
 */
package utils

object StringMapUtils {
    @JvmStatic
    fun concat(a: String?, b: String?, c: String?): String = a + b + c

    @JvmStatic
    fun putIntPair(first: Int, map: HashMap<Any?, Any?>, firstKey: String, second: Int, secondKey: String) {
        map[firstKey] = first
        map[secondKey] = second
    }
}
