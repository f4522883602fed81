/*
 * Runs the ISO 15693 (NfcV) tags passed to onNfcVTagIntent through one of three jobs: reading
 * stored tag info, writing a whole tag, or writing a counter UUID. write and updateCounter arm a
 * target (writeTag or updateCounter, plus the expected tagId) and post a timeout on the main
 * looper. The next tag is routed to the armed job, or read when nothing is armed. Each job sets
 * tagOperationStarted, does its tag I/O in an IO coroutine, first reads block 0 as a ToolRecord to
 * decide whether to go on, and reports through INfcRfidCallback on the main thread, where write
 * and counter reports also disarm the target.
 */
package com.norletor.nfc

import android.content.Context
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.norletor.commonframework.nfc.NfcTagInfoSerializer
import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcOperationStatus
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.commonframework.nfc.api.NfcTagInfoState
import com.norletor.commonframework.nfc.api.NfcTagReaderId
import com.norletor.nfc.nfcV.NfcReader
import com.norletor.nfc.nfcV.ToolRecord
import com.norletor.nfc.nfcV.getCheckSum
import com.norletor.nfc.nfcV.getRecId
import com.norletor.nfc.nfcV.toBytes
import com.norletor.nfc.nfcV.toLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Coroutines reach the fields, the callback and the busy flag only through
 * withContext(Dispatchers.Main), so these are changed on the same thread as the handler's timeout
 * runnables.
 */
class SmartAndroidNfcManager(val context: Context) : INfcRfidManager {
    // region Variables

    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Runs the timeout runnables that write and updateCounter post.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * While null, every notification is dropped by the safe call.
     */
    private var callback: INfcRfidCallback? = null

    /**
     * Holds only the latest timeout. Each new write or updateCounter removes the previous one
     * before posting its own, so at most one timeout is pending.
     */
    private var postDelayedCallback: Runnable? = null

    /**
     * Expected tag for the armed job. For a write, null accepts any tag; for a counter update,
     * null makes the update fail with AnotherCard.
     */
    var tagId: NfcTagId? = null

    /**
     * Checked before updateCounter in the routing. updateCounter does not clear it, so an armed
     * write still wins over a later counter request.
     */
    private var writeTag: NfcTagInfo? = null

    private var updateCounter: ParcelUuid? = null

    /**
     * Set on the calling thread before a coroutine is launched and cleared in that coroutine's
     * finally block, so a tag arriving mid-operation is answered with Busy or Interrupted instead
     * of being started.
     */
    private var tagOperationStarted = false

//endregion

    fun onNfcVTagIntent(nfcV: NfcV) {
        // Priority order: armed write, then armed counter update, then a plain read.
        if (writeTag != null) {
            Timber.d("write tag is not null, continue write tag operation.")
            if (tagOperationStarted) {
                // notifyCardWriteStatus runs writeEndCleanup, so a Busy answer also drops the
                // armed write rather than keeping it for a retry.
                notifyCardWriteStatus(NfcOperationStatus.Busy, nfcV.tag.id)
            } else {
                // tagId is the armed field here, not the id of the tag just presented;
                // writeWholeTag compares the two.
                writeWholeTag(nfcV, tagId, tagInfo = writeTag!!)
            }
        } else if (updateCounter != null) {
            Timber.d("update counter is not null, continue update counter operation.")
            if (tagId == null) {
                Timber.e("Updating counter cannot have null tag id.")
                // Reports with a null id, and writeEndCleanup inside the notify disarms the
                // counter job.
                notifyUpdateCounterStatus(tagId, NfcOperationStatus.AnotherCard)
            } else {
                Timber.d("tagId is not null, continue updating counter.")
                if (tagOperationStarted) {
                    Timber.d("tagOperationStarted, continue write tag operation.")
                    notifyUpdateCounterStatus(tagId, NfcOperationStatus.Busy)
                } else {
                    Timber.d("Calling tryUpdateCounter()")
                    tryUpdateCounter(nfcV, tagId!!, updateCounter!!)
                }
            }
        } else {
            Timber.d("Attempt to Reading Nfc card.")
            if (tagOperationStarted) {
                Timber.d("Tag operation started, notify operation interrupted.")
                // The new tag gets an Interrupted read result; the running operation continues
                // untouched.
                notifyCardReadError(nfcV.tag.id, NfcTagInfoState.Interrupted)
            } else {
                Timber.d("Reading nfc tag.")
                readNfcVTag(nfcV)
            }
        }
    }

    /**
     * Cleanup runs before the callback, so a callback that arms a new job keeps it instead of
     * having it wiped afterwards.
     */
    private fun notifyUpdateCounterStatus(tagId: NfcTagId?, status: NfcOperationStatus) {
        writeEndCleanup()
        try {
            callback?.onUpdateCounter(tagId, status)
        } catch (e: Exception) {
            Timber.e(e, "Exception update counter callback.")
        }
    }

    /**
     * Lets IO coroutines report on the main thread, where the armed fields and the handler are
     * used.
     */
    private suspend fun notifyUpdateCounterStatusSuspend(tagId: NfcTagId?, status: NfcOperationStatus) =
        withContext(Dispatchers.Main) {
            notifyUpdateCounterStatus(tagId, status)
        }

    private fun tryUpdateCounter(nfcV: NfcV, tagId: NfcTagId, counter: ParcelUuid) {
        // Tag UIDs are compared as Long values, the same conversion NfcTagId is built from.
        if (nfcV.tag.id.toLong() != tagId.value) {
            NfcTagId(nfcV.tag.id.toLong()).let {
                Timber.e(
                    "Different tag id when updating counter. " +
                            "Expected: $tagId, actual: $it"
                )
            }
            notifyUpdateCounterStatus(tagId, NfcOperationStatus.AnotherCard)
            return
        }

        // Set before launch so a tag arriving before the coroutine starts already sees the busy
        // state.
        tagOperationStarted = true
        ioScope.launch(Dispatchers.IO) {
            // use closes the tag connection when the block ends, including after a report or an
            // exception.
            nfcV.use {
                try {
                    if (!it.isConnected) {
                        it.connect()
                    }

                    val toolRecord = getToolRecord(it)

                    when {
                        // Unlike the write path, a bad checksum blocks the update: the counter is
                        // only written into an existing NFC login layout.
                        !toolRecord.isCrc5Valid() -> {
                            Timber.i("Tool record has invalid checksum, cannot update.")
                            notifyUpdateCounterStatusSuspend(tagId, NfcOperationStatus.ValidationError)
                        }
                        toolRecord.isNfcLogin() -> {
                            Timber.i("Tool record is nfc login, continue update counter.")
                            writeCounterToCard(it, tagId, counter)
                        }
                        else -> {
                            Timber.i("Other nfc tools detected, abandon counter update.")
                            notifyUpdateCounterStatusSuspend(tagId, NfcOperationStatus.UnsupportedCard)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Exception updating counter.")
                    // Any failure, including a lost tag or an exception thrown from
                    // writeCounterToCard, is reported as Interrupted.
                    notifyUpdateCounterStatusSuspend(tagId, NfcOperationStatus.Interrupted)
                } finally {
                    // Cleared on the main thread so the flag changes on the same thread as the
                    // writes in the other methods.
                    withContext(Dispatchers.Main) {
                        tagOperationStarted = false
                    }
                }
            }
        }
    }

    private suspend fun writeCounterToCard(nfcV: NfcV, tagId: NfcTagId, counter: ParcelUuid) {
        // The serialized UUID is written starting at block COUNTER_BLOCK_OFFSET, leaving block 0
        // and the tool record unchanged.
        val uuidData = NfcTagInfoSerializer.UUIDToBytes(counter.uuid)
        // A false return becomes UnsupportedCard; thrown exceptions escape to tryUpdateCounter and
        // become Interrupted.
        if (!NfcReader.writeMultiBlock(nfcV, blockNumberOffset = COUNTER_BLOCK_OFFSET, data = uuidData)) {
            notifyUpdateCounterStatusSuspend(tagId, NfcOperationStatus.UnsupportedCard)
            return
        }
        notifyUpdateCounterStatusSuspend(tagId, NfcOperationStatus.OK)
    }

    private fun writeWholeTag(
        nfcV: NfcV,
        tagId: NfcTagId?,
        tagInfo: NfcTagInfo,
    ) {
        // Catches exceptions from the synchronous checks only. writeNfcVTag just launches a
        // coroutine, and its I/O errors are handled there.
        try {
            // check for tag id match
            if (tagId == null) {
                // With no expected id, any presented tag is written.
                writeNfcVTag(nfcV, tagInfo)
            } else {
                if (tagId == NfcTagId(nfcV.tag.id.toLong())) {
                    writeNfcVTag(nfcV, tagInfo)
                } else {
                    NfcTagId(nfcV.tag.id.toLong()).let {
                        Timber.e(
                            "Different tag id when writing. " +
                                    "Expected: $tagId, actual: $it"
                        )
                    }
                    // A mismatch here is reported as ValidationError, whereas the counter path
                    // reports AnotherCard for the same case.
                    notifyCardWriteStatus(NfcOperationStatus.ValidationError, nfcV.tag.id)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception writing tag with id: ${nfcV.tag.id}")
            if (e is TagLostException) {
                notifyCardWriteStatus(NfcOperationStatus.Interrupted, nfcV.tag.id)
            } else {
                notifyCardWriteStatus(NfcOperationStatus.HardwareError, nfcV.tag.id)
            }
        }
    }

    /**
     * Byte 3 of block 0 packs both the checksum and the record id, which getCheckSum and getRecId
     * split apart. Bytes 1, 2 and 4 are taken as they are, and byte 0 is not used.
     */
    private fun getToolRecord(nfcV: NfcV): ToolRecord {
        val rec0BlockData = NfcReader.readOneBlock(nfcV, 0)

        val checkSum = getCheckSum(rec0BlockData[3])
        val recId = getRecId(rec0BlockData[3])

        return ToolRecord(
            rec0BlockData[1].toUByte(),
            rec0BlockData[2].toUByte(),
            recId.toUByte(),
            rec0BlockData[4].toUByte(),
            checkSum.toUByte()
        )
    }

    /**
     * Same launch, busy and close pattern as tryUpdateCounter, but a tag whose tool record fails
     * its checksum (blank or corrupted) is treated as writable.
     */
    private fun writeNfcVTag(nfcV: NfcV, nfcInfo: NfcTagInfo) {
        tagOperationStarted = true
        ioScope.launch(Dispatchers.IO) {
            nfcV.use {
                try {
                    if (!it.isConnected) {
                        it.connect()
                    }

                    val toolRecord = getToolRecord(it)

                    when {
                        !toolRecord.isCrc5Valid() -> {
                            Timber.i("Tool record has invalid checksum, write to continue.")
                            writeNfcLoginCard(it, nfcInfo)
                        }
                        toolRecord.isNfcLogin() -> {
                            Timber.i("Tool record is nfc login, write to continue.")
                            writeNfcLoginCard(it, nfcInfo)
                        }
                        else -> {
                            Timber.i("Other nfc tools detected, abandon write.")
                            notifyCardWriteStatusSuspend(NfcOperationStatus.UnsupportedCard, nfcV.tag.id)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Exception writing tag.")
                    notifyCardWriteStatusSuspend(NfcOperationStatus.Interrupted, nfcV.tag.id)
                } finally {
                    withContext(Dispatchers.Main) {
                        tagOperationStarted = false
                    }
                }
            }
        }
    }

    private suspend fun writeNfcLoginCard(nfcV: NfcV, nfcInfo: NfcTagInfo) {
        // A serializer exception and a null or too-short result both end as InvalidData, before
        // anything is written.
        val serialized = try {
            NfcTagInfoSerializer.toByteArray(nfcInfo)
        } catch (e: Exception) {
            Timber.e(e, "Exception serializing tag info.")
            notifyCardWriteStatusSuspend(NfcOperationStatus.InvalidData, nfcV.tag.id)
            return
        }

        // The payload must fill at least one whole NfcReader.BLOCK_SIZE block.
        if (serialized == null || serialized.size < NfcReader.BLOCK_SIZE) {
            notifyCardWriteStatusSuspend(NfcOperationStatus.InvalidData, nfcV.tag.id)
            return
        }

        // Because of the short-circuit ||, block 0 gets the NFC login tool record only after the
        // payload write from block 1 has returned true.
        try {
            // Start from the second block, the first one holds the tool record
            if (!NfcReader.writeMultiBlock(nfcV, blockNumberOffset = 1, data = serialized) ||
                // Then write to the first block with nfc login tool related crc5 hash
                !NfcReader.writeOneBlock(
                    nfcV,
                    blockNumber = 0,
                    data = ToolRecord.NFC_LOGIN_TOOL_RECORD_BYTES.toByteArray()
                )
            ) {
                // A false return from either write is reported as HardwareError; a thrown
                // TagLostException is reported as Interrupted below.
                notifyCardWriteStatusSuspend(NfcOperationStatus.HardwareError, nfcV.tag.id)
                return
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception writing card.")
            if (e is TagLostException) {
                notifyCardWriteStatusSuspend(NfcOperationStatus.Interrupted, nfcV.tag.id)
            } else {
                notifyCardWriteStatusSuspend(NfcOperationStatus.HardwareError, nfcV.tag.id)
            }
            return
        }
        // Reached only when both writes returned true.
        notifyCardWriteStatusSuspend(NfcOperationStatus.OK, nfcV.tag.id)
    }

    /**
     * Reads the data length stored in the flags block and returns it as a number of 4 byte blocks.
     */
    private fun readDataSize(nfcV: NfcV): UByte {
        // Bytes 1 and 2 of the flags block form a little-endian 16-bit byte length, rounded up to
        // whole blocks. For example, bytes 0x0A, 0x00 give 10 bytes, and with 4-byte blocks that
        // is 10 / 4 = 2, plus 1 for the remainder, making 3 blocks. toUByte keeps only the low 8
        // bits, so counts above 255 wrap.
        val dataSizeBlockData = NfcReader.readOneBlock(nfcV, FLAGS_BLOCK.toByte())
        val dataSize: Int = ((dataSizeBlockData[1].toUByte().toUInt() +
                (dataSizeBlockData[2].toUByte().toUInt() shl 8)) and 0xFFFFu).toInt()
        return (dataSize / NfcReader.BLOCK_SIZE + if (dataSize % NfcReader.BLOCK_SIZE == 0) 0 else 1).toUByte()
    }

    private suspend fun readNfcLoginCard(nfcV: NfcV) {
        // FLAGS_BLOCK lies in the region written from block 1, so the length comes from the stored
        // payload. Exceptions from these two reads are not caught here and end in readNfcVTag's
        // catch as Interrupted.
        val dataSize: UByte = readDataSize(nfcV)

        // Reads the payload from block 1, where writeNfcLoginCard placed it.
        val userData = NfcReader.readMultiBlock(nfcV, 1, dataSize)

        // skip the first byte of the read data
        val blockData = userData.toList().subList(1, userData.size)

        // Only parsing failures land here and are reported as Invalid rather than Interrupted.
        try {
            val tagInfo = NfcTagInfoSerializer.fromByteArray(blockData.toByteArray())
            // The parsed info reaches the callback on the main thread.
            withContext(Dispatchers.Main) {
                notifyValidCardRead(nfcV.tag.id, tagInfo)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception reading tag with id: ${nfcV.tag.id}")
            notifyCardReadErrorSuspend(nfcV.tag.id, NfcTagInfoState.Invalid)
        }
    }

    /**
     * Same launch, busy and close pattern as the write paths. Only a tag whose tool record passes
     * its checksum and is NFC login gets parsed.
     */
    private fun readNfcVTag(nfcV: NfcV) {
        tagOperationStarted = true
        ioScope.launch(Dispatchers.IO) {
            nfcV.use {
                try {
                    if (!it.isConnected) {
                        it.connect()
                    }

                    val toolRecord = getToolRecord(it)

                    when {
                        !toolRecord.isCrc5Valid() -> {
                            Timber.i("Tool record has invalid checksum.")
                            // A failed checksum on an empty record means a blank tag; any other
                            // failure means invalid content.
                            val state = if (toolRecord.isEmpty()) {
                                NfcTagInfoState.Blank
                            } else {
                                NfcTagInfoState.Invalid
                            }
                            notifyCardReadErrorSuspend(it.tag.id, state)
                        }
                        toolRecord.isNfcLogin() -> {
                            readNfcLoginCard(it)
                        }
                        else -> {
                            Timber.i("Other nfc tools detected.")
                            notifyCardReadErrorSuspend(it.tag.id, NfcTagInfoState.Invalid)
                        }
                    }
                } catch (e: Exception) {
                    // Any I/O failure during the read is reported as Interrupted, without logging.
                    notifyCardReadErrorSuspend(it.tag.id, NfcTagInfoState.Interrupted)
                } finally {
                    withContext(Dispatchers.Main) {
                        tagOperationStarted = false
                    }
                }
            }
        }
    }

    /**
     * Builds an NfcTagInfo holding only the state, so a failed read is delivered through the same
     * onNewTag call as a good one, always tagged with NfcTagReaderId.PenTray.
     */
    private fun notifyCardReadError(id: ByteArray, state: NfcTagInfoState) {
        val tagInfo = NfcTagInfo.create(state)
        val tagId = NfcTagId(id.toLong())
        try {
            callback?.onNewTag(tagId, tagInfo, NfcTagReaderId.PenTray)
        } catch (e: Exception) {
            Timber.e(e, "Exception card read error onNewTag callback.")
        }
    }

    private suspend fun notifyCardReadErrorSuspend(id: ByteArray, state: NfcTagInfoState) =
        withContext(Dispatchers.Main) {
            notifyCardReadError(id, state)
        }

    /**
     * Does not run writeEndCleanup, since reads only start when no write or counter job is armed.
     */
    private fun notifyValidCardRead(id: ByteArray, tagInfo: NfcTagInfo) {
        val tagId = NfcTagId(id.toLong())
        try {
            callback?.onNewTag(tagId, tagInfo, NfcTagReaderId.PenTray)
        } catch (e: Exception) {
            Timber.e(e, "Exception valid card read onNewTag callback.")
        }
    }

    /**
     * Always returns true; passing null turns notifications off.
     */
    override fun setCallback(callback: INfcRfidCallback?): Boolean {
        this.callback = callback
        return true
    }

    /**
     * Write a tag with the specified NfcTagInfo to allow for logging in at the nfc reader.
     */
    override fun write(
        tagId: NfcTagId?,
        tagInfo: NfcTagInfo,
        timeout: Int,
    ) {
        // Cancels any earlier timeout so only this write's deadline stays pending.
        postDelayedCallback?.let { handler.removeCallbacks(it) }
        // The runnable is kept in postDelayedCallback so a finished write can remove it before it
        // fires.
        val timeoutOperation = Runnable {
            // timeout was reached for this tag's operation
            tagId?.apply {
                // Timeout is reported only when an expected id was given; with a null id the
                // timeout just disarms silently.
                notifyCardWriteStatus(
                    NfcOperationStatus.Timeout,
                    toBytes().copyOf()
                )
            }
            writeEndCleanup()
        }
        postDelayedCallback = timeoutOperation
        // Handler.postDelayed takes milliseconds, so timeout is read as milliseconds.
        handler.postDelayed(timeoutOperation, timeout.toLong())
        this.writeTag = tagInfo
        this.tagId = tagId
        // Clears any armed counter update so the next tag is routed to the write.
        this.updateCounter = null
    }

    /**
     * Ends any write or update: it clears the targets and cancels the pending timeout. The busy
     * flag stays with the coroutine that holds the tag.
     */
    private fun writeEndCleanup() {
        this.tagId = null
        this.writeTag = null
        this.updateCounter = null
        postDelayedCallback?.let { handler.removeCallbacks(it) }
    }

    /**
     * Update the counter stored on the tag with the given id.
     */
    override fun updateCounter(tagId: NfcTagId?, counter: ParcelUuid?, timeout: Int) {
        // writeTag is left as it is here, so a pending write keeps priority. A null counter leaves
        // nothing armed for routing, but the timeout is still posted.
        this.tagId = tagId
        this.updateCounter = counter
        postDelayedCallback?.let { handler.removeCallbacks(it) }

        // Reports Timeout only for a non-null id, then disarms.
        val timeoutOperation = Runnable {
            // timeout was reached for this tag's operation
            tagId?.let { notifyUpdateCounterStatus(it, NfcOperationStatus.Timeout) }
            writeEndCleanup()
        }
        postDelayedCallback = timeoutOperation
        handler.postDelayed(timeoutOperation, timeout.toLong())
    }

    /**
     * Cancels all pending write and counter update operations.
     */
    override fun cancelPendingOperations() {
        // Disarms without notifying the callback. A coroutine that is already running is not
        // stopped, and the busy flag stays with it.
        this.tagId = null
        this.writeTag = null
        this.updateCounter = null
        postDelayedCallback?.let { handler.removeCallbacks(it) }
    }

    private fun notifyCardWriteStatus(status: NfcOperationStatus, id: ByteArray) {
        writeEndCleanup()
        postDelayedCallback?.let { handler.removeCallbacks(it) }
        // The UID bytes go through the same Long conversion used for all NfcTagId values in this
        // class.
        val tagId = NfcTagId(id.toLong())
        try {
            callback?.onWrite(tagId, status)
        } catch (e: Exception) {
            Timber.e(e, "Exception onWrite callback.")
        }
    }

    private suspend fun notifyCardWriteStatusSuspend(status: NfcOperationStatus, id: ByteArray) =
        withContext(Dispatchers.Main) {
            notifyCardWriteStatus(status, id)
        }

    companion object {
        /**
         * First block of the counter data written by writeCounterToCard.
         */
        private const val COUNTER_BLOCK_OFFSET: Byte = 4
        /**
         * Block whose bytes 1 and 2 hold the stored payload length read by readDataSize.
         */
        private const val FLAGS_BLOCK = 2
    }
}
