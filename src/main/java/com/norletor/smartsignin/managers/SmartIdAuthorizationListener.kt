/*
 * Moves the sign-in forward as Smart ID authorization reports progress. On success it subscribes
 * to the user service and waits through SmartIdServiceWaiter for sign-in listeners. Once they are
 * ready, performSignIn zeroes the sign-in delay and signs in with the client's token. Cancel and
 * failure are passed on to UserManager's listeners.
 */
package com.norletor.smartsignin.managers

import android.provider.Settings
import com.norletor.smartsignin.clients.ISmartIdListener
import com.norletor.smartsignin.error.SignInAuthorizationException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * An implementation to handle the different events of the
 * ISmartIdListener interface and handle the Sign-In process
 * advancement.
 */
class SmartIdAuthorizationListener(
        private val userManager: UserManager
) : ISmartIdListener {

    override fun onAuthorizing() {
        Timber.d("Authorizing")
        // Listeners hear that a user change is under way before any token is used.
        userManager.notifyUserChangingToListeners()
    }

    private fun performSignInHelper() {
        Timber.d("User normal sign in.")
        // If the client or its token is null, nothing is signed in and no listener is told.
        userManager.oAuthSmartIdClient?.userToken?.let {
            userManager.performSignInClearingBrowser(
                    Single.just(it),
                    false
            )
        }
    }

    fun performSignIn() {
        // The delay is zeroed both in global settings and through writeSignInDelay.
        Settings.Global.putLong(userManager.context.contentResolver, "com.norletor.smartsignin.signindelay", 0)
        // onErrorComplete drops write errors so the sign-in still runs, on the main thread, after
        // the write.
        userManager.signInDelayDisposable.set(
                userManager.writeSignInDelay(0)
                        .onErrorComplete()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { performSignInHelper() },
                        ))
    }

    override fun onAuthorizationSuccess() {
        Timber.d("Authorization successful")

        // Disposing the earlier wait first means only the latest success stays subscribed to the
        // user service.
        userManager.switchUserDisposable?.dispose()
        userManager.switchUserDisposable = userManager
                .userServiceObservable
                .subscribe(
                        SmartIdServiceWaiter(
                                userManager = userManager,
                                authorizationListener = this
                        ),
                        SmartIdWaitErrorHandler(
                                userManager = userManager,
                                authorizationListener = this
                        )
                )
    }

    override fun onAuthorizationCanceled() {
        userManager.notifyCancelledToListeners()
    }

    override fun onAuthorizationFailed(error: SignInAuthorizationException) {
        // A missing board id is recorded under a fixed placeholder and does not block the error
        // notification.
        userManager.analytics.trackSignInFailed(
                userManager.cachedBoardId ?: "no_board_id",
                error.toString()
        )
        userManager.notifyErrorToListeners(error)
    }
}
