/*
 * A React Native event for one view that carries a content offset.
 */
package events

import com.facebook.react.uimanager.events.Event

class ContentScrollEvent(surfaceId: Int, viewTag: Int, @JvmField val contentOffset: Double) : Event(surfaceId, viewTag)
