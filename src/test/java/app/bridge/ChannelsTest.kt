/*
 * Acts as the Dart side against a launched MainActivity: each test encodes a message, hands it to
 * the activity's messenger as if it came from Dart, and decodes the reply. JSON calls carry method
 * and args in one object, and a success comes back as a one-element array, so a null result reads
 * as "[null]". Standard-codec calls are built by hand from the encoded method name, and each
 * reply's leading byte is checked before the rest is decoded. A few tests build their own
 * DartMessenger to register handlers apart from the activity.
 */
package app.bridge

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import channels.JSONMethodCodec
import channels.MessageHandler
import channels.MethodCallHandler
import channels.MethodChannel
import channels.StandardMethodCodec
import dart.DartMessenger
import embedding.ChannelCallback
import messaging.BasicMessageChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import systemchannels.ConfigurationQueue
import systemchannels.SentConfiguration
import java.nio.ByteBuffer

/** The Dart side's part: sends to the channels that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The reply is caught only if the handler answers before handleMessageFromDart returns. A
     * handler that never replies, or replies null, gives null here.
     */
    private fun send(channel: String, message: ByteBuffer?, messenger: DartMessenger = activity.messenger): ByteBuffer? {
        var answer: ByteBuffer? = null
        messenger.handleMessageFromDart(channel, message) { answer = it }
        return answer
    }

    private fun jsonCall(channel: String, method: String, args: Any?): String? {
        val call = JSONMethodCodec.INSTANCE.encodeMessage(JSONObject().put("method", method).put("args", args))
        // A null reply, as for an unknown method, decodes to null, so the string is null too.
        return JSONMethodCodec.INSTANCE.decodeMessage(send(channel, call))?.toString()
    }

    private fun standardCall(channel: String, method: String, messenger: DartMessenger = activity.messenger): Any? {
        val name = StandardMethodCodec.INSTANCE.encodeMessage(method)!!
        // The call is the encoded method name followed by one 0 byte; flip sets the limit there
        // and rewinds, so the whole call is read.
        val call = ByteBuffer.allocate(name.remaining() + 1).put(name).put(0)
        call.flip()
        val answer = send(channel, call, messenger)!!
        // get consumes the leading byte, which must be 0, and slice then decodes only what follows
        // it.
        assertEquals(0, answer.get().toInt())
        return StandardMethodCodec.INSTANCE.decodeMessage(answer.slice())
    }

    @Test
    fun startRegistersEveryChannel() {
        // Each channel registered at start answers one of its methods.
        assertEquals("[null]", jsonCall("flutter/platform", "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.leanBack"))
        assertEquals("[null]", jsonCall("flutter/textinput", "TextInput.setEditingState",
            JSONObject().put("text", "").put("selectionBase", 0).put("selectionExtent", 0)))
        assertEquals("[\"Native Bridge\"]", jsonCall("flutter/localization", "Localization.getStringResource", JSONObject().put("key", "app_name")))
        assertEquals(emptyMap<Any, Any>(), standardCall("flutter/processtext", "ProcessText.queryTextActions"))
        assertEquals(emptyMap<Any, Any>(), standardCall("flutter/keyboard", "getKeyboardState"))
    }

    @Test
    fun platformChannelReachesActivityAndWindow() {
        assertEquals("[null]", jsonCall("flutter/platform", "SystemChrome.setPreferredOrientations", JSONArray().put("DeviceOrientation.landscapeLeft")))
        // landscapeLeft alone maps to SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        val decorView = activity.window.decorView
        jsonCall("flutter/platform", "SystemChrome.setEnabledSystemUIOverlays", JSONArray().put("SystemUiOverlay.top"))
        // Listing only the top overlay leaves the navigation bar hidden.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decorView.systemUiVisibility)
        jsonCall("flutter/platform", "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersiveSticky")
        // After immersiveSticky, exactly these three flags are set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            decorView.systemUiVisibility)
        jsonCall("flutter/platform", "SystemChrome.setSystemUIOverlayStyle",
            JSONObject().put("statusBarColor", 0xff112233.toInt()).put("statusBarIconBrightness", "Brightness.dark"))
        assertEquals(0xff112233.toInt(), activity.window.statusBarColor)
        // Brightness.dark asks for dark status bar icons, which Android shows through the
        // light-status-bar flag.
        assertTrue(decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)

        // An unknown orientation name gives an error envelope: the code, the message and null
        // details.
        assertEquals("[\"error\",\"No such DeviceOrientation: sideways\",null]",
            jsonCall("flutter/platform", "SystemChrome.setPreferredOrientations", JSONArray().put("sideways")))
        // An unknown method gets no result, so the call decodes to null.
        assertNull(jsonCall("flutter/platform", "SystemChrome.unknown", null))
    }

    @Test
    fun editingStateReachesEditText() {
        jsonCall("flutter/textinput", "TextInput.setEditingState",
            JSONObject().put("text", "hello").put("selectionBase", 1).put("selectionExtent", 3))
        // The activity's content view holds the EditText as its first child.
        val editText = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as EditText
        assertEquals("hello", editText.text.toString())
        assertEquals(1, editText.selectionStart)
        assertEquals(3, editText.selectionEnd)
    }

    @Test
    fun localizationAnswersStringResource() {
        assertEquals("[\"Native Bridge\"]", jsonCall("flutter/localization", "Localization.getStringResource",
            JSONObject().put("key", "app_name").put("locale", "en")))
        // A key with no string resource answers null rather than an error.
        assertEquals("[null]", jsonCall("flutter/localization", "Localization.getStringResource", JSONObject().put("key", "missing")))
    }

    @Test
    fun processTextListsInstalledTextActions() {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo()
        info.activityInfo.packageName = "com.example.translate"
        info.activityInfo.name = "com.example.translate.TranslateActivity"
        info.nonLocalizedLabel = "Translate"
        // Robolectric's package manager returns this activity for a plain-text ACTION_PROCESS_TEXT
        // intent; the answer maps the activity's class name to its label.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info)
        assertEquals(mapOf("com.example.translate.TranslateActivity" to "Translate"),
            standardCall("flutter/processtext", "ProcessText.queryTextActions"))
    }

    @Test
    fun keyboardStateAnswersKeysHeldDown() {
        // The last argument is the scan code. B goes down and then up again, so only A is held
        // when the state is asked for.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, 0, 48))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0, 0, 0, 48))
        // The state maps scan code to key code, both as Long.
        assertEquals(mapOf(30L to KeyEvent.KEYCODE_A.toLong()), standardCall("flutter/keyboard", "getKeyboardState"))

        val messenger = DartMessenger()
        MethodChannel(messenger, "flutter/keyboard", StandardMethodCodec.INSTANCE, null)
            .setMethodCallHandler(NativeBridgeHandler(ChannelCallback(null, 22)))
        assertEquals(emptyMap<Any, Any>(), standardCall("flutter/keyboard", "getKeyboardState", messenger))
    }

    @Test
    fun messageHandlersAnswerThroughTheirCodec() {
        val messenger = DartMessenger()
        val codec = JSONMethodCodec.INSTANCE
        BasicMessageChannel(messenger, "echo", codec).setMessageHandler(MessageHandler { message, reply -> reply.reply("got $message") })
        // The handler's reply goes back through the channel's codec.
        assertEquals("got hi", codec.decodeMessage(send("echo", codec.encodeMessage("hi"), messenger)))

        BasicMessageChannel(messenger, "broken", codec).setMessageHandler(MessageHandler { _, _ -> throw IllegalStateException("boom") })
        // A message handler that throws sends no reply, so send returns null.
        assertNull(send("broken", codec.encodeMessage("hi"), messenger))

        MethodChannel(messenger, "failing", codec, null).setMethodCallHandler(MethodCallHandler { _, _ -> throw RuntimeException("bad call") })
        // A method handler's exception becomes an error envelope, with the message second and the
        // stack trace text fourth.
        val envelope = codec.decodeMessage(send("failing", codec.encodeMessage(JSONObject().put("method", "run")), messenger)) as JSONArray
        assertEquals("error", envelope.get(0))
        assertEquals("bad call", envelope.get(1))
        assertTrue(envelope.getString(3).contains("java.lang.RuntimeException: bad call"))
    }

    @Test
    fun acknowledgedConfigurationLeavesSentQueue() {
        val queue = ConfigurationQueue()
        val first = SentConfiguration(1)
        queue.sentQueue.add(first)
        queue.sentQueue.add(SentConfiguration(2))
        // Replying to the first sent configuration removes it from the queue and leaves the
        // second, and an error is logged under SettingsChannel.
        NativeBridgeHandler(6, first, queue).reply(null)
        assertEquals(listOf(2), queue.sentQueue.map { it.generationNumber })
        assertTrue(ShadowLog.getLogsForTag("SettingsChannel").any { it.type == Log.ERROR })
    }
}
