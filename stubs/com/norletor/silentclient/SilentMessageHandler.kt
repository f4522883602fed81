// Stand-in for the maker's silentclient library (not served): receives the results of a silent action and hands them to a listener.
package com.norletor.silentclient

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

class SilentMessageHandler : Handler(Looper.getMainLooper()) {
    private var listener: ((action: String?, code: String?, message: String?) -> Unit)? = null

    fun setListener(listener: ((action: String?, code: String?, message: String?) -> Unit)?) {
        this.listener = listener
    }

    override fun handleMessage(msg: Message) {
        listener?.invoke(msg.data.getString(KEY_ACTION), msg.data.getString(KEY_CODE), msg.data.getString(KEY_MESSAGE))
    }

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_CODE = "code"
        private const val KEY_MESSAGE = "message"

        /** A result message: the action it answers, a result code and an optional text. */
        @JvmStatic
        fun message(action: String, code: String, text: String?): Message =
            Message.obtain().apply {
                data = Bundle().apply {
                    putString(KEY_ACTION, action)
                    putString(KEY_CODE, code)
                    putString(KEY_MESSAGE, text)
                }
            }
    }
}
