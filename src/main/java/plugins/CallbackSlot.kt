/*
 * Holds one ChannelCallback, which stays null until something assigns it.
 */
package plugins

import embedding.ChannelCallback

class CallbackSlot {
    @JvmField var callback: ChannelCallback? = null
}
