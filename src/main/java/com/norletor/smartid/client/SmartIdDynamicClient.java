/*
 * Chooses once, when constructed, which account client stands for the current Android user. After
 * that it passes every interface call to that client unchanged and returns its result as is. The
 * choice lives in a final field, so switching between the guest and signed-in clients after a user
 * change needs a new instance.
 */
package com.norletor.smartid.client;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The SMART-ID account of whoever uses this Android user: the signed-in user's account
 * (SmartIdUserClient), or on the owner user, where nobody is signed in, the board's guest account
 * (SmartIdGuestUserClient). Every call goes to that client.
 */
public class SmartIdDynamicClient implements SmartIdClientOrProxy {
    /**
     * Set only in the constructor; every method below forwards to it.
     */
    private final SmartIdClientOrProxy client;

    public SmartIdDynamicClient(Context context) {
        // IsGuestUser picks the branch: true builds the guest client, false the signed-in user's
        // client, and both get the same context.
        client = SmartIdUserClient.IsGuestUser(context) ? new SmartIdGuestUserClient(context)
                                                        : new SmartIdUserClient(context);
    }

    @Override
    public Single<String> getAccessToken() {
        return client.getAccessToken();
    }

    @Override
    public Single<String> refreshAccessToken(String refreshToken) {
        return client.refreshAccessToken(refreshToken);
    }

    @Override
    public Single<String> getTokenSource() {
        return client.getTokenSource();
    }

    @Override
    public Single<String> getAccountId() {
        return client.getAccountId();
    }

    @Override
    public Single<String> getKId() {
        return client.getKId();
    }

    @Override
    public Single<String> getPrivateKey() {
        return client.getPrivateKey();
    }

    @Override
    public Completable resetAccount() {
        return client.resetAccount();
    }

    @Override
    public Completable deleteAccount() {
        return client.deleteAccount();
    }

    @Override
    public Completable invalidateAndDeleteAccount() {
        return client.invalidateAndDeleteAccount();
    }

    @Override
    public SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        return client.getDebugDisplayProperties();
    }

    /**
     * Forwarded like the rest, so the sign back in screen comes from whichever client was picked.
     */
    @Override
    public void showSignBackIn(String traceToken) {
        client.showSignBackIn(traceToken);
    }
}
