/*
 * Unpacks a SignInInfo and asks UserManager to resolve an account conflict and register its
 * AndroidUser, using the token's access token.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUser

import io.reactivex.SingleSource

internal class ResolveAccountConflictFunction(private val userManager: UserManager
) : (SignInInfo) -> SingleSource<out AndroidUser> {
    override fun invoke(it: SignInInfo): SingleSource<out AndroidUser> {
        return userManager.resolveAndRegisterAccountConflict(it.androidUser, it.token.accessToken)
    }
}
