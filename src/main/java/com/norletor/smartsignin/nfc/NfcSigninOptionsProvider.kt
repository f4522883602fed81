/*
 * Reads, writes and watches the global NFC tap setting, storing 1 for single tap and 2 for double
 * tap. Reads map the stored integer to an NfcOptionsState. Registering a listener also registers
 * this object as a content observer on that setting, so each change calls the listener with a
 * freshly read state until removeListener runs.
 */
package com.norletor.smartsignin.nfc

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class NfcSigninOptionsProvider(
    private val contentResolver: ContentResolver,
) : ContentObserver(Handler(Looper.getMainLooper())) {

    constructor(context: Context) : this(context.contentResolver)

    companion object {
        private const val OPTION_SINGLE_TAP = 1
        private const val OPTION_DOUBLE_TAP = 2

        // An unset setting reads as double tap, so isSingleTap is false.
        private const val OPTION_DEFAULT_TAP = OPTION_DOUBLE_TAP

        private const val KEY_OPTION_NFC_TAP = "nfc_tap_option"
    }

    private var nfcOptionsStateListener: NfcOptionsStateListener? = null

    interface NfcOptionsStateListener {
        fun onStateChanged(newState: NfcOptionsState)
    }

    fun getCurrentOptionState(): NfcOptionsState {
        val value = Settings.Global.getInt(contentResolver,
            KEY_OPTION_NFC_TAP,
            OPTION_DEFAULT_TAP
        )
        // Any value other than 1, including unknown ones, counts as double tap.
        return NfcOptionsState(value == OPTION_SINGLE_TAP)
    }

    /**
     * -1 serves as the absence marker, since setTapOption writes only 1 or 2.
     */
    fun tapOptionSettingExists(): Boolean =
        Settings.Global.getInt(contentResolver, KEY_OPTION_NFC_TAP, -1) != -1

    fun setTapOption(isSingleTap: Boolean): Boolean {
        val value = if (isSingleTap) OPTION_SINGLE_TAP else OPTION_DOUBLE_TAP
        return Settings.Global.putInt(contentResolver, KEY_OPTION_NFC_TAP, value)
    }

    /**
     * Only one listener is kept; a new call replaces the stored one.
     */
    fun registerOptionStateListener(nfcOptionsStateListener: NfcOptionsStateListener){
        this.nfcOptionsStateListener = nfcOptionsStateListener
        contentResolver.registerContentObserver(
            Settings.Global.getUriFor(KEY_OPTION_NFC_TAP),
            false, this)
    }

    fun removeListener() {
        nfcOptionsStateListener = null
        contentResolver.unregisterContentObserver(this)
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        notifyStateChanged()
    }

    private fun notifyStateChanged() =
        nfcOptionsStateListener?.onStateChanged(getCurrentOptionState())
}
