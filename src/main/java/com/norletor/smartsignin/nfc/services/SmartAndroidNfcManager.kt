/*
 * Implements INfcRfidManager and keeps a tag id and the tag info to write in two volatile
 * properties; NfcV tags are passed in through onNfcVTagIntent.
 */
package com.norletor.smartsignin.nfc.services

import android.nfc.tech.NfcV
import android.os.ParcelUuid

import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo

class SmartAndroidNfcManager: INfcRfidManager {

    /**
     * Volatile, so a value one thread writes is seen at once by others; null means no tag is held.
     */
    @Volatile
    var tagId: NfcTagId? = null
    @Volatile
    var writeTag: NfcTagInfo? = null

    override fun setCallback(callback: INfcRfidCallback?): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Here the tagId parameter shadows the tagId property, so reaching the property needs
     * this.tagId.
     */
    override fun write(tagId: NfcTagId?, tagInfo: NfcTagInfo?, timeout: Int) {
        TODO("Not yet implemented")
    }

    override fun updateCounter(tagId: NfcTagId?, counter: ParcelUuid?, timeout: Int) {
        TODO("Not yet implemented")
    }

    override fun cancelPendingOperations() {
        TODO("Not yet implemented")
    }

    fun onNfcVTagIntent(nfcV: NfcV) {

    }
}
