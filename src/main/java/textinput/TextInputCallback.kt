/*
 * Serves one method call from the Dart side. Any method other than TextInput.setEditingState gets
 * notImplemented. That one method copies the JSON state's text and selection into the EditText the
 * handler holds as its source, then succeeds with null.
 */
package textinput

import android.widget.EditText
import app.bridge.NativeBridgeHandler
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import org.json.JSONObject

/** Kind 24: applies the Dart side's editing state to the kind-7 handler's EditText. */
class TextInputCallback(@JvmField val handler: NativeBridgeHandler, @JvmField val kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall?, result: MethodResult?) {
        if (call!!.method != "TextInput.setEditingState") {
            result!!.notImplemented()
            return
        }
        val state = call.arguments as JSONObject
        val editText = handler.source as EditText
        editText.setText(state.getString("text"))
        // The offsets index into the text just set, so this call must follow setText; EditText
        // throws on offsets past the text's length.
        editText.setSelection(state.getInt("selectionBase"), state.getInt("selectionExtent"))
        result!!.success(null)
    }
}
