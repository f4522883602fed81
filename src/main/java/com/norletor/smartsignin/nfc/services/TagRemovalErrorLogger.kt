/*
 * Error callback that logs a failed tag removal at debug level with the tag id and throwable.
 */
package com.norletor.smartsignin.nfc.services

import android.util.Log

import com.norletor.commonframework.nfc.api.NfcTagId

class TagRemovalErrorLogger(private val tagId: NfcTagId) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        Log.d("NfcFlowManager", "Error removing tag: $tagId", e)
    }
}
