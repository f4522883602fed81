/*
 * Retrofit declaration for fetching the user's entitlements with trace and authorization headers;
 * Result delivers HTTP and network failures as values rather than stream errors.
 */
package com.norletor.smartsignin.utils

import com.norletor.smartsignin.pojo.Entitlements
import io.reactivex.Single
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header

interface ISmartEntitlementApi {
    @GET("v2/api/me/entitlement")
    fun getUserEntitlement(
        @Header("X-Smart-TraceToken") traceToken: String,
        @Header("Authorization") bearer: String
    ): Single<Result<Entitlements>>
}
