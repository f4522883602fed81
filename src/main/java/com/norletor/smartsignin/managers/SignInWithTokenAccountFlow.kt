/*
 * Turns a user token into a sign-in result by fetching the Android user info for the token's
 * access token and board account id. It then runs that info through one map step and two flatMap
 * steps, and finally LoginAfterCleanupFunction. Every step is a function object built from the
 * same UserManager and token. Errors from the whole chain go to RetryOnAuthErrorFunction, which
 * decides through retryWhen whether the chain is subscribed again.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.UserToken
import com.norletor.smartsignin.utils.sSignInTimeOut
import com.norletor.smartsignin.utils.sSignInTimeOutUnit
import io.reactivex.SingleSource

/**
 * Each invoke builds a fresh chain, so one instance can serve any number of tokens.
 */
internal class SignInWithTokenAccountFlow(
        private val userAccountManager: UserAccountManager,
        private val userManager: UserManager
) : (UserToken) -> SingleSource<out Boolean> {

    /**
     * The 20-unit timeout covers fetching user info, linking and signing in, but not
     * LoginAfterCleanupFunction. retryWhen wraps the whole chain, so each retry fetches user info again,
     * even after a timeout.
     */
    override fun invoke(userToken: UserToken): SingleSource<out Boolean> =
            userAccountManager.getAndroidUserInfo(
                    userToken.accessToken,
                    userToken.boardAccountId
            ).map(
                    AndroidUserToSignInInfoFunction(
                            userToken = userToken
                    )
            ).flatMap(
                    ResolveAccountConflictFunction(
                            userManager = userManager
                    )
            ).flatMap(
                    AndroidUserToEntitlementFunction(
                            userManager = userManager,
                            userToken = userToken
                    )
            ).timeout(
                    sSignInTimeOut, sSignInTimeOutUnit
            ).flatMap(
                    LoginAfterCleanupFunction(
                            userManager = userManager,
                            userToken = userToken
                    )
            ).retryWhen(
                    RetryOnAuthErrorFunction(
                            userManager = userManager,
                            userToken = userToken
                    )
            )

}
