// Stand-in for the context that React Native gives its views (React Native is a host that cannot
// run here): the surface the views belong to, and the dispatcher of their events.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.events.EventDispatcher

class ThemedReactContext(
    base: Context,
    @JvmField val surfaceId: Int,
    @JvmField val eventDispatcher: EventDispatcher?
) : ContextWrapper(base)
