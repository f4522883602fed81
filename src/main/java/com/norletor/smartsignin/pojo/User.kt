package com.norletor.smartsignin.pojo

import android.net.Uri

/**
 * Profile of the signed-in user.
 */
data class User(
    val id: String,
    val name: String?,
    val avatarUri: Uri?,
    val givenName: String?,
    val familyName: String?,
    val email: String?
)
