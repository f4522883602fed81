/*
 * Sends ISO 15693 read and write requests to an NfcV tag in addressed mode. Each request frame
 * starts with the shared nfcVFlags byte, a command code and the tag's 8-byte UID. The frame is
 * sent through transceive, and the first response byte is tested with hasErrorFlag. Reads throw
 * NfcException carrying the second response byte, while writes log the error and return false. The
 * NfcV must already be connected, as transceive requires.
 */
package com.norletor.nfc.nfcV

import android.nfc.tech.NfcV
import timber.log.Timber

class NfcReader {

    companion object {
        private const val readOneBlockCommand = 0x20.toByte()
        private const val writeBlockCommand = 0x21.toByte()
        private const val readMultiBlockCommand = 0x23.toByte()

        /**
         * Starts as 0x22: the address flag 0x20 plus the high data rate flag 0x02. As a public
         * var, any change applies to every later request from the overloads that take no flags
         * argument.
         */
        var nfcVFlags = setHighDataRate(setAddressFlag(0))

        fun readOneBlock(nfcV: NfcV, blockIndex: Byte): ByteArray {
            // Addresses the request to the tag's own UID, taken from the NfcV object.
            return NfcReader.readOneBlock(nfcV, nfcVFlags, nfcV.tag.id, blockIndex)
        }

        fun readOneBlock(
            nfcV: NfcV,
            flags: Byte,
            id: ByteArray,
            blockNumber: Byte
        ): ByteArray {
            // Request frame: flags, command, 8-byte UID, block number
            val tmpBytes = ByteArray(11)
            tmpBytes[0] = flags
            tmpBytes[1] = NfcReader.readOneBlockCommand
            // Copies exactly bytes 0 to 7 of id, so a shorter id throws instead of sending a
            // partial UID.
            id.copyInto(tmpBytes, 2, 0, 8)
            tmpBytes[10] = blockNumber

            val readBytes = nfcV.transceive(tmpBytes)

            // On success the whole response is returned, so index 0 is the response flags byte and
            // block data starts at index 1.
            return if (hasErrorFlag(readBytes[0])) {
                val errorCode = readBytes[1]
                Timber.d("Read one block error, block number $blockNumber, Error code is: $errorCode")
                throw NfcException(errorCode)
            } else {
                readBytes
            }
        }

        fun readMultiBlock(
            nfcV: NfcV,
            blockIndex: Byte,
            numberOfBlocks: UByte
        ): ByteArray {
            return NfcReader.readMultiBlock(
                nfcV,
                nfcVFlags,
                nfcV.tag.id,
                blockIndex,
                numberOfBlocks
            )
        }

        private fun readMultiBlock(
            nfcV: NfcV,
            flags: Byte,
            id: ByteArray,
            blockNumber: Byte,
            numberOfBlocks: UByte
        ): ByteArray {
            // Request frame: flags, command, 8-byte UID, first block number, block count
            val tmpBytes = ByteArray(12)
            tmpBytes[0] = flags
            tmpBytes[1] = NfcReader.readMultiBlockCommand
            id.copyInto(tmpBytes, 2, 0, 8)
            tmpBytes[10] = blockNumber
            // ISO 15693 sends the block count less one; the bit pattern is kept, so 201u is sent as 0xC8.
            tmpBytes[11] = (numberOfBlocks - 1u).toByte()

            val readBytes = nfcV.transceive(tmpBytes)

            return if (hasErrorFlag(readBytes[0])) {
                val errorCode = readBytes[1]
                Timber.d("Read multi block error, block number $blockNumber, Error code is: $errorCode")
                throw NfcException(errorCode)
            } else {
                readBytes
            }
        }

        /**
         * Only data[0] to data[3] are sent, so fewer than four bytes throws and any extra bytes
         * are ignored. Unlike the reads, a tag error is logged and returned as false rather than
         * thrown.
         */
        fun writeOneBlock(nfcV: NfcV, blockNumber: Byte, data: ByteArray): Boolean {
            // Request frame: flags, command, 8-byte UID, block number, 4 data bytes
            val tmpBytes = ByteArray(15)
            tmpBytes[0] = nfcVFlags
            tmpBytes[1] = NfcReader.writeBlockCommand
            nfcV.tag.id.copyInto(tmpBytes, 2, 0, 8)
            tmpBytes[10] = blockNumber
            tmpBytes[11] = data[0]
            tmpBytes[12] = data[1]
            tmpBytes[13] = data[2]
            tmpBytes[14] = data[3]

            val readBytes = nfcV.transceive(tmpBytes)

            return if (hasErrorFlag(readBytes[0])) {
                val errorCode = readBytes[1]
                Timber.e("Write block error, block: $blockNumber, Error code is: $errorCode")
                false
            } else {
                Timber.d("write block $blockNumber success.")
                true
            }
        }

        fun writeMultiBlock(
            nfcV: NfcV,
            blockNumberOffset: Byte,
            data: ByteArray
        ): Boolean {
            // A partial tail is padded with zeros to a whole block, so 10 bytes write 3 blocks.
            // Empty data returns true.
            val nBlocks: Int = (data.size + BLOCK_SIZE - 1) / BLOCK_SIZE
            val padded = data.copyOf(nBlocks * BLOCK_SIZE)
            for (b in 0 until nBlocks) {
                val offset = b * BLOCK_SIZE
                val blockData: ByteArray = padded.copyOfRange(offset, offset + BLOCK_SIZE)
                // Each block number is the offset plus the index, truncated to a byte; for
                // example, offset 10 with 10 bytes writes blocks 10, 11 and 12. The loop stops at
                // the first failed block, and earlier blocks stay written.
                if (!writeOneBlock(
                        nfcV,
                        (b + blockNumberOffset).toByte(),
                        blockData
                    )
                ) return false
            }
            return true
        }

        /**
         * Matches the four data bytes that writeOneBlock puts in each frame.
         */
        const val BLOCK_SIZE: Int = 4
    }
}
