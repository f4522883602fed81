// Stand-in for the maker's kappiq share-usage library (not served): the board's build number, hashed.
package com.norletor.kappiq.shareusagedata

import android.content.Context
import android.os.Build
import java.security.MessageDigest

object BoardConfiguration {
    /** SHA-256 (hex) of the OS build number (Build.DISPLAY). */
    @JvmStatic
    fun getHashedBuildNumber(context: Context): String =
        MessageDigest.getInstance("SHA-256").digest(Build.DISPLAY.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
