/*
 * Helpers that wrap an assertion in a form-encoded grant body, produce random UUID strings and
 * truncate server-clock milliseconds to whole seconds.
 */
package com.norletor.smartsignin.nfc.services.cloud.jwt

import com.norletor.smartsignin.clients.ServerClock
import java.util.UUID

fun String.asAuthBody(): String {
    return "grant_type=urn:ietf:params:oauth:grant-type:rfid-jwt-bearer&assertion=" + this
}

fun generateRandomUuid(): String {
    return UUID.randomUUID().toString()
}

fun ServerClock.serverTimeInSecs() : Long {
    return this.currentTimeMillis() / 1000
}
