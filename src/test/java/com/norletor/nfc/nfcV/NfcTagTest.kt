/*
 * Unit tests of the NfcV layer below the manager. They check ToolRecord's checksum and record
 * classification, and NfcReader's command frames and error replies as seen through ShadowNfcV.
 */
package com.norletor.nfc.nfcV

import com.norletor.nfc.shr
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcV::class])
class NfcTagTest {
    private val uid = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)

    @Test
    fun toolRecordCrc5AcceptsTheLoginRecordAndRejectsABadOne() {
        val bytes = ToolRecord.NFC_LOGIN_TOOL_RECORD_BYTES
        // Byte 2 packs the checksum into its top five bits and the record id into its low three
        // bits.
        val crc = bytes[2] shr 3
        val recId = bytes[2] and 0x07u
        assertTrue(ToolRecord(bytes[0], bytes[1], recId, bytes[3], crc).run { isCrc5Valid() && isNfcLogin() })
        // A checksum off by one must fail validation.
        assertFalse(ToolRecord(bytes[0], bytes[1], recId, bytes[3], (crc + 1u).toUByte()).isCrc5Valid())
        assertTrue(ToolRecord(0u, 0u, 0u, 0u, 0u).isEmpty())
    }

    @Test
    fun readerSendsAddressedFramesAndReportsTagErrors() {
        val frames = mutableListOf<ByteArray>()
        // Answers every frame with a leading 0 and four data bytes, and keeps each frame for
        // inspection.
        ShadowNfcV.tag = { frames += it; byteArrayOf(0, 9, 8, 7, 6) }
        val nfcV = ShadowNfcV.nfcV(uid)

        // The reply comes back whole, including its leading byte.
        assertArrayEquals(byteArrayOf(0, 9, 8, 7, 6), NfcReader.readOneBlock(nfcV, 3))
        assertArrayEquals(byteArrayOf(0x22, 0x20) + uid + 3, frames[0])
        NfcReader.readMultiBlock(nfcV, 1, 2u)
        // Asking for 2 blocks from block 1 sends 1 and 1, so the count travels as one less than
        // the number asked for.
        assertArrayEquals(byteArrayOf(0x22, 0x23) + uid + byteArrayOf(1, 1), frames[1])
        assertTrue(NfcReader.writeMultiBlock(nfcV, 4, byteArrayOf(1, 2, 3, 4, 5, 6)))
        // Six bytes from block 4 take two frames: frames[2] writes 1 to 4 to block 4, and
        // frames[3] writes 5, 6 and two zero pad bytes to block 5.
        assertArrayEquals(byteArrayOf(0x22, 0x21) + uid + byteArrayOf(5, 5, 6, 0, 0), frames[3])

        // A nonzero leading byte marks an error reply: writes then return false and reads throw
        // NfcException.
        ShadowNfcV.tag = { byteArrayOf(1, 0x10) }
        assertFalse(NfcReader.writeOneBlock(nfcV, 0, byteArrayOf(1, 2, 3, 4)))
        val error = runCatching { NfcReader.readOneBlock(nfcV, 0) }.exceptionOrNull()
        assertEquals(NfcException::class.java, error?.javaClass)
    }
}
