/*
 * Holds the decoded fields of a tool record and checks its CRC5, whether it is the login tool
 * record, and whether it is blank. The companion builds the encoded login record, with its CRC5
 * packed into the record identity byte.
 */
package com.norletor.nfc.nfcV

import com.norletor.nfc.calcCrc5
import com.norletor.nfc.shl

class ToolRecord internal constructor(
        private val vendorId: UByte,
        private val vendorTool: UByte,
        private val recId: UByte,
        private val blockLen: UByte,
        private val crc5: UByte,
) {
    companion object {
        const val VENDOR_ID_SMART: UByte = 0u
        const val VENDOR_TOOL: UByte = 2u
        const val RECORD_IDENTITY_TOOL_SENSE: UByte = 1u
        private const val BLOCK_LEN_MAX: UByte = 4u

        val NFC_LOGIN_TOOL_RECORD_BYTES: UByteArray by lazy {
            val data = ubyteArrayOf(VENDOR_ID_SMART, VENDOR_TOOL, RECORD_IDENTITY_TOOL_SENSE, BLOCK_LEN_MAX)
            // Puts the CRC5 into bits 3 to 7 above the record id 1, the layout that getRecId and
            // getCheckSum split apart.
            data[2] = data[2] or (calcCrc5(data, data.size.toUByte()) shl 3)
            return@lazy data
        }
    }

    fun isCrc5Valid(): Boolean {
        // The CRC is computed over the same four fields in the same order as the companion bytes,
        // before the checksum is packed in. The match therefore holds only when recId excludes the
        // checksum bits.
        val data = ubyteArrayOf(vendorId, vendorTool, recId, blockLen)
        val calculatedCrc5: UByte = calcCrc5(data, data.size.toUByte())
        return crc5 == calculatedCrc5
    }

    fun isNfcLogin(): Boolean {
        return vendorId == VENDOR_ID_SMART &&
                vendorTool == VENDOR_TOOL &&
                recId == RECORD_IDENTITY_TOOL_SENSE
    }

    fun isEmpty(): Boolean {
        // A zero CRC5 counts as empty, whatever the other fields hold.
        return crc5 == 0.toUByte()
    }
}
