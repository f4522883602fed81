/*
 * Creates an AndroidUser from fetched smart user info and registers it against the board's account
 * Id. The info's id is reused unless the personalization service already has that id, in which
 * case a random lower-case UUID is used instead. Either way the user gets a fresh password from
 * UserManager.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserInfo
import com.norletor.smartsignin.utils.toLowerCaseString

import io.reactivex.SingleSource

import java.util.UUID

internal class UserInfoToAndroidUserFunction(
    private val userManager: UserManager,
    private val am: UserAccountManager,
    private val accessToken: String
) : (UserInfo) -> SingleSource<out AndroidUser> {
    override fun invoke(userInfo: UserInfo): SingleSource<out AndroidUser> {
        val androidUser = if (userManager.personalizationService.userExists(userInfo.id)) {
            AndroidUser(UUID.randomUUID().toLowerCaseString(), userManager.createAndroidPassword())
        } else {
            AndroidUser(userInfo.id, userManager.createAndroidPassword())
        }
        // Looks up the account Id first; RegisterAndroidUserFunction then registers this
        // AndroidUser with it.
        return userManager.smartIdBoardClient.getAccountId().flatMap(
            RegisterAndroidUserFunction(am, accessToken,
                androidUser, userManager))
    }
}
