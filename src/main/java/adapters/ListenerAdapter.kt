/*
 * Answers only "Localization.getStringResource": the "key" string from the JSON arguments is
 * looked up through the kind-3 handler, and any other method gets notImplemented.
 */
package adapters

import app.bridge.NativeBridgeHandler
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult
import org.json.JSONObject

/** Kind 15: answers string lookups through the kind-3 handler's kind-29 string reader. */
class ListenerAdapter(@JvmField val handler: NativeBridgeHandler, @JvmField val kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall?, result: MethodResult?) {
        if (call!!.method != "Localization.getStringResource") {
            result!!.notImplemented()
            return
        }
        // getString throws JSONException when "key" is absent, and nothing here catches it.
        val key = (call.arguments as JSONObject).getString("key")
        result!!.success((handler.source as NativeBridgeHandler).getStringResource(key))
    }
}
