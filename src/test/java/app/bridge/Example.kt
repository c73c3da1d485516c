/*
 * Shows the channels at work without assertions. Each send encodes a JSON method call, passes it
 * to the activity's messenger as if from Dart, and prints the channel, the method and the decoded
 * reply. The calls set landscape orientation, read app_name, and set the EditText's text and
 * selection. The requested orientation and the EditText's contents are printed afterwards.
 */
package app.bridge

import android.view.ViewGroup
import android.widget.EditText
import channels.JSONMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity in Robolectric, sends as the Dart side does, and prints the
 * answers and what changed in the activity. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val codec = JSONMethodCodec.INSTANCE
        fun send(channel: String, method: String, args: Any) {
            val call = codec.encodeMessage(JSONObject().put("method", method).put("args", args))
            // Prints only when a reply arrives; a call that gets none prints nothing.
            activity.messenger.handleMessageFromDart(channel, call) { println("$channel $method -> ${codec.decodeMessage(it)}") }
        }
        send("flutter/platform", "SystemChrome.setPreferredOrientations", JSONArray().put("DeviceOrientation.landscapeLeft"))
        println("requested orientation: ${activity.requestedOrientation}")
        send("flutter/localization", "Localization.getStringResource", JSONObject().put("key", "app_name").put("locale", "en"))
        send("flutter/textinput", "TextInput.setEditingState",
            JSONObject().put("text", "Hello from Dart").put("selectionBase", 0).put("selectionExtent", 5))
        // Selection 0..5 covers the first five characters of the text just set.
        val editText = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as EditText
        println("EditText: \"${editText.text}\", selection ${editText.selectionStart}..${editText.selectionEnd}")
    }
}
