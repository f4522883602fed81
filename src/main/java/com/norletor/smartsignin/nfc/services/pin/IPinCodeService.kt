/*
 * Each value has a presence check, a read that gives null when absent, and a write; only the PIN
 * can be erased.
 */
package com.norletor.smartsignin.nfc.services.pin

/**
 * The lock screen PIN and the id of the tag that locked the screen. Reads and writes may throw
 * when the stored value cannot be encrypted or decrypted.
 */
interface IPinCodeService {
    fun hasPin(): Boolean
    fun getSavedPin(): String?
    fun savePin(pin: String)
    fun erasePin()
    fun saveTagID(tagId: String)
    fun hasSavedTagID(): Boolean
    val savedTagID: String?
}
