package react

import android.view.View
import com.facebook.react.uimanager.S_2
import com.facebook.react.uimanager.events.EventDispatcher

object ReactViewUtils {
    /** The surface id of the view's React Native context, or -1 for another context. */
    @JvmStatic
    fun surfaceIdOf(view: View): Int = (view.context as? S_2)?.surfaceId ?: -1

    @JvmStatic
    fun eventDispatcherFor(context: S_2, viewId: Int): EventDispatcher? = context.eventDispatcher
}
