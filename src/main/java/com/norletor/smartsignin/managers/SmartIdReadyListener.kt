/*
 * Handles the user service's ready callback by clearing UserManager's disposables and calling
 * performSignIn. SmartIdWaitErrorHandler takes the same steps on a wait error.
 */
package com.norletor.smartsignin.managers

import com.norletor.userservice.IApplicationReady
import timber.log.Timber

class SmartIdReadyListener(
        private val userManager: UserManager,
        private val authorizationListener: SmartIdAuthorizationListener
) : IApplicationReady.Stub() {

    
    override fun onReady() {
        Timber.d("Applications are ready, start sign in.")
        userManager.disposables.clear()
        authorizationListener.performSignIn()
    }
}
