package com.norletor.smartsignin.managers

import com.norletor.userservice.IApplicationReady
import com.norletor.userservice.IUserChangeListener

/**
 * An instance to handle user change notifications when a
 * sign-out begins. It tracks the sign-out and reports
 * readiness through the given IApplicationReady instance.
 */
class SignOutUserChangeListener(
        private val userManager: UserManager
) : IUserChangeListener.Stub() {

    
    /**
     * Placeholders keep the analytics call working when no user or board is cached. onReady comes
     * after tracking, so an exception from the tracker leaves readiness unreported.
     */
    override fun willSignOut(applicationReadyListener: IApplicationReady?) {
        userManager.analytics.trackSignOutSuccess(
                userManager.cachedUserId ?: "no_user_id",
                userManager.cachedBoardId ?: "no_board_id"
        )
        applicationReadyListener?.onReady()
    }
    
    override fun willSignIn(applicationReadyListener: IApplicationReady?) {
        // Nothing to track; just report readiness.
        applicationReadyListener?.onReady()
    }
}
