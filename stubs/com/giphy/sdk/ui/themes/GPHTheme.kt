// Stand-in for the Giphy SDK's themes (the SDK is not served by the registries here): each preset
// gives every colour its background or its foreground colour.
package com.giphy.sdk.ui.themes

import android.content.Context
import android.graphics.Color

class Theme(background: Int, foreground: Int) {
    @JvmField val backgroundColor = background
    @JvmField val dialogOverlayBackgroundColor = background
    @JvmField val searchBarBackgroundColor = background
    @JvmField val suggestionCellBackgroundColor = background
    @JvmField val emojiDrawerGradientTopColor = background
    @JvmField val emojiDrawerGradientBottomColor = background
    @JvmField val confirmationSelectButtonTextColor = background
    @JvmField val tabBarSwitchDefaultColor = background
    @JvmField val handleBarColor = foreground
    @JvmField val emojiDrawerSeparatorColor = foreground
    @JvmField val searchBackButtonColor = foreground
    @JvmField val searchTextColor = foreground
    @JvmField val searchPlaceholderTextColor = foreground
    @JvmField val suggestionCellTextColor = foreground
    @JvmField val tabBarSwitchSelectedColor = foreground
    @JvmField val confirmationSelectButtonColor = foreground
    @JvmField val confirmationBackButtonColor = foreground
    @JvmField val confirmationViewOnGiphyColor = foreground
    @JvmField val defaultTextColor = foreground
    @JvmField val usernameColor = foreground
    @JvmField val retryButtonBackgroundColor: Int? = foreground
    @JvmField val retryButtonTextColor: Int? = background
    @JvmField val searchButtonIcon: Int? = null
}

/**
 * Only Light and Dark exist here, and getThemeResources ignores its context. The Giphy SDK's
 * GPHTheme also has Automatic and Custom, and Automatic follows the system's night mode through
 * the context.
 */
enum class GPHTheme(private val background: Int, private val foreground: Int) {
    Light(Color.WHITE, Color.BLACK),
    Dark(Color.BLACK, Color.WHITE);

    fun getThemeResources(context: Context): Theme = Theme(background, foreground)
}

object GPHCustomTheme {
    @JvmField var handleBarColor = 0
    @JvmField var emojiDrawerGradientTopColor = 0
    @JvmField var emojiDrawerGradientBottomColor = 0
    @JvmField var emojiDrawerSeparatorColor = 0
    @JvmField var searchBackButtonColor = 0
    @JvmField var searchBarBackgroundColor = 0
    @JvmField var searchTextColor = 0
    @JvmField var searchPlaceholderTextColor = 0
    @JvmField var suggestionCellBackgroundColor = 0
    @JvmField var suggestionCellTextColor = 0
    @JvmField var tabBarSwitchDefaultColor = 0
    @JvmField var tabBarSwitchSelectedColor = 0
    @JvmField var confirmationSelectButtonColor = 0
    @JvmField var confirmationSelectButtonTextColor = 0
    @JvmField var confirmationBackButtonColor = 0
    @JvmField var confirmationViewOnGiphyColor = 0
    @JvmField var defaultTextColor = 0
    @JvmField var dialogOverlayBackgroundColor = 0
    @JvmField var backgroundColor = 0
    @JvmField var usernameColor = 0
    @JvmField var retryButtonBackgroundColor: Int? = null
    @JvmField var retryButtonTextColor: Int? = null
}
