package ad.utils

import android.os.Handler
import android.os.Looper
import android.os.Message

/** A Handler that hands each message to its callback. */
class MessageHandler(looper: Looper, private val callback: MessageCallback) : Handler(looper) {
    interface MessageCallback {
        fun handle(msg: Message)
    }

    override fun handleMessage(msg: Message) = callback.handle(msg)
}
