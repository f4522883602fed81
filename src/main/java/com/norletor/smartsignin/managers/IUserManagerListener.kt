/*
 * Callbacks for a user change starting, finishing or being cancelled, and for sign-in errors.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.error.SignInAuthorizationException

interface IUserManagerListener {
    fun onUserChanged()

    fun onUserChanging()

    fun onUserChangingCancelled()

    fun onError(error: SignInAuthorizationException)
}
