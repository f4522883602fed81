/*
 * Fetches the account behind an access token. The constructor builds one Retrofit client rooted at
 * the region's identity URL. Each request then carries a fresh random trace token and a Bearer
 * header made from the token the caller's Single emits.
 */
package com.norletor.smartid.client;

import android.content.Context;

import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Single;

import java.util.UUID;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * Reads the account of an access token from the identity server of the board's region.
 */
public class UserInfoClient {

    /**
     * Retrofit implements this interface. The RxJava2 call adapter lets it return a Single, and
     * the Gson converter turns the body into UserInfo.
     */
    private interface IUserInfoApi {
        @GET("/api/account")
        Single<UserInfo> getUserInfo(@Header("X-Smart-TraceToken") String traceToken,
                                     @Header("Authorization") String bearerToken);
    }

    private final IUserInfoApi api;

    /**
     * Throws when the region has no "id" URL.
     */
    public UserInfoClient(Context context) {
        api = new Retrofit.Builder().baseUrl(new SMARTRegionManager(context).getURL("id"))
                                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build()
                                    .create(IUserInfoApi.class);
    }

    /**
     * The request is made with the token the given Single emits, once per subscription.
     */
    public Single<UserInfo> getUserInfoFromToken(Single<String> tokenSingle) {
        // flatMap runs the request only after the token arrives, so a failing token Single fails
        // the result without sending any request. Each subscription draws a new trace id.
        return tokenSingle.flatMap(token -> api.getUserInfo(UUID.randomUUID().toString(),
                                                            String.format("Bearer %s", token)));
    }
}
