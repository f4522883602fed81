/*
 * Registers a listener with the user manager when constructed, and turns user-change events into
 * CCBButtonService progress calls: sign-in progress while the owner is current, otherwise sign-out
 * progress, which is hidden on cancel or error.
 */
package com.norletor.smartsignin.service

import android.content.Context
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.managers.IUserManager
import com.norletor.smartsignin.managers.IUserManagerListener

/**
 * Proxy class for CCB Button Service
 */
class CCBButtonServiceProxy(
  private val context: Context,
  userManager: IUserManager
) {
  private val userManagerListener =
    object : IUserManagerListener {
      // This flag is only ever set to true, so sign-out progress is shown at most once per proxy.
      var mAlreadyShown = false

      override fun onUserChanging() {
        if (SMARTUserHandle.isOwnerUser()) {
          CCBButtonService.showSignInProgress(context)
        } else if (!mAlreadyShown) {
          mAlreadyShown = true
          CCBButtonService.showSignOutProgress(context, SMARTUserHandle.OWNER)
        } else {
          // Sign-out progress already shown, just return.
        }
      }

      override fun onUserChangingCancelled() {
        CCBButtonService.hideProgressWindow(context, SMARTUserHandle.OWNER)
      }

      override fun onUserChanged() {
        // Do nothing...
      }

      override fun onError(error: SignInAuthorizationException) {
        CCBButtonService.hideProgressWindow(context, SMARTUserHandle.OWNER)
      }
    }

  init {
    // This works only because the listener property is declared above this block, so it is
    // initialized before registration.
    userManager.addListener(userManagerListener)
  }
}
