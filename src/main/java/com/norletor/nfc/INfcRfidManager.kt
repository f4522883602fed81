package com.norletor.nfc

import android.os.ParcelUuid

import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo

/**
 * Write and counter operations address a tag by NfcTagId and take a timeout whose unit this
 * interface leaves to implementations.
 */
interface INfcRfidManager {
  /** Discards all pending operations. */
  fun cancelPendingOperations()

  /**
   * Sets a callback object that will handle result messages.
   * @return whether the callback was set.
   */
  fun setCallback(callback: INfcRfidCallback?): Boolean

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
