// Stand-in for React Native's events and their dispatcher (React Native is a host that cannot run
// here; its JS side receives what is dispatched).
package com.facebook.react.uimanager.events

open class Event(@JvmField val surfaceId: Int, @JvmField val viewTag: Int)

/**
 * Only dispatchEvent; React Native's EventDispatcher also manages listeners.
 */
fun interface EventDispatcher {
    fun dispatchEvent(event: Event)
}
