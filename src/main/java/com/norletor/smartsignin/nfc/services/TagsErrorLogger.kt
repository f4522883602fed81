/*
 * Error callback that logs a user-tag fetch failure with its throwable.
 */
package com.norletor.smartsignin.nfc.services

import android.util.Log

object TagsErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("NfcFlowManager", "Getting user tags error!", e)
    }
}
