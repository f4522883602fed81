/*
 * Builds one Retrofit instance for the given base URL and exposes the IMobileApi implementation
 * created from it.
 */
package com.norletor.smartsignin.usersignin.mobile.smartid

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

class MobileClient(val url: String) {
    /**
     * Converter factories are tried in the order they are added, so Gson is asked before Moshi.
     * The endpoint paths start with "/", so they resolve against the host root of url.
     */
    private val client: Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create())
        .client(OkHttpClient.Builder().build())
        .build()

    val mobileApi: IMobileApi = client.create(IMobileApi::class.java)
}
