package com.norletor.smartsignin.nfc.services.cloud.client

import android.net.Uri

import com.norletor.smartsignin.clients.ISmartIdApi

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * A class that ties together API abstractions along with some additional things that
 * can be very useful to have when dealing with whatever(s) backend(s) you need.
 *
 * @param url The URL were I should be pointed.
 */
class NfcClient(override val url: String) : INfcClient {
    /**
     * Retrofit tries converters in the order they are added, so Gson gets the first chance at
     * every body.
     */
    private val client: Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create())
        .client(OkHttpClient.Builder().build())
        .build()


    override val nfcApi = client.create(INfcApi::class.java)
    override val smartIdApi = client.create(ISmartIdApi::class.java)

    /**
     * Throws NullPointerException when the url has no authority, such as a relative url, so
     * construction fails early.
     */
    override val authority = Uri.parse(url).authority!!
}
