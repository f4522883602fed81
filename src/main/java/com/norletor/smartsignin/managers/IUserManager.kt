/*
 * Signs in through a fragment with an optional Idp, signs out, cancels pending auto-login and
 * manages listeners.
 */
package com.norletor.smartsignin.managers

import androidx.fragment.app.Fragment
import com.norletor.smartsignin.clients.Idp

interface IUserManager {
    fun signIn(fragment: Fragment, idp: Idp?)

    fun signOut()

    fun cancelPendingAutoLogin()

    fun addListener(listener: IUserManagerListener)

    fun removeListener(listener: IUserManagerListener)
}
