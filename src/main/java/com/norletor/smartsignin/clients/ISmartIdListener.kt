/*
 * Callbacks the sign-in client fires when the token exchange starts, succeeds, fails or is
 * cancelled.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartsignin.error.SignInAuthorizationException

interface ISmartIdListener {
    fun onAuthorizing()
    fun onAuthorizationSuccess()
    fun onAuthorizationFailed(error: SignInAuthorizationException)
    fun onAuthorizationCanceled()
}
