/*
 * Turns an access token into a registered AndroidUser: it fetches the smart user info for the
 * token from the given UserAccountManager, then passes that info to UserInfoToAndroidUserFunction
 * to build and register the user.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.AndroidUser

import io.reactivex.SingleSource

internal class AccountToRegisteredUserFunction(private val accessToken: String,
                                              private val userManager: UserManager)
    : (UserAccountManager) -> SingleSource<out AndroidUser> {
    override fun invoke(am: UserAccountManager): SingleSource<out AndroidUser> {
        return am.getSmartUserInfo(accessToken)
            .flatMap(UserInfoToAndroidUserFunction(userManager, am, accessToken))
    }
}
