/*
 * Wraps the identity server API for the sign-in flow: reading and registering the board's Android
 * credential, and fetching the account profile. Each call adds a fresh lowercase UUID as trace id
 * and a Bearer header built from the given token. The class holds no state beyond the API.
 */
package com.norletor.smartsignin.clients

import com.google.gson.Gson
import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserInfo
import com.norletor.smartsignin.utils.toLowerCaseString
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.util.UUID

/**
 * The user's local Android credential on this board, kept by the identity server, and the user's
 * SMART account. Each request gets a new trace token.
 */
class UserAccountManager(private val api: ISmartIdApi) {

    /**
     * The credential registered for the board, with its boardId set. A 404 (no credential yet)
     * fails with [ERROR_ACCOUNT_NOT_FOUND], which makes the sign-in create one.
     */
    fun getAndroidUserInfo(accessToken: String, boardAccountId: String): Single<AndroidUser> =
        api.getAndroidUser(newTrace(), bearer(accessToken), boardAccountId)
            .map { it.apply { boardId = boardAccountId } }
            .onErrorResumeNext { error: Throwable ->
                if (error is HttpException && error.code() == 404)
                    // The HttpException is kept as the cause, so callers can match the message and
                    // still read the status. Every other error, other HTTP codes included, passes
                    // through unchanged.
                    Single.error(Throwable(ERROR_ACCOUNT_NOT_FOUND, error))
                else
                    Single.error(error)
            }

    /**
     * Stores the user's username and password as the credential for the board.
     */
    fun registerAndroidUser(token: String, boardId: String, user: AndroidUser): Completable =
        api.registerAndroidUser(newTrace(), bearer(token), boardId,
            Gson().toJson(user).toRequestBody(JSON))

    /**
     * No error mapping here: HTTP failures reach the caller exactly as the API reports them.
     */
    fun getSmartUserInfo(accessToken: String): Single<UserInfo> =
        api.getUserInfo(newTrace(), bearer(accessToken))

    private fun newTrace() = UUID.randomUUID().toLowerCaseString()

    private fun bearer(token: String) = "Bearer $token"

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
