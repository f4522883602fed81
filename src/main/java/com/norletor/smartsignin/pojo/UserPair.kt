package com.norletor.smartsignin.pojo

/**
 * An Android user's name and password.
 */
data class UserPair(val name: String, val password: String)
