/*
 * Writes structured debug log entries. Each call copies the caller's map, adds the action and a
 * result label, and logs it as JSON under a numbered tag.
 */
package com.norletor.smartsignin.utils

import android.util.Log
import com.google.gson.Gson
import java.util.HashMap

class EventLog {
    fun success(action: String, log: Map<String, String> = emptyMap()) {
        printLog(action, SUCCESS, log)
    }

    fun error(action: String, log: Map<String, String>) {
        printLog(action, ERROR, log)
    }

    fun info(action: String, log: Map<String, String>) {
        printLog(action, INFO, log)
    }

    private fun printLog(action: String, result: String, log: Map<String, String>) {
        // Copying leaves the caller's map unchanged, and the action and result entries overwrite
        // any keys of the same name in it.
        val logMap = HashMap(log)
        logMap[ACTION_KEY] = action
        logMap[RESULT_KEY] = result
        // The counter lives in the companion object, so all instances share it: the first entry
        // gets tag WmbEventLog_0, the next WmbEventLog_1.
        val tag = "WmbEventLog_${eventIndex++}"
        Log.d(tag, gson.toJson(logMap))
    }

    private val gson = Gson()

    companion object {
        private const val SUCCESS = "success"
        private const val ERROR = "error"
        private const val INFO = "info"
        private const val ACTION_KEY = "action"
        private const val RESULT_KEY = "result"
        private var eventIndex = 0
    }
}
