/*
 * Reads a string extra, giving null when the intent lacks that key.
 */
package com.norletor.smartsignin.utils

import android.content.Intent

fun Intent.getStringExtraOrNull(name: String): String? =
    if (this.hasExtra(name)) {
        this.getStringExtra(name)
    } else {
        null
    }
