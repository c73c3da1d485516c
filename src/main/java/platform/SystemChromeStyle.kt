package platform

/** The brightness fields are 0 when not set, else Brightness values. */
class SystemChromeStyle(
    @JvmField val statusBarColor: Int?,
    @JvmField val statusBarIconBrightness: Int,
    @JvmField val systemStatusBarContrastEnforced: Boolean?,
    @JvmField val systemNavigationBarColor: Int?,
    @JvmField val systemNavigationBarIconBrightness: Int,
    @JvmField val systemNavigationBarDividerColor: Int?,
    @JvmField val systemNavigationBarContrastEnforced: Boolean?
)
