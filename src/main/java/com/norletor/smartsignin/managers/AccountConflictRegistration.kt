/*
 * Registers targetUser on the board of the existing user, then emits targetUser, as a function a
 * UserAccountManager can be handed to.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.AndroidUser
import io.reactivex.SingleSource

internal class AccountConflictRegistration(
        private val token: String,
        private val user: AndroidUser,
        private val targetUser: AndroidUser
) : (UserAccountManager) -> SingleSource<out AndroidUser> {

    /**
     * user.boardId must be non-null or !! throws before any request is made; a registration error
     * passes through instead of targetUser.
     */
    override fun invoke(am: UserAccountManager): SingleSource<out AndroidUser> =
            am.registerAndroidUser(
                    token,
                    user.boardId!!,
                    targetUser
            ).toSingleDefault(
                    targetUser
            )

}
