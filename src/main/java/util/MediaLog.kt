/*
 * Sends an error-level message under the given tag to Android's log.
 */
package util

import android.util.Log

object MediaLog {
    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
