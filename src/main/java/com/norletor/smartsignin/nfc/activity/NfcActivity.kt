/*
 * Forwards a tag handed to handleNfcVTag on to UiService, packing the Tag as a parcelable extra
 * under NFC_TAG, the key UiService reads back.
 */
package com.norletor.smartsignin.nfc.activity

import android.content.Intent
import android.nfc.Tag
import com.norletor.nfc.NfcActivityBase
import com.norletor.smartsignin.nfc.core.UiService

/**
 * A simple Activity that will handle the V Tag
 */
class NfcActivity : NfcActivityBase() {

    companion object {
        const val NFC_TAG = "NFC_TAG"
    }

    override fun handleNfcVTag(tag: Tag) {
        val intent = Intent(this, UiService::class.java).apply {
            putExtra(NFC_TAG, tag)
        }
        startService(intent)
    }

}
