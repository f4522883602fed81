/*
 * Pairs the captured UserToken with each AndroidUser it receives in a SignInInfo, so later steps
 * get the token and the user together.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserToken

internal class AndroidUserToSignInInfoFunction(private val userToken: UserToken
) : (AndroidUser) -> SignInInfo {
    override fun invoke(androidUser: AndroidUser): SignInInfo {
        return SignInInfo(userToken, androidUser)
    }
}
