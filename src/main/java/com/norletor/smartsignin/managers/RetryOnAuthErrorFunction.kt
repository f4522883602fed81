/*
 * Shaped as an RxJava retryWhen handler: each upstream error goes through
 * ShouldRetryOnAuthErrorFunction, and what that Publisher emits or signals decides whether the
 * source is resubscribed.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.UserToken

import io.reactivex.Flowable

import org.reactivestreams.Publisher

internal class RetryOnAuthErrorFunction(private val userManager: UserManager,
                                       private val userToken: UserToken
) : (Flowable<Throwable>) -> Publisher<*> {
    override fun invoke(error: Flowable<Throwable>): Publisher<*> {
        return error.flatMap (ShouldRetryOnAuthErrorFunction(userManager, userToken))
    }
}
