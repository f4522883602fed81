/*
 * Maps an AndroidUser to its entitlement info by calling UserManager.getEntitlement with the
 * access token from the captured UserToken; it returns a SingleSource so it can serve as a flatMap
 * step.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.AndroidUserInfo
import com.norletor.smartsignin.pojo.UserToken

import io.reactivex.SingleSource

internal class AndroidUserToEntitlementFunction(private val userManager: UserManager,
                                               private val userToken: UserToken
) : (AndroidUser) -> SingleSource<out AndroidUserInfo> {
    override fun invoke(it: AndroidUser): SingleSource<out AndroidUserInfo> {
        return userManager.getEntitlement(it, userToken.accessToken)
    }
}
