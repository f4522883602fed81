/*
 * Manages a locally stored board account through AccountManager and deletes it both on the server
 * and on the device. It builds on SmartIdClient. populateLocalAccountCache reuses a cached or
 * existing account and creates one only when none is found. deleteAccount first calls a Retrofit
 * DELETE with the current access token, and runs local deletion only after that call succeeds.
 */
package com.norletor.smartid.client;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.norletor.smartregionapi.IRegionService;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.Header;

import timber.log.Timber;

public class SmartIdGuestUserClient extends SmartIdClient implements SmartIdBoardClientOrProxy {

    /**
     * Retrofit proxy created in the constructor. Its base URL is the region manager's "id" entry.
     */
    private ISmartIdApi smartIdApi;

    private interface ISmartIdApi {
        // Deletes the account associated with the provided access token
        @DELETE("/api/me")
        Completable deleteAgentAccount(@Header("X-Smart-TraceToken") String traceToken,
                                       @Header("Authorization") String bearerToken);
    }

    private static final String ACCOUNT_NAME_FORMAT = "board-account.%s";
    protected final String accountType = "com.norletor.smartidlib_board_account";

    public SmartIdGuestUserClient(Context context) {
        // The public constructor uses wall-clock milliseconds as the Clock and the io scheduler
        // for communication.
        this(context, () -> System.currentTimeMillis(),
             Schedulers.io(), new SMARTRegionManager(context));
    }

    SmartIdGuestUserClient(Context context,
                           Clock clock,
                           Scheduler communicationScheduler,
                           IRegionService regionManager) {
        super(context, clock,communicationScheduler, regionManager);
        String environmentUrl = regionManager.getURL("id");
        OkHttpClient.Builder okBuilder = new OkHttpClient().newBuilder();
        okBuilder.addInterceptor(logger);
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(environmentUrl)
                                                  .client(okBuilder.build())
                                                  .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                                  .addConverterFactory(converterFactory)
                                                  .build();
        smartIdApi = retrofit.create(ISmartIdApi.class);
    }

    @Override
    protected String getAccountType() {
        return accountType;
    }

    @Override
    protected String getAccountName() {
        // Locale.US keeps the formatting independent of the device locale; an authority "abc"
        // gives "board-account.abc".
        return String.format(Locale.US, ACCOUNT_NAME_FORMAT, getAccountAuthority());
    }

    @Override
    protected void populateLocalAccountCache() throws Exception {
        if (account == null) {
            account = getAccount();
        }

        if (account != null){
            return;
        }

        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_NAME, getAccountName());
        // getResult blocks until the authenticator finishes, so this must not run on the main
        // thread. It throws if the request fails or is canceled. The account is then looked up
        // again, because the result bundle is not read.
        AccountManagerFuture<Bundle> task = accountManager.addAccount(accountType, null, null, options, null, null, null);
        task.getResult();
        account = getAccount();
        if (account == null){
            throw new RuntimeException(new Throwable("Account not created"));
        }
    }

    @Override
    public Completable deleteAccount() {
        return getAccessToken()
            .flatMapCompletable(accessToken -> smartIdApi.deleteAgentAccount(UUID.randomUUID().toString(),
                                                                             String.format("Bearer %s",
                                                                                           accessToken)))
            .andThen(toIoCompletable(this::deleteAccountInternal));
    }

    @Override
    public void showSignBackIn(String traceToken) {
        Timber.e("Should show reboot for non-signed in user?");
    }
}
