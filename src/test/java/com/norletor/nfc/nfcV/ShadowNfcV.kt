/*
 * Replaces NfcV.transceive so that every frame goes to the function in the companion's tag slot,
 * and a test answers each frame with reply bytes. nfcV builds a real NfcV over a Tag that lists
 * only NFC-V and the given id.
 */
package com.norletor.nfc.nfcV

import android.nfc.Tag
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology

/** Test hook: hands NfcV.transceive frames to [tag], the tag held to the reader (connecting as Robolectric's ShadowBasicTagTechnology does). */
@Implements(NfcV::class)
class ShadowNfcV : ShadowBasicTagTechnology() {
    companion object {
        /**
         * The slot is shared by all instances. Calling transceive while it is null throws
         * NullPointerException through the !! operator.
         */
        var tag: ((ByteArray) -> ByteArray)? = null

        fun nfcV(id: ByteArray): NfcV = NfcV.get(
            Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), 0L))
    }

    @Implementation
    fun transceive(data: ByteArray): ByteArray = tag!!(data)
}
