/*
 * Adapts the user service's IUserInfoListener callbacks to a SingleEmitter: success builds a User
 * from the profile fields, and failure becomes an error carrying the service's message.
 */
package com.norletor.smartsignin.managers

import android.net.Uri

import com.norletor.smartsignin.pojo.User
import com.norletor.userservice.IUserInfoListener

import io.reactivex.SingleEmitter

class UserInfoCallback(private val emitter: SingleEmitter<User>) : IUserInfoListener.Stub() {

    override fun onUserSuccess(userId: String?,
                               displayName: String?,
                               givenName: String?,
                               familyName: String?,
                               avatar: String?,
                               email: String?
    ) {
        // A null userId is replaced with a fixed placeholder, so User always gets an id; the
        // avatar string is parsed into a Uri only when present.
        val user = User(
            userId ?: "no_user_id",
            displayName,
            if (avatar != null) Uri.parse(avatar) else null,
            givenName,
            familyName,
            email)
        emitter.onSuccess(user)
    }

    override fun onUserFailed(error: String?) {
        // Calling onError after disposal would send the error to RxJava's global error handler, so
        // the error is dropped once the subscriber has disposed.
        if (!emitter.isDisposed) {
            emitter.onError(Throwable(error))
        }
    }
}
