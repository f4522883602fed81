/*
 * Sends events to MixPanelWrapper, turning each property map into a JSONObject. It keeps the
 * user's entitlement as the "Enabling Entitlement" super property, so later events carry it until
 * unregisterEnablingEntitlement removes it. The init block calls initializeCommonData when the
 * tracker is constructed, before any track call can reach the wrapper.
 */
package com.norletor.smartsignin.analytics

import android.content.Context
import com.norletor.kappiq.analytics.MixPanelWrapper
import com.norletor.userservice.EntitlementType
import com.norletor.userservice.UserEntitlement
import com.norletor.userserviceclient.Utils
import org.json.JSONObject

class MixPanelTracker(
    private val context: Context
) : INamedEventTracker {

    override fun track(eventName: String, properties: Map<String, Any>) =
        MixPanelWrapper.track(context, eventName, JSONObject(properties))

    override fun registerEnablingEntitlement(userEntitlement: UserEntitlement) {
        // Subscription and premium entitlements fall back to "direct_b2c_free" once
        // Utils.isDateExpired reports the expiry date has passed. NONE and any type not listed map
        // to "none".
        val enablingEntitlementValue = when (userEntitlement.entitlementType) {
            EntitlementType.NONE -> "none"
            EntitlementType.FREEMIUM -> "direct_b2c_free"
            EntitlementType.SUBSCRIPTION -> {
                if (Utils.isDateExpired(userEntitlement.expiryDate)) {
                    "direct_b2c_free"
                } else {
                    "notebook_comp_advantage"
                }
            }
            EntitlementType.SUBSCRIPTION_B2C_PREMIUM -> {
                if (Utils.isDateExpired(userEntitlement.expiryDate)) {
                    "direct_b2c_free"
                } else {
                    "direct_b2c_premium"
                }
            }
            else -> "none"
        }
        MixPanelWrapper.registerSuperProperty(context, JSONObject(
            mapOf("Enabling Entitlement" to enablingEntitlementValue)
        ))
    }

    /**
     * This removes the same key that registerEnablingEntitlement sets.
     */
    override fun unregisterEnablingEntitlement() =
        MixPanelWrapper.unregisterSuperProperty(context, "Enabling Entitlement")

    init {
        MixPanelWrapper.initializeCommonData(context)
    }
}
