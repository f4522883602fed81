/*
 * Wraps the callback-based IUserService.getUserInfo in a Single: each subscription issues a new
 * request, and UserInfoCallback completes the Single with the User or with an error.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.User
import com.norletor.userservice.IUserService

import io.reactivex.Single
import io.reactivex.SingleSource

internal object CurrentUserFunction : (IUserService) -> SingleSource<out User> {
    override fun invoke(userService: IUserService): SingleSource<out User> {
        return Single.create { singleEmitter ->
            userService.getUserInfo(UserInfoCallback(singleEmitter))
        }
    }
}
