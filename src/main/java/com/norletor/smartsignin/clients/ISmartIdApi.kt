/*
 * Declares the Retrofit calls to the Smart ID service: fetching the account, reading and setting a
 * board's local credential, and revoking the OAuth token. Each call takes a trace token header and
 * an Authorization header, which the caller passes in as complete values.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserInfo
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path

interface ISmartIdApi {

    @GET("/api/account")
    fun getUserInfo(@Header("X-Smart-TraceToken") traceToken: String, @Header("Authorization") bearer: String
    ): Single<UserInfo>


    /**
     * Completes with no payload; the caller builds the RequestBody.
     */
    @PUT("/api/me/account/boards/{boardId}/localcredential")
    fun registerAndroidUser(@Header("X-Smart-TraceToken") traceToken: String, @Header("Authorization") bearer: String, @Path("boardId") boardId: String,
                            @Body userAccount : RequestBody?
    ): Completable

    @GET("/api/me/account/boards/{boardId}/localcredential")
    fun getAndroidUser(@Header("X-Smart-TraceToken") traceToken: String, @Header("Authorization") bearer: String, @Path("boardId") boardId: String
    ): Single<AndroidUser>

    @GET("/api/oauth2/revoke")
    fun revokeToken(@Header("X-Smart-TraceToken") traceToken: String, @Header("Authorization") bearer: String): Completable
}
