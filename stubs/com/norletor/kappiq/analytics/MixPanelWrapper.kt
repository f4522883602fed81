// Stand-in for the maker's kappiq analytics library (not served): keeps tracked events and super properties in memory instead of sending them.
package com.norletor.kappiq.analytics

import android.content.Context
import org.json.JSONObject

object MixPanelWrapper {
    class Event(val name: String, val properties: JSONObject)

    private val superProperties = JSONObject()
    private val trackedEvents = mutableListOf<Event>()

    /** Each event carries the super properties registered when it was tracked. */
    @JvmStatic
    @Synchronized
    fun track(context: Context, eventName: String, properties: JSONObject) {
        val all = JSONObject(superProperties.toString())
        properties.keys().forEach { all.put(it, properties.get(it)) }
        trackedEvents.add(Event(eventName, all))
    }

    @JvmStatic
    @Synchronized
    fun registerSuperProperty(context: Context, properties: JSONObject) {
        properties.keys().forEach { superProperties.put(it, properties.get(it)) }
    }

    @JvmStatic
    @Synchronized
    fun unregisterSuperProperty(context: Context, name: String) {
        superProperties.remove(name)
    }

    /** The common data is the app's package and version, sent with every later event. */
    @JvmStatic
    @Synchronized
    fun initializeCommonData(context: Context) {
        superProperties.put("App", context.packageName)
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        superProperties.put("App Version", version ?: "unknown")
    }

    @JvmStatic
    @Synchronized
    fun events(): List<Event> = trackedEvents.toList()
}
