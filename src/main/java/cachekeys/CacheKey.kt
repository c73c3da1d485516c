/*
 * As a data class, keys with equal uri strings are equal.
 */
package cachekeys

data class CacheKey(val uri: String)
