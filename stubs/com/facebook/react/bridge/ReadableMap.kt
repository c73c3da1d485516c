// Stand-in for React Native's ReadableMap (React Native is a host that cannot run here): a map
// from the JS side's keys to their values.
package com.facebook.react.bridge

/**
 * Offers only three getters over a fixed map; React Native's ReadableMap is an interface with many
 * more.
 */
class ReadableMap(private val values: Map<String, Any?>) {
    fun hasKey(name: String): Boolean = values.containsKey(name)

    /** Null when the key is absent. */
    fun getString(name: String): String? = values[name] as String?

    fun getInt(name: String): Int = (values[name] as Number).toInt()
}
