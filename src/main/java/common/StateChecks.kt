/*
 * checkState throws an IllegalStateException without a message on false; Predicate tests a
 * CacheKey.
 */
package common

import cachekeys.CacheKey

fun interface Predicate {
    fun apply(key: CacheKey): Boolean
}

object StateChecks {
    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) {
            throw IllegalStateException()
        }
    }
}
