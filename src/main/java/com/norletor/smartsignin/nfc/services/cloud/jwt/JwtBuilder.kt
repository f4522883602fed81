/*
 * Base for JWT builders: subclasses expose header and payload strings, and nested header and
 * payload types serialize their own fields to JSON through Gson reflection.
 */
package com.norletor.smartsignin.nfc.services.cloud.jwt

import androidx.annotation.Keep
import com.google.gson.Gson

abstract class JwtBuilder {
    abstract val header: String
    abstract val payload: String

    protected abstract class JWTPayload {
        fun toJson(): String = Gson().toJson(this)
    }

    @Keep
    protected data class JWTHeader(
        private val typ: String,
        private val alg: String,
        private val kid: String,
    ) {
        fun toJson(): String = Gson().toJson(this)
    }
}
