package com.norletor.smartsignin.nfc.services

import android.os.ParcelUuid
import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo

/**
 * NFC handler
 */
interface INfcRfidManager {

    /**
     * Set NFC handler callback
     */
    fun setCallback(callback: INfcRfidCallback): Boolean

    /**
     * Cancel all pending operations
     */
    fun cancelPendingOperations()


    /**
     * Write tag data
     *
     * @param tagId             NFC tag ID
     * @param tagInfo           NFC tag info to write
     * @param timeout           Operation timeout
     */
    fun write(tagId: NfcTagId?, tagInfo: NfcTagInfo, timeout: Int)


    /**
     * Update tag counter
     *
     * @param tagId             NFC tag ID
     * @param counter           Counter to write
     * @param timeout           Operation timeout
     */
    fun updateCounter(tagId: NfcTagId?, counter: ParcelUuid?, timeout: Int)
}
