package com.norletor.nfc.nfcV

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Test hook: a tag technology connects without Android's NFC service, as the tag held to the reader. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class ShadowBasicTagTechnology {
    private var connected = false

    @Implementation
    fun connect() {
        connected = true
    }

    @Implementation
    fun isConnected(): Boolean = connected

    @Implementation
    fun close() {
        connected = false
    }
}
