/*
 * Answers method calls from Dart by kind. One kind changes the activity's orientation and system
 * bars, another lists the activities that can process plain text, and the other kinds report not
 * implemented. Each call gets exactly one reply. KeyboardManager hands each key event to its
 * responders.
 */
package embedding

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import app.bridge.NativeBridgeHandler
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import keyboard.KeyResponder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import systemchannels.SystemUiOverlay

/**
 * Kind 18 acts on the platform channel's activity (the kind-4 handler's source), kind 19 answers
 * the process-text channel from the kind-5 handler's package manager. Kinds 22 (the keyboard
 * channel, whose [delegate] is its KeyboardManager) and 23 implement no method.
 */
class ChannelCallback(@JvmField val handler: NativeBridgeHandler?, @JvmField val kind: Int) : MethodCallHandler {
    /**
     * For kind 22 this holds the KeyboardManager that the activity's key dispatch reads.
     */
    @JvmField var delegate: Any? = null

    override fun onMethodCall(call: MethodCall?, result: MethodResult?) {
        when (kind) {
            18 -> onPlatformCall(call!!, result!!)
            19 -> {
                if (call!!.method != "ProcessText.queryTextActions") {
                    result!!.notImplemented()
                    return
                }
                val packageManager = handler!!.target as PackageManager
                // Queries every activity that handles ACTION_PROCESS_TEXT for plain text, with no
                // flags. Each activity class name maps to its label, a later duplicate overwrites
                // an earlier one, and the map is empty when nothing matches.
                val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                val actions = HashMap<String, String>()
                for (info in packageManager.queryIntentActivities(intent, 0)) {
                    actions[info.activityInfo.name] = info.loadLabel(packageManager).toString()
                }
                result!!.success(actions)
            }
            else -> result!!.notImplemented()
        }
    }

    private fun onPlatformCall(call: MethodCall, result: MethodResult) {
        // Without an activity nothing can be changed, so the call is reported as not implemented.
        val activity = handler!!.source as Activity?
        if (activity == null) {
            result.notImplemented()
            return
        }
        val decorView = activity.window.decorView
        try {
            when (call.method) {
                "SystemChrome.setPreferredOrientations" ->
                    activity.requestedOrientation = NativeBridgeHandler.decodeOrientations(handler, call.arguments as JSONArray)
                "SystemChrome.setEnabledSystemUIOverlays" -> {
                    val overlays = NativeBridgeHandler.decodeSystemUiOverlays(handler, call.arguments as JSONArray)
                    // Starting from 0 replaces every earlier visibility flag. Listing only the top
                    // overlay gives just SYSTEM_UI_FLAG_HIDE_NAVIGATION, and an empty list hides
                    // both bars.
                    var flags = 0
                    if (SystemUiOverlay.TOP_OVERLAYS !in overlays) {
                        flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
                    }
                    if (SystemUiOverlay.BOTTOM_OVERLAYS !in overlays) {
                        flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    }
                    decorView.systemUiVisibility = flags
                }
                "SystemChrome.setEnabledSystemUIMode" -> {
                    val hidden = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Mode 1 hides both bars, 2 also sets IMMERSIVE and 3 sets IMMERSIVE_STICKY.
                    // Any other value keeps the bars and only sets the stable full-screen layout
                    // flags.
                    decorView.systemUiVisibility = when (NativeBridgeHandler.decodeSystemUiMode(handler, call.arguments as String?)) {
                        1 -> hidden
                        2 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE
                        3 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        else -> View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                }
                "SystemChrome.setSystemUIOverlayStyle" -> {
                    val style = NativeBridgeHandler.decodeSystemChromeStyle(handler, call.arguments as JSONObject)
                    val window = activity.window
                    // Only the fields that the style sets are applied, and a null field leaves the
                    // window's current value.
                    style.statusBarColor?.let { window.statusBarColor = it }
                    style.systemStatusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
                    style.systemNavigationBarColor?.let { window.navigationBarColor = it }
                    style.systemNavigationBarDividerColor?.let { window.navigationBarDividerColor = it }
                    style.systemNavigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
                    // Brightness 2 (dark) asks for dark icons, 1 (light) for light ones, 0 for no change.
                    var flags = decorView.systemUiVisibility
                    flags = withIconFlag(flags, style.statusBarIconBrightness, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    flags = withIconFlag(flags, style.systemNavigationBarIconBrightness, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    decorView.systemUiVisibility = flags
                }
                else -> {
                    result.notImplemented()
                    // Returning here skips the success call below, so the caller gets a single
                    // reply.
                    return
                }
            }
            result.success(null)
        } catch (e: JSONException) {
            // The exception's message becomes the error message, with code "error" and no details.
            // Other exceptions, such as a failed argument cast, are not caught here.
            result.error(null, "error", e.message)
        } catch (e: NoSuchFieldException) {
            result.error(null, "error", e.message)
        }
    }

    /**
     * With the light flag 0x2000 and flags 0x2004, brightness 1 gives 0x0004, brightness 2 keeps
     * 0x2004, and 0 returns the input unchanged.
     */
    private fun withIconFlag(flags: Int, brightness: Int, flag: Int): Int = when (brightness) {
        1 -> flags and flag.inv()
        2 -> flags or flag
        else -> flags
    }
}

class KeyboardManager(@JvmField val responders: Array<KeyResponder>) {
    /**
     * Every responder sees the event in array order, and none can stop the others.
     */
    fun handleEvent(event: KeyEvent) {
        for (responder in responders) {
            responder.handleEvent(event)
        }
    }
}
