/*
 * Builds a new UserToken from two sources: the access token, refresh token, issued time and expiry
 * come from the captured token, and the account Id, kId and private key come from the
 * BoardAccountInfo it receives.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.BoardAccountInfo
import com.norletor.smartsignin.pojo.UserToken

internal class BoardAccountToUserTokenFunction(private val userToken: UserToken
) : (BoardAccountInfo) -> UserToken {
    override fun invoke(boardAccountInfo: BoardAccountInfo): UserToken {
        return UserToken(userToken.accessToken,
            userToken.refreshToken,
            userToken.issued,
            userToken.expiry,
            boardAccountInfo.accountId,
            boardAccountInfo.kId,
            boardAccountInfo.privateKey
        )
    }
}
