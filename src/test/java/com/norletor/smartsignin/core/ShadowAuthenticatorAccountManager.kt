/*
 * Replaces Robolectric's account manager with one that behaves like the board's authenticator.
 * Every new AccountManager is seeded from `user` through CoreRun.authenticator, so setting `user`
 * before the app starts makes it start signed in. getAuthToken answers synchronously from the
 * stored token and the expiry kept as user data, so app code waiting on the future gets its result
 * without any other thread.
 */
package com.norletor.smartsignin.core

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.IAccountManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccountManager
import java.util.concurrent.TimeUnit

/** The board's account authenticator answers getAuthToken with the token and its expiry (kept as the account's user data here). */
@Implements(AccountManager::class)
class ShadowAuthenticatorAccountManager : ShadowAccountManager() {
    @RealObject
    private lateinit var accounts: AccountManager

    /** Each account manager starts with the account of the user the OS logged in ([user]), as the board's authenticator holds it before any app runs. */
    @Implementation
    override fun __constructor__(context: Context, service: IAccountManager?) {
        super.__constructor__(context, service)
        // A null user means signed out, and the account manager then starts with no account.
        user?.let { CoreRun.authenticator(it, accounts) }
    }

    @Implementation
    override fun getAuthToken(account: Account, authTokenType: String, options: Bundle?, notifyAuthFailure: Boolean,
                              callback: AccountManagerCallback<Bundle>?, handler: Handler?): AccountManagerFuture<Bundle> {
        val result = Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            // peekAuthToken gives null when no token of that type was stored, and that null is
            // passed on as the token.
            putString(AccountManager.KEY_AUTHTOKEN, accounts.peekAuthToken(account, authTokenType))
            // The expiry is stored as a string and returned as a long under the same key; an
            // account without it gets no expiry entry, and a non-numeric value would throw
            // NumberFormatException.
            accounts.getUserData(account, EXPIRY)?.let { putLong(EXPIRY, it.toLong()) }
        }
        // The future is already complete on return: getResult never blocks and cancel always
        // returns false.
        return object : AccountManagerFuture<Bundle> {
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun getResult() = result
            override fun getResult(timeout: Long, unit: TimeUnit?) = result
        }
    }

    companion object {
        private const val EXPIRY = "android.accounts.expiry"

        /** The login options of the user the OS logged in as the board booted (set by the host), null when signed out. */
        var user: Bundle? = null
    }
}
