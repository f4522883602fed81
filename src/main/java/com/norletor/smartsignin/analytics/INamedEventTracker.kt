package com.norletor.smartsignin.analytics

import com.norletor.userservice.UserEntitlement

/**
 * A sink that records a named event with its properties and holds or clears the user's enabling
 * entitlement.
 */
interface INamedEventTracker {
    fun track(eventName: String, properties: Map<String, Any>)
    fun registerEnablingEntitlement(userEntitlement: UserEntitlement)
    fun unregisterEnablingEntitlement()
}
