/*
 * Declares the Retrofit endpoints of the RFID tag backend, each returning an RxJava2 type. Every
 * call sends a trace header. The token request is the only one without an Authorization header, so
 * a caller first obtains a TokenDto and supplies its token to the other calls.
 */
package com.norletor.smartsignin.nfc.services.cloud.client

import com.norletor.smartsignin.nfc.services.cloud.client.dto.EnrollTagDto
import com.norletor.smartsignin.nfc.services.cloud.client.dto.TokenDto

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface INfcApi {

    @POST("/api/oauth2/token")
    fun getAccessToken(@Header("X-Smart-TraceToken") traceId: String, @Body token: RequestBody) : Single<TokenDto>

    /**
     * The tag body is a prebuilt RequestBody, so the caller chooses its format.
     */
    @POST("/api/rfid/register")
    fun registerTag(@Header("X-Smart-TraceToken") traceId: String, @Header("Authorization") bearer: String, @Body tag: RequestBody): Single<EnrollTagDto>

    @GET("/api/me/rfid/keys")
    fun getTags(@Header("X-Smart-TraceToken") traceId: String, @Header("Authorization") bearer: String) : Single<List<String>>

    /**
     * Completable: the caller sees only completion or an error.
     */
    @PUT("/api/rfid")
    fun deactivateTag(@Header("X-Smart-TraceToken") traceId: String, @Header("Authorization") bearer: String, @Body tag: RequestBody): Completable

}
