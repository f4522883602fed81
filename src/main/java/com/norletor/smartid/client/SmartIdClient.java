/*
 * Caches one access token per client object and hands out account secrets from AccountManager,
 * always running the blocking AccountManager work on communicationScheduler. getAccessToken checks
 * the cached TokenInfo under the object's monitor. When that token is missing or expired, it reads
 * a new token and its expiry through readAuthToken, which first asks the subclass to fill the
 * account field. The other secrets skip the cache and are read on every subscription. Reset,
 * delete and refresh clear the cached token, so the next getAccessToken reads again.
 */
package com.norletor.smartid.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.norletor.smartregionapi.IRegionService;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Action;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Base of the clients whose SMART-ID account is a local AccountManager account of this user. The
 * account's authenticator hands out its secrets as auth tokens: the access token under the
 * account type, the others under their own token type.
 */
public abstract class SmartIdClient implements SmartIdClientOrProxy {
    /**
     * Token types asked of the authenticator; if it returns no token for one, readAuthToken
     * throws.
     */
    private static final String TOKEN_TYPE_ACCOUNT_ID = "account_id";
    private static final String TOKEN_TYPE_KID = "kid";
    private static final String TOKEN_TYPE_PRIVATE_KEY = "private_key";
    /**
     * Expiry time (ms since the epoch) that an authenticator may return beside an auth token.
     */
    private static final String KEY_TOKEN_EXPIRY = "android.accounts.expiry";

    /**
     * Every validity check and every issue time reads this, so expiry is judged against the
     * injected source.
     */
    private final Clock clock;
    /**
     * Every Single and Completable here subscribes on this, so getAuthToken's blocking wait runs
     * there and not on the subscriber's thread.
     */
    private final Scheduler communicationScheduler;
    private final IRegionService regionService;
    /**
     * Guarded by this object's monitor; null means no token is cached, and
     * getDebugDisplayProperties then reports nulls and zeros.
     */
    private TokenInfo tokenInfo;

    protected final Gson gson = new Gson();
    protected final AccountManager accountManager;
    /**
     * Local cache of the account; filled by populateLocalAccountCache.
     */
    protected Account account;
    /**
     * Logs each request and its answer, and changes neither.
     */
    protected final Interceptor logger = chain -> {
        Request request = chain.request();
        Timber.d("SmartId %s %s", request.method(), request.url());
        Response response = chain.proceed(request);
        Timber.d("SmartId %d %s", response.code(), request.url());
        return response;
    };

    protected SmartIdClient(Context context, Clock clock, Scheduler communicationScheduler, IRegionService regionService) {
        this.clock = clock;
        this.communicationScheduler = communicationScheduler;
        this.regionService = regionService;
        this.accountManager = AccountManager.get(context);
    }

    protected abstract String getAccountType();

    protected abstract String getAccountName();

    /**
     * Makes sure {@link #account} holds the local account, creating it when needed.
     */
    protected abstract void populateLocalAccountCache() throws Exception;

    /**
     * The local account of this type and name, or null.
     */
    protected Account getAccount() {
        // Returns the first account whose name equals getAccountName(); a null name matches none
        // and gives null.
        for (Account candidate : accountManager.getAccountsByType(getAccountType())) {
            if (candidate.name.equals(getAccountName())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Host (and port) of the identity server, which names the account.
     */
    protected String getAccountAuthority() {
        String url = regionService.getURL("id");
        // A null URL gives null; otherwise the authority (the host with any port) is cut from it.
        return url == null ? null : Uri.parse(url).getAuthority();
    }

    protected Completable toIoCompletable(Action action) {
        // Nothing runs until subscription, and an exception from the action becomes the
        // Completable's error.
        return Completable.fromAction(action).subscribeOn(communicationScheduler);
    }

    protected synchronized void resetTokenStrings() {
        tokenInfo = null;
    }

    protected void deleteAccountInternal() throws Exception {
        Account local = account != null ? account : getAccount();
        // Finding no account is not an error: the cache is still cleared and the call completes. A
        // failed removal throws before the cache is cleared, so the account and token stay cached.
        if (local != null && !accountManager.removeAccountExplicitly(local)) {
            throw new IllegalStateException("Account not removed");
        }
        account = null;
        resetTokenStrings();
    }

    protected boolean isValidToken(TokenInfo tokenInfo) {
        // Valid needs a token and the current time strictly before expireTime; with expireTime 0
        // (no expiry in the result) a token is never valid.
        return tokenInfo != null && tokenInfo.token != null && clock.currentTimeMillis() < tokenInfo.expireTime;
    }

    /**
     * Blocking read of one of the account's auth tokens.
     */
    private Bundle readAuthToken(String tokenType) throws Exception {
        populateLocalAccountCache();
        if (account == null) {
            throw new IllegalStateException("No " + getAccountType() + " account");
        }
        // getResult blocks until the authenticator answers and may throw its errors. With
        // notifyAuthFailure false and no activity, a token that needs user action comes back
        // without KEY_AUTHTOKEN, and the next check throws.
        Bundle result = accountManager.getAuthToken(account, tokenType, null, false, null, null).getResult();
        if (result.getString(AccountManager.KEY_AUTHTOKEN) == null) {
            throw new IllegalStateException("No " + tokenType + " for " + account.name);
        }
        return result;
    }

    private Single<String> readSecret(String tokenType) {
        // Not cached: each subscription runs a fresh readAuthToken.
        return Single.fromCallable(() -> readAuthToken(tokenType).getString(AccountManager.KEY_AUTHTOKEN))
                     .subscribeOn(communicationScheduler);
    }

    /**
     * The cached token while it is valid; else a token read from the account. An expired cached
     * token is invalidated first, so the authenticator issues a new one.
     */
    @Override
    public Single<String> getAccessToken() {
        return Single.fromCallable(() -> {
            // The check, read and store happen under one monitor, so concurrent callers read at
            // most once. Other synchronized methods wait meanwhile, including during the blocking
            // read.
            synchronized (this) {
                if (!isValidToken(tokenInfo)) {
                    if (tokenInfo != null && tokenInfo.token != null) {
                        accountManager.invalidateAuthToken(getAccountType(), tokenInfo.token);
                    }
                    Bundle result = readAuthToken(getAccountType());
                    // issueTime is the local clock at receipt. A missing expiry becomes 0, which
                    // the check below rejects; so does a clock of 5000 against an expiry of 4000.
                    tokenInfo = new TokenInfo(result.getString(AccountManager.KEY_AUTHTOKEN),
                                              clock.currentTimeMillis(),
                                              result.getLong(KEY_TOKEN_EXPIRY, 0L));
                }
                if (!isValidToken(tokenInfo)) {
                    throw new IllegalStateException("Access token expired");
                }
                return tokenInfo.token;
            }
        }).subscribeOn(communicationScheduler);
    }

    @Override
    public Single<String> refreshAccessToken(String refreshToken) {
        return toIoCompletable(() -> {
            // refreshToken is invalidated as an auth token of the account type, and clearing
            // tokenInfo makes the following getAccessToken read instead of returning the cache.
            accountManager.invalidateAuthToken(getAccountType(), refreshToken);
            resetTokenStrings();
        }).andThen(Single.defer(this::getAccessToken));
    }

    @Override
    public Single<String> getTokenSource() {
        return SmartIdClientOrProxyBase.getTokenSingle(this);
    }

    @Override
    public Single<String> getAccountId() {
        return readSecret(TOKEN_TYPE_ACCOUNT_ID);
    }

    @Override
    public Single<String> getKId() {
        return readSecret(TOKEN_TYPE_KID);
    }

    @Override
    public Single<String> getPrivateKey() {
        return readSecret(TOKEN_TYPE_PRIVATE_KEY);
    }

    /**
     * Forgets the cached account and token; the next call reads them again.
     */
    @Override
    public Completable resetAccount() {
        return toIoCompletable(() -> {
            // Only local fields are cleared; the stored account and its tokens are left as they
            // are.
            account = null;
            resetTokenStrings();
        });
    }

    @Override
    public Completable deleteAccount() {
        // A failed removal reaches the subscriber as the Completable's error.
        return toIoCompletable(this::deleteAccountInternal);
    }

    /**
     * Invalidates the current token, then deletes the local account.
     */
    @Override
    public Completable invalidateAndDeleteAccount() {
        return toIoCompletable(() -> {
            synchronized (this) {
                // The token is read and invalidated under the monitor; deleteAccountInternal runs
                // after the monitor is released.
                if (tokenInfo != null && tokenInfo.token != null) {
                    accountManager.invalidateAuthToken(getAccountType(), tokenInfo.token);
                }
            }
            deleteAccountInternal();
        });
    }

    @Override
    public synchronized SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        if (tokenInfo == null) {
            // Without a cached token the account name is reported as null, even when an account is
            // cached.
            return new SmartIdClientOrProxy.DebugDisplayProperties(null, null, 0L, 0L);
        }
        return new SmartIdClientOrProxy.DebugDisplayProperties(tokenInfo.token, account != null ? account.name : null,
                                                               tokenInfo.issueTime, tokenInfo.expireTime);
    }

    public void showSignBackIn(Context context, String traceToken) {
        SmartIdClientOrProxyBase.showSignBackIn(context, traceToken);
    }
}
