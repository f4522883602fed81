/*
 * Defines the contract every account client meets, so callers can use any of them through one
 * type. Token and identity reads come back as Rx Singles and account-wide changes as Completables,
 * which callers chain into their own streams. getDebugDisplayProperties and showSignBackIn are the
 * only synchronous calls. DebugDisplayProperties is an immutable snapshot of token state that
 * implementations fill in for display.
 */
package com.norletor.smartid.client;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * A SMART-ID account as the app sees it: either held in this process (SmartIdClient) or reached
 * through the board client service (SmartIdBoardClient).
 */
public interface SmartIdClientOrProxy {

    /**
     * Emits the account's current access token. When a retry must fetch the token again, use
     * getTokenSource instead.
     */
    Single<String> getAccessToken();

    /**
     * Drops the given, no longer accepted, access token and emits a fresh one.
     */
    Single<String> refreshAccessToken(String refreshToken);

    /**
     * Like getAccessToken, but the token is asked for again on every subscription, so a retry
     * gets a new token rather than the failed one.
     */
    Single<String> getTokenSource();

    Single<String> getAccountId();

    Single<String> getKId();

    Single<String> getPrivateKey();

    Completable resetAccount();

    Completable deleteAccount();

    Completable invalidateAndDeleteAccount();

    DebugDisplayProperties getDebugDisplayProperties();

    /**
     * Asks the user to sign in again after the server refused the account's token.
     */
    void showSignBackIn(String traceToken);

    /**
     * Current token state, for display only. Times are in milliseconds since the epoch.
     */
    class DebugDisplayProperties {
        public final String token;
        public final String accountId;
        public final long issueTime;
        public final long expireTime;

        public DebugDisplayProperties(String token, String accountId, long issueTime, long expireTime) {
            this.token = token;
            this.accountId = accountId;
            this.issueTime = issueTime;
            this.expireTime = expireTime;
        }
    }
}
