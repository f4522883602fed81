/*
 * One stateless object whose methods return at once, letting callers track events without first
 * checking whether sharing is on.
 */
package com.norletor.smartsignin.analytics

import com.norletor.userservice.UserEntitlement

/**
 * The tracker while usage sharing is off: it records and sends nothing.
 */
object NullTracker : INamedEventTracker {
    override fun track(eventName: String, properties: Map<String, Any>) {}

    override fun registerEnablingEntitlement(userEntitlement: UserEntitlement) {}

    override fun unregisterEnablingEntitlement() {}
}
