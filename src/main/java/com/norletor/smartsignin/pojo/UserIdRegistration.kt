package com.norletor.smartsignin.pojo

/**
 * A local account to register for a board; the password is given as its MD5 digest.
 */
data class UserIdRegistration(
    val boardId: String,
    val username: String,
    val md5Password: String
)
