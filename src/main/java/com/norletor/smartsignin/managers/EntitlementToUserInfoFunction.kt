/*
 * Converts Entitlements into an AndroidUserInfo for the captured user by picking the best SLS
 * feature and copying its type and expiry dates into a UserEntitlement.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.AndroidUserInfo
import com.norletor.smartsignin.pojo.Entitlements
import com.norletor.smartsignin.pojo.Feature
import com.norletor.smartsignin.utils.featureToEntitlement
import com.norletor.smartsignin.utils.findBestSlsFeature
import com.norletor.userservice.UserEntitlement

import timber.log.Timber

internal class EntitlementToUserInfoFunction(private val user: AndroidUser
) : (Entitlements) -> AndroidUserInfo {
    override fun invoke(it: Entitlements): AndroidUserInfo {
        // Starts as a default UserEntitlement, so if no feature is picked the result still builds,
        // carrying whatever the constructor set.
        val entitlement = UserEntitlement()

        // A null result from findBestSlsFeature skips the copying below and leaves the entitlement
        // unfilled.
        val bestSlsFeature: Feature? = findBestSlsFeature(it)
        if(bestSlsFeature != null){
            entitlement.entitlementType = featureToEntitlement(bestSlsFeature)
            entitlement.expiryDate = bestSlsFeature.featureExpiry.date
            entitlement.serverExpiryDate = bestSlsFeature.featureExpiry.serverExpiryDate
        }

        // Logs the entitlement at debug level whether or not a feature was found.
        Timber.d("entitlement success: %s", entitlement.toString())
        return AndroidUserInfo(user, entitlement)
    }
}
