/*
 * Puts a Giphy grid in a FrameLayout for React Native, with the light theme as the default. The
 * grid callback is a kind-22 bridge handler on this view and its context, and setTheme applies a
 * theme built from the context and the given config.
 */
package giphy

import android.widget.FrameLayout
import app.bridge.NativeBridgeHandler
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.views.GPHSearchGridCallback

object ThemeDefaults {
    @JvmField val DEFAULT_THEME = GPHTheme.Light
}

/** A Giphy grid inside React Native: its scrolls reach the React Native dispatcher of [context]. */
class GiphyGridView(context: ThemedReactContext) : FrameLayout(context) {
    /** The grid reports its scrolls, long presses and username taps here. */
    @JvmField var searchCallback: GPHSearchGridCallback = NativeBridgeHandler(22, this, context)

    fun setTheme(themeConfig: ReadableMap?) {
        NativeBridgeHandler(context, themeConfig).applyGiphyTheme()
    }
}
