// Stand-in for an ISO 15693 (NfcV) tag: keeps its blocks and answers read single block, read multiple blocks and write single block frames.
package nfctag

import android.nfc.TagLostException

/**
 * [uid] is the tag id as Android gives it (least significant byte first, 8 bytes). A frame
 * addressed to another UID, or sent while the tag is out of the field, gets no answer, which
 * the reader sees as a lost tag.
 */
class StandInTag(val uid: ByteArray, val blockCount: Int = 80, val blockSize: Int = 4) {
    private val memory = ByteArray(blockCount * blockSize)

    /** False while the tag is away from the reader. */
    var inField = true

    fun block(index: Int): ByteArray = memory.copyOfRange(index * blockSize, (index + 1) * blockSize)

    @Synchronized
    fun transceive(frame: ByteArray): ByteArray {
        if (!inField || frame.size < 2) throw TagLostException("Tag was lost.")
        val flags = frame[0].toInt()
        // Frames with the inventory flag get a not-supported error here, whereas real ISO 15693
        // tags answer inventory requests.
        if (flags and FLAG_INVENTORY != 0) return error(ERROR_NOT_SUPPORTED)
        var at = 2
        if (flags and FLAG_ADDRESS != 0) {
            if (frame.size < 10 || !frame.copyOfRange(2, 10).contentEquals(uid)) throw TagLostException("Tag was lost.")
            at = 10
        }
        val withSecurity = flags and FLAG_OPTION != 0
        return when (frame[1].toInt() and 0xFF) {
            READ_SINGLE -> {
                val first = frame.getOrNull(at)?.toInt()?.and(0xFF) ?: return error(ERROR_FORMAT)
                read(first, 1, withSecurity)
            }
            READ_MULTIPLE -> {
                if (frame.size < at + 2) return error(ERROR_FORMAT)
                // The count field is the number of blocks minus one.
                read(frame[at].toInt() and 0xFF, (frame[at + 1].toInt() and 0xFF) + 1, withSecurity)
            }
            WRITE_SINGLE -> {
                if (frame.size < at + 1 + blockSize) return error(ERROR_FORMAT)
                val index = frame[at].toInt() and 0xFF
                if (index >= blockCount) return error(ERROR_BLOCK_NOT_AVAILABLE)
                frame.copyInto(memory, index * blockSize, at + 1, at + 1 + blockSize)
                byteArrayOf(0)
            }
            else -> error(ERROR_NOT_SUPPORTED)
        }
    }

    /** Answer: flags byte 0, then each block (after its security status byte when the option flag is set). */
    private fun read(first: Int, count: Int, withSecurity: Boolean): ByteArray {
        if (first + count > blockCount) return error(ERROR_BLOCK_NOT_AVAILABLE)
        val out = mutableListOf<Byte>(0)
        for (i in first until first + count) {
            // The security status byte is always 0 here, while a real ISO 15693 tag reports each
            // block's lock state in it; this stub has no lock command.
            if (withSecurity) out.add(0)
            out.addAll(block(i).toList())
        }
        return out.toByteArray()
    }

    private fun error(code: Int) = byteArrayOf(1, code.toByte())

    private companion object {
        const val FLAG_INVENTORY = 0x04
        const val FLAG_ADDRESS = 0x20
        const val FLAG_OPTION = 0x40
        const val READ_SINGLE = 0x20
        const val WRITE_SINGLE = 0x21
        const val READ_MULTIPLE = 0x23
        const val ERROR_NOT_SUPPORTED = 0x01
        const val ERROR_FORMAT = 0x02
        const val ERROR_BLOCK_NOT_AVAILABLE = 0x10
    }
}
