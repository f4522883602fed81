/*
 * Builds a UserToken from an NFC AndroidUser and a BoardAccountInfo, taking the current time as
 * the issue time.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.clients.BoardAccountInfo
import com.norletor.smartsignin.nfc.services.cloud.AndroidUser
import com.norletor.smartsignin.pojo.UserToken

import java.util.Date

internal class NfcAndroidUserToUserTokenFunction(private val androidUser: AndroidUser
) : (BoardAccountInfo) -> UserToken {
    override fun invoke(boardAccountInfo: BoardAccountInfo): UserToken {
        // expiresIn is scaled from seconds to milliseconds, so expiresIn 3600 gives an expiry one
        // hour after issue. The two Date() calls can differ by a few milliseconds.
        return UserToken(androidUser.accessToken,
            androidUser.refreshToken,
            Date().time,
            Date().time + androidUser.expiresIn * 1000,
            boardAccountInfo.accountId,
            boardAccountInfo.kId,
            boardAccountInfo.privateKey
        )
    }
}
