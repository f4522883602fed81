/*
 * Value holder for access and refresh tokens, their issue and expiry times, and board account key
 * fields. Being a data class, it compares by value.
 */
package com.norletor.smartsignin.pojo

data class UserToken(val accessToken: String,
                val refreshToken: String,
                val issued: Long,
                val expiry: Long,
                val boardAccountId: String,
                val boardKId: String,
                val boardPrivateKey: String)
