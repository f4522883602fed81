package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.UserToken
import com.norletor.smartsignin.utils.sSignInTimeOutUnit
import io.reactivex.SingleSource

internal class SignInWithTokenAccountFlow(
        private val userAccountManager: UserAccountManager,
        private val userManager: UserManager
) : (UserToken) -> SingleSource<out Boolean> {

    /**
     * The 20-unit timeout covers fetching user info, linking and signing in, but not
     * SignInFinishStep. retryWhen wraps the whole chain, so each retry fetches user info again,
     * even after a timeout.
     */
    override fun invoke(userToken: UserToken): SingleSource<out Boolean> =
            userAccountManager.getAndroidUserInfo(
                    userToken.accessToken,
                    userToken.boardAccountId
            ).map(
                    SignInInfoMapper(
                            userToken = userToken
                    )
            ).flatMap(
                    AccountLinkStep(
                            userManager = userManager
                    )
            ).flatMap(
                    SignInStep(
                            userManager = userManager,
                            userToken = userToken
                    )
            ).timeout(
                    20, sSignInTimeOutUnit
            ).flatMap(
                    SignInFinishStep(
                            userManager = userManager,
                            userToken = userToken
                    )
            ).retryWhen(
                    SignInRetryHandler(
                            userManager = userManager,
                            userToken = userToken
                    )
            )

}
