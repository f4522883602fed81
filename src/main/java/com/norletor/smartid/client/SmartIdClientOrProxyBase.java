/*
 * Static helpers shared by the account clients: a deferred token Single and the intent that opens
 * the sign back in screen. The private constructor keeps the class from being instantiated.
 */
package com.norletor.smartid.client;

import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;

/**
 * Behaviour shared by every SmartIdClientOrProxy.
 */
public final class SmartIdClientOrProxyBase {
    private static final String SIGN_IN_PACKAGE = "com.norletor.smartsignin";
    private static final String SIGN_BACK_IN_ACTIVITY = "com.norletor.smartsignin.activity.SignBackInActivity";
    private static final String EXTRA_TRACE_ID = "TRACE_ID";

    private SmartIdClientOrProxyBase() {
    }

    /**
     * getAccessToken is called anew on each subscription.
     */
    public static Single<String> getTokenSingle(SmartIdClientOrProxy client) {
        // Single.defer calls getAccessToken only on subscription, so every retry reads the token
        // again instead of replaying the first result.
        return Single.defer(client::getAccessToken);
    }

    /**
     * Opens the sign-in app's sign back in screen, with the trace token of the refused request
     * when there is one.
     */
    public static void showSignBackIn(Context context, String traceToken) {
        // NEW_TASK lets startActivity work from a context that is not an Activity, such as a
        // service; without it Android throws.
        Intent intent = new Intent()
                .setClassName(SIGN_IN_PACKAGE, SIGN_BACK_IN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (traceToken != null) {
            intent.putExtra(EXTRA_TRACE_ID, traceToken);
        }
        context.startActivity(intent);
    }
}
