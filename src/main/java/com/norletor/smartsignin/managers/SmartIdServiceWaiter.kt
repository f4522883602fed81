package com.norletor.smartsignin.managers

import com.norletor.userservice.IUserService

/**
 * An object that waits on the user service for the sign-in
 * listeners to be ready before continuing the sign-in.
 */
internal class SmartIdServiceWaiter(
        private val userManager: UserManager,
        private val authorizationListener: SmartIdAuthorizationListener
) : (IUserService) -> Unit {
    
    /**
     * Sign-in does not start here. It begins when the service calls SmartIdReadyListener.onReady,
     * which runs performSignIn.
     */
    override fun invoke(service: IUserService) {
        service.waitForSignInListeners(
                SmartIdReadyListener(
                        userManager = userManager,
                        authorizationListener = authorizationListener
                )
        )
    }
}
