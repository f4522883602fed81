/*
 * Adapts SMARTNfcRfidManager to the INfcRfidManager interface by forwarding each call unchanged to
 * one instance built from the given context.
 */
package com.norletor.smartsignin.nfc.services

import android.content.Context
import android.os.ParcelUuid

import com.norletor.commonframework.nfc.SMARTNfcRfidManager
import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.nfc.INfcRfidManager

class PlatformNfcManager(context: Context) : INfcRfidManager {
    /**
     * Built once per adapter, so the callback, writes, counter updates and cancellation all act on
     * the same underlying manager.
     */
    private val smartNfcRfidManager = SMARTNfcRfidManager(context)

    override fun setCallback(callback: INfcRfidCallback?) = smartNfcRfidManager.setCallback(callback)
    override fun write(tagId: NfcTagId?, tagInfo: NfcTagInfo, timeout: Int)
            = smartNfcRfidManager.write(tagId, tagInfo, timeout)
    override fun updateCounter(tagId: NfcTagId?, counter: ParcelUuid?, timeout: Int)
            = smartNfcRfidManager.updateCounter(tagId, counter, timeout)
    override fun cancelPendingOperations() = smartNfcRfidManager.cancelPendingOperations()
}
