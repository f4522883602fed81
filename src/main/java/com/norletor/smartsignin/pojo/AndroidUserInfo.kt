/*
 * Pairs an AndroidUser with its UserEntitlement in one value.
 */
package com.norletor.smartsignin.pojo

import com.norletor.userservice.UserEntitlement

data class AndroidUserInfo(
    val user: AndroidUser,
    val entitlement: UserEntitlement
)
