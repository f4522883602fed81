/*
 * A tracker that only writes events and entitlement changes to the Android debug log under the
 * "LogcatTracker" tag and sends nothing elsewhere.
 */
package com.norletor.smartsignin.analytics

import android.util.Log
import com.norletor.userservice.UserEntitlement

class LogcatTracker : INamedEventTracker {
    override fun track(eventName: String, properties: Map<String, Any>) {
        // The properties are printed with the map's toString, for example {Device Id=b1,
        // TrackingToken=...}.
        Log.d("LogcatTracker", "ANALYTICS: $eventName PROPERTIES: $properties")
    }

    override fun registerEnablingEntitlement(userEntitlement: UserEntitlement) {
        Log.d("LogcatTracker", "ANALYTICS: Register Enabling Entitlement: $userEntitlement")
    }

    override fun unregisterEnablingEntitlement() {
        Log.d("LogcatTracker", "ANALYTICS: Unregister Enabling Entitlement.")
    }
}
