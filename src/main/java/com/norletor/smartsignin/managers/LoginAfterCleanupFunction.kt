/*
 * Final sign-in step for an AndroidUserInfo: it runs UserManager cleanup, waits a fixed delay,
 * then logs the user in with the captured token and emits true once that login completes.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUserInfo
import com.norletor.smartsignin.pojo.UserToken

import io.reactivex.Single
import io.reactivex.SingleSource

internal class LoginAfterCleanupFunction(
    private val userManager: UserManager,
    private val userToken: UserToken
) : (AndroidUserInfo) -> SingleSource<out Boolean> {
    override fun invoke(androidUserInfo: AndroidUserInfo): SingleSource<out Boolean> {
        userManager.cleanUpAfterSignIn()
        // The cleanup and this sleep run when invoke is called, not on subscription, and the sleep
        // blocks the calling thread for cleanupDelay milliseconds.
        Thread.sleep(UserManager.Constants.cleanupDelay)
        return userManager.loginOnUserAuthorized(androidUserInfo,
            userToken)
            .andThen(Single.just(true))
    }
}
