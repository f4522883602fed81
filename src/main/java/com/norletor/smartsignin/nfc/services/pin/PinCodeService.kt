/*
 * Implements the PIN store on a private preference file. Values are encrypted before writing and
 * decrypted on each read. Every write is committed synchronously.
 */
package com.norletor.smartsignin.nfc.services.pin

import android.content.Context
import androidx.core.content.edit
import com.norletor.smartsignin.nfc.services.encryption.PinEncryption

/**
 * Keeps the PIN and the tag id encrypted with [PinEncryption] in a preference file of their own,
 * apart from LockScreenPreference, whose clearState runs on every unlock.
 */
class PinCodeService(context: Context) : IPinCodeService {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Checks only that the key exists, without decrypting the value.
     */
    override fun hasPin(): Boolean = preferences.contains(KEY_PIN)

    /**
     * Null when no PIN is saved.
     */
    override fun getSavedPin(): String? = preferences.getString(KEY_PIN, null)?.let(PinEncryption::decrypt)

    override fun savePin(pin: String) {
        val encrypted = PinEncryption.encrypt(pin)
        // commit = true blocks until the value is written, unlike apply, so a restart right after
        // still finds it.
        preferences.edit(commit = true) { putString(KEY_PIN, encrypted) }
    }

    override fun erasePin() {
        // Removes only the PIN; the tag id stays in place.
        preferences.edit(commit = true) { remove(KEY_PIN) }
    }

    override fun saveTagID(tagId: String) {
        val encrypted = PinEncryption.encrypt(tagId)
        preferences.edit(commit = true) { putString(KEY_TAG_ID, encrypted) }
    }

    override fun hasSavedTagID(): Boolean = preferences.contains(KEY_TAG_ID)

    /**
     * Null when no tag id is saved.
     */
    override val savedTagID: String?
        get() = preferences.getString(KEY_TAG_ID, null)?.let(PinEncryption::decrypt)

    private companion object {
        const val PREFERENCES_NAME = "pin_code"
        const val KEY_PIN = "pin"
        const val KEY_TAG_ID = "tag_id"
    }
}
