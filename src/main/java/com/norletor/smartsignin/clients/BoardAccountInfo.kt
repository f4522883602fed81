/*
 * Holds the board account's id, key id and private key, which the sign-in client uses to build the
 * user token and to sign client-secret JWTs.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartid.client.SmartIdClientOrProxy
import io.reactivex.Single

data class BoardAccountInfo(
    val accountId: String,
    val kId: String,
    val privateKey: String
) {
    companion object {
        /**
         * The board access token is refreshed first. Only after that succeeds are the three values
         * fetched and zipped, so a failure at any step fails the whole Single.
         */
        fun getBoardAccountInfo(smartIdBoardClient: SmartIdClientOrProxy): Single<BoardAccountInfo> {
            return smartIdBoardClient.accessToken
                .flatMap { smartIdBoardClient.refreshAccessToken(it) }
                .flatMap {
                    Single.zip(
                        smartIdBoardClient.accountId,
                        smartIdBoardClient.kId,
                        smartIdBoardClient.privateKey,
                        { accountId, kId, privateKey ->
                            BoardAccountInfo(accountId, kId, privateKey)
                        })
                }
        }
    }
}
