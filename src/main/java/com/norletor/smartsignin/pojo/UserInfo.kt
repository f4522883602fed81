/*
 * Plain holder for a user's profile: string fields plus lists of roles and identity providers. It
 * has no logic, and as a regular class it compares by reference.
 */
package com.norletor.smartsignin.pojo

class UserInfo(
    val id: String,
    val familyName: String,
    val email: String,
    val name: String,
    val givenName: String,
    val externalIdentifier: String,
    val externalIdentifierRealm: String,
    val roles: List<String>,
    val picture: String,
    val status: String,
    val lastLoggedInAt: String,
    val clientId: String,
    val occupation: String,
    val idps: List<String>)
