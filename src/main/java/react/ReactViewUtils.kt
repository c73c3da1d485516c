/*
 * Reads React Native context data for views: the surface id of a view's context and the event
 * dispatcher of a themed context.
 */
package react

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object ReactViewUtils {
    /** The surface id of the view's React Native context, or -1 for another context. */
    @JvmStatic
    fun surfaceIdOf(view: View): Int = (view.context as? ThemedReactContext)?.surfaceId ?: -1

    @JvmStatic
    fun eventDispatcherFor(context: ThemedReactContext, viewId: Int): EventDispatcher? = context.eventDispatcher
}
