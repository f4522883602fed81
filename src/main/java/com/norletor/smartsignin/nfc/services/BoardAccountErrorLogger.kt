/*
 * Error callback that logs one fixed message and drops the throwable itself.
 */
package com.norletor.smartsignin.nfc.services

import android.util.Log

object BoardAccountErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.e("NfcFlowManager", "Unable to get board account Id")
    }
}
