/*
 * Declares the reactive cloud calls for NFC sign-in: reading board account and tag key data,
 * exchanging tag authentication for user tokens, and enrolling or deactivating tags.
 */
package com.norletor.smartsignin.nfc.services.cloud

import com.norletor.smartsignin.clients.BoardAccountInfo
import com.norletor.smartsignin.clients.ServerClock

import io.reactivex.Completable
import io.reactivex.Single

interface INfcCloudService {
    fun getBoardAccountInfo(): Single<BoardAccountInfo>
    fun getUserTagKeyIds(): Single<List<String>>
    /**
     * This overload takes the access token as a Single, with a trace id for the request.
     */
    fun getUserTagKeyIds(tokenSingle: Single<String>, traceId: String): Single<List<String>>
    fun getAndroidUser(
        params: AuthRequestParams,
        time: Long
    ): Single<AndroidUser>
    fun getAndroidUser(
        params: AuthRequestParams,
        time: Long,
        oneTap: Boolean
    ): Single<AndroidUser>
    /**
     * Token and account id arrive as Singles; the result carries the counter and key needed for
     * later auth requests.
     */
    fun registerTag(
        token: Single<String>,
        accountId: Single<String>,
        tagId: String,
        counter: String,
        serverClock: ServerClock,
        traceId: String
    ): Single<EnrolledTagParams>

    fun registerTag(
        tagId: String,
        counter: String,
        serverClock: ServerClock,
        traceId: String
    ): Single<EnrolledTagParams>
    fun deactivateTag(keyId: String): Completable
    fun deactivateTag(keyId: String, tokenSource: Single<String>): Completable
}
