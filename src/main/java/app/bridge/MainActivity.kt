/*
 * Sets an EditText as the content view, gives bridge handlers of kinds 4, 7 and 3 on one shared
 * messenger the activity, the EditText and a handler built on the activity, and wires a keyboard
 * channel that uses the standard binary codec. Every key event passes through the
 * KeyboardManager's responders first and then goes to normal dispatch.
 */
package app.bridge

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import channels.MethodChannel
import channels.StandardMethodCodec
import dart.DartMessenger
import embedding.ChannelCallback
import embedding.KeyboardManager
import keyboard.KeyEmbedderResponder

/** Registers the system channels on [messenger], through which the Dart side reaches the app. */
class MainActivity : Activity() {
    @JvmField val messenger = DartMessenger()
    @JvmField val keyboardChannel = ChannelCallback(null, 22)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val editText = EditText(this)
        setContentView(editText)
        NativeBridgeHandler(messenger, 4).source = this
        NativeBridgeHandler(messenger, 7).source = editText
        NativeBridgeHandler(messenger, 3).source = NativeBridgeHandler(this)
        NativeBridgeHandler(messenger, packageManager)
        // This must run before any key event arrives, because dispatchKeyEvent casts the delegate
        // to KeyboardManager and fails on null.
        keyboardChannel.delegate = KeyboardManager(arrayOf(KeyEmbedderResponder()))
        MethodChannel(messenger, "flutter/keyboard", StandardMethodCodec.INSTANCE, null)
            .setMethodCallHandler(NativeBridgeHandler(keyboardChannel))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        (keyboardChannel.delegate as KeyboardManager).handleEvent(event)
        return super.dispatchKeyEvent(event)
    }
}
