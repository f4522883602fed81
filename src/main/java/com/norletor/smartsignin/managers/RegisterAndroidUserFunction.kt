/*
 * Registers the prepared AndroidUser under the board account Id it receives, then writes the
 * sign-in delay and obtains the Android user, and finally emits that same AndroidUser.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.SIGN_IN_DELAY
import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.AndroidUser

import io.reactivex.SingleSource

internal class RegisterAndroidUserFunction(
    private val am: UserAccountManager,
    private val accessToken: String,
    private val androidUser: AndroidUser,
    private val userManager: UserManager
) : (String) -> SingleSource<out AndroidUser> {
    override fun invoke(accountId: String): SingleSource<out AndroidUser> {
        // andThen starts each Completable only after the previous one completes, and any error
        // ends the chain with no user emitted. The writeSignInDelay and obtainAndroidUser calls
        // themselves run while the chain is being built.
        return  am.registerAndroidUser(accessToken, accountId, androidUser)
            .andThen(userManager.writeSignInDelay(
                SIGN_IN_DELAY))
            .andThen(userManager.obtainAndroidUser(androidUser))
            .toSingleDefault(androidUser)
    }
}
