/*
 * Waits for the token Single, then feeds its value into SignInWithTokenAccountFlow with the
 * UserAccountManager given at invoke.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.UserToken
import io.reactivex.Single
import io.reactivex.SingleSource

internal class SignInWithTokenInfoFlow(
        private val token: Single<UserToken>,
        private val userManager: UserManager
) : (UserAccountManager) -> SingleSource<out Boolean> {

    /**
     * Each subscription to the result subscribes to token again and builds a new account flow.
     */
    override fun invoke(userAccountManager: UserAccountManager): SingleSource<out Boolean> =
            token.flatMap(
                    SignInWithTokenAccountFlow(
                            userAccountManager = userAccountManager,
                            userManager = userManager
                    )
            )

}
