/*
 * Tracks the keys held down. A down event stores the key code under the scan code and overwrites
 * it on repeats, an up event removes it, and other actions are ignored.
 */
package keyboard

import android.view.KeyEvent

interface KeyResponder {
    fun handleEvent(event: KeyEvent)
}

/** Tracks the keys that are down, by scan code, with their key codes. */
class KeyEmbedderResponder : KeyResponder {
    @JvmField val pressedKeys = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent) {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> pressedKeys[event.scanCode.toLong()] = event.keyCode.toLong()
            KeyEvent.ACTION_UP -> pressedKeys.remove(event.scanCode.toLong())
        }
    }
}

class KeyboardState
