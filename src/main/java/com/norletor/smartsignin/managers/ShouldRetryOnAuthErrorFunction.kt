/*
 * Per-error step of the retry handler: it hands each Throwable and the captured UserToken to
 * UserManager.shouldRetryOnAuthenticationError, and the returned AndroidUser Publisher becomes the
 * retry signal.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserToken

import org.reactivestreams.Publisher

internal class ShouldRetryOnAuthErrorFunction(
    private val userManager: UserManager,
    private val userToken: UserToken
) : (Throwable) -> Publisher<out AndroidUser> {
    override fun invoke(it: Throwable): Publisher<out AndroidUser> {
        return userManager.shouldRetryOnAuthenticationError(it, userToken)
    }
}
