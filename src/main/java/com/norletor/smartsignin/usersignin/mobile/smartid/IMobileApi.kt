/*
 * Declares the two form-encoded POST calls of an OAuth device authorization flow, each returning
 * one RxJava Single. A device code is requested first, and the token endpoint is then called with
 * that code.
 */
package com.norletor.smartsignin.usersignin.mobile.smartid

import com.norletor.smartsignin.usersignin.mobile.smartid.data.DeviceCode
import com.norletor.smartsignin.usersignin.mobile.smartid.data.TokenPollResult

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface IMobileApi {
    @POST("/oauth/device_authorization")
    @FormUrlEncoded
    fun getDeviceAuthorization(
        @Header("X-Smart-TraceToken") traceToken: String,
        @Field("client_id") clientId: String,
        @Field("scope") scope: String
    ): Single<DeviceCode>

    /**
     * Takes the deviceCode from a getDeviceAuthorization result, along with the same client id and
     * trace token.
     */
    @POST("/api/oauth2/token")
    @FormUrlEncoded
    fun pollAccessToken(
        @Header("X-Smart-TraceToken") traceToken: String,
        @Field("grant_type") grantType: String,
        @Field("device_code") deviceCode: String,
        @Field("client_id") clientId: String
    ): Single<TokenPollResult>
}
