/*
 * Holds a signed-in user's token together with its Android user.
 */
package com.norletor.smartsignin.managers

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserToken

data class SignInInfo(val token: UserToken, val androidUser: AndroidUser)
