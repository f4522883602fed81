package com.norletor.smartsignin.managers

import timber.log.Timber

/**
 * An object to handle errors while waiting for the
 * applications to be ready for sign-in.
 */
internal class SmartIdWaitErrorHandler(
        private val userManager: UserManager,
        private val authorizationListener: SmartIdAuthorizationListener
) : (Throwable) -> Unit {

    /**
     * A failed wait still proceeds to sign-in, as SmartIdReadyListener.onReady does, so an error
     * here does not stop it.
     */
    override fun invoke(e: Throwable) {
        Timber.e(e, "Exception waiting for application ready when signing in.")
        userManager.disposables.clear()
        authorizationListener.performSignIn()
    }
}
