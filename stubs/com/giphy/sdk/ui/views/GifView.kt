// Stand-in for the Giphy SDK's grid callback and GIF view (the SDK is not served by the
// registries here).
package com.giphy.sdk.ui.views

import android.content.Context
import android.view.View

interface GPHSearchGridCallback {
    fun didLongPressCell(cell: GifView)
    fun didScroll(dx: Int, dy: Int)
    fun didTapUsername(username: String)
}

/**
 * A plain View here; the Giphy SDK's GifView extends Fresco's SimpleDraweeView.
 */
class GifView(context: Context) : View(context)
