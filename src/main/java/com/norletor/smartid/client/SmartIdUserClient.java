/*
 * Handles the signed-in user's account on top of SmartIdClient. It keeps an AccountManager
 * account, fetches account info with a Retrofit GET authenticated by the current token, and
 * remembers the returned id for debug display. A 401 is retried once; if the retry also gets 401,
 * the sign-back-in flow is shown with the same trace token. Local account creation is skipped when
 * IsGuestUser is true. Otherwise it loops, sleeping 200 ms while the authenticator reports that it
 * must wait.
 */
package com.norletor.smartid.client;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.smartregionapi.IRegionService;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

public class SmartIdUserClient extends SmartIdClient {

    private final ISmartIdApi smartIdApi;
    private final Context context;

    private interface ISmartIdApi {
        // Gets the current user's account info.
        @GET("/api/account")
        Single<UserInfo> getUserInfo(@Header("X-Smart-TraceToken") String traceToken, @Header("Authorization") String bearerToken);
    }

    /**
     * The one authenticator error code that makes populateLocalAccountCache retry instead of
     * throwing.
     */
    private final static String ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED = "wait for account populated";
    protected final String accountType = "com.norletor.smartidlib_user_account";
    private static final String USER_ACCOUNT_NAME_FORMAT = "smart_user_name_%s";

    /**
     * Note: returns true for the owner user.
     */
    public static boolean IsGuestUser(Context context) {
        return SMARTUserHandle.isOwnerUser();
    }

    public SmartIdUserClient(Context context) {
        this(context, () -> System.currentTimeMillis(),
             Schedulers.io(), new SMARTRegionManager(context));
    }

    /**
     * Last id seen by getAccountId; it stays null until that call first succeeds and is read by
     * getDebugDisplayProperties.
     */
    private String accountId = null;

    public SmartIdUserClient(Context context,
                             Clock clock,
                             Scheduler communicationScheduler,
                             IRegionService regionManager) {
        super(context, clock, communicationScheduler, regionManager);
        this.context = context;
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

    private boolean isHttp401(Throwable ex) {
        // Only a Retrofit HttpException with status 401 matches; network failures and other
        // statuses do not.
        return ex instanceof HttpException && ((HttpException) ex).code() == 401;
    }


    public Single<UserInfo> getUserInfo() {
        // Created once per getUserInfo call, so the retry and the sign-back-in prompt reuse the
        // same trace token.
        String traceToken = UUID.randomUUID().toString();
        return getTokenSource()
            .flatMap(accessToken -> smartIdApi.getUserInfo(traceToken, String.format("Bearer %s", accessToken)))
            .retry(1, this::isHttp401)
            .doOnError(ex -> {
                    if(isHttp401(ex)) {
                        showSignBackIn(traceToken);
                    }
            });
    }

    @Override
    protected String getAccountName() {
        return String.format(Locale.US, USER_ACCOUNT_NAME_FORMAT, getAccountAuthority());
    }

    @Override
    protected String getAccountType() {
        return accountType;
    }

    @Override
    protected void populateLocalAccountCache() throws Exception {
        // When IsGuestUser is true, the account field is left exactly as it was.
        if(IsGuestUser(context)) {
            // Only for non-guest user, this method will have effect
            return;
        }

        if (account == null) {
            account = getAccount();
        }

        if (account != null){
            return;
        }

        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_NAME, getAccountName());
        // There is no retry limit: the loop repeats every 200 ms for as long as the authenticator
        // returns the wait code, and each pass blocks on getResult.
        while (true) {
            AccountManagerFuture<Bundle> task = accountManager.addAccount(accountType,
                                                                          null,
                                                                          null,
                                                                          options,
                                                                          null,
                                                                          null,
                                                                          null);
            Bundle accountCreationResult = task.getResult();
            if (accountCreationResult.containsKey(AccountManager.KEY_ERROR_CODE)) {
                if (ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED.equals(accountCreationResult.getString(AccountManager.KEY_ERROR_CODE))) {
                    Thread.sleep(200);
                } else {
                    // Any other error code is thrown with that code as the message.
                    throw new RuntimeException(accountCreationResult.getString(AccountManager.KEY_ERROR_CODE));
                }
            } else {
                account = getAccount();
                if (account == null){
                    throw new RuntimeException("Account not created");
                }
                return;
            }
        }


    }

    @Override
    public Single<String> getAccessToken() {
        // resetTokenStrings runs when getAccessToken is called, before the base Single is built,
        // not when that Single is subscribed.
        resetTokenStrings();
        return super.getAccessToken();
    }

    @Override
    public Single<String> getAccountId() {
        return getUserInfo()
            .map(userInfo -> {
                    // Stores the id only on success; a failed call leaves the previous value.
                    accountId = userInfo.id;
                    return userInfo.id;
            });
    }

    @Override
    public synchronized SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        // Keeps the base token and times but substitutes the id last fetched here, which may be
        // null.
        SmartIdClientOrProxy.DebugDisplayProperties ret = super.getDebugDisplayProperties();
        return new SmartIdClientOrProxy.DebugDisplayProperties(ret.token, accountId, ret.issueTime, ret.expireTime);
    }

    @Override
    protected boolean isValidToken(TokenInfo tokenInfo) {
        // Requires expiry strictly after issue time, so issueTime 1000 with expireTime 1000 is
        // rejected. The token is not compared with the clock here.
        return tokenInfo!=null &&
                tokenInfo.token != null &&
                tokenInfo.expireTime > tokenInfo.issueTime;
    }

    @Override
    public void showSignBackIn(String traceToken) {
        // Uses the context saved in this class's constructor.
        super.showSignBackIn(context, traceToken);
    }
}
