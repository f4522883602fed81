package com.norletor.smartsignin.utils

import android.util.Log
import java.util.Locale
import java.util.UUID

val INVALID_UUID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")

/**
 * Try to convert a string to a UUID or null if it does not conform
 * to the UUID spec.
 * @return a UUID or null if the string does not meet the UUID spec.
 */
fun String.toUuid(): UUID? = try {
    // Any Throwable, not only IllegalArgumentException, yields null instead of propagating.
    UUID.fromString(this)
} catch (e: Throwable) {
    // The rejected input string is written to the error log.
    Log.e("toUuid", "Error converting ($this) to UUID.")
    null
}

/**
 * Get the string version of the UUID but output it in lower case so
 * that it is consistent across versions of Android.
 * @return the string version of the UUID reformatted to lower case.
 */
fun UUID.toLowerCaseString(): String = this.toString().lowercase(Locale.getDefault())
