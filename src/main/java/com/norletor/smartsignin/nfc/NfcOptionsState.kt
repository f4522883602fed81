/*
 * Holds whether NFC sign-in uses a single tap rather than a double tap.
 */
package com.norletor.smartsignin.nfc

data class NfcOptionsState(
    val isSingleTap: Boolean,
)
