/*
 * Robolectric tests of SmartAndroidNfcManager against the tag object tag, which is reached through
 * ShadowNfcV. Each tap points NfcV's transceive at the tag, hands the manager a tag intent and
 * drains the main looper until the callback stops adding events. Write and counter requests are
 * armed before a tap and carried out on it. The callback records each report as a string in events
 * and keeps the last tag info it read, so each test compares the whole ordered history.
 */
package com.norletor.nfc

import android.os.Looper
import android.os.ParcelUuid
import org.robolectric.RuntimeEnvironment
import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcOperationStatus
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags
import com.norletor.commonframework.nfc.api.NfcTagInfoState
import com.norletor.commonframework.nfc.api.NfcTagReaderId
import com.norletor.commonframework.nfc.api.NfcUserId
import com.norletor.nfc.nfcV.ShadowNfcV
import com.norletor.nfc.nfcV.toLong
import nfctag.StandInTag
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcV::class])
class SmartAndroidNfcManagerTest {
    /**
     * The eight-byte uid is also the tag id the manager reports, through toLong.
     */
    private val tag = StandInTag(byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0xE0.toByte()))
    private val tagId = NfcTagId(tag.uid.toLong())
    private val events = mutableListOf<String>()
    private var lastInfo: NfcTagInfo? = null
    private val manager = SmartAndroidNfcManager(RuntimeEnvironment.getApplication()).apply {
        setCallback(object : INfcRfidCallback.Stub() {
            override fun onReady() {}
            override fun onNewTag(tagId: NfcTagId, tagInfo: NfcTagInfo, readerId: NfcTagReaderId) {
                lastInfo = tagInfo
                // Each read is recorded as "read", the numeric tag id and the state of the decoded
                // info.
                events += "read ${tagId.value} ${tagInfo.state}"
            }
            override fun onWrite(tagId: NfcTagId, status: NfcOperationStatus) { events += "write ${tagId.value} $status" }
            // Erase results are not recorded, so they never appear in events.
            override fun onErase(tagId: NfcTagId, status: NfcOperationStatus) {}
            // The reported tag id may be null, and it is then recorded as "null".
            override fun onUpdateCounter(tagId: NfcTagId?, status: NfcOperationStatus) { events += "counter ${tagId?.value} $status" }
        })
    }

    private fun tap() {
        // The slot is set on every tap because a test may have left a different function in the
        // shared slot.
        ShadowNfcV.tag = tag::transceive
        manager.onNfcVTagIntent(ShadowNfcV.nfcV(tag.uid))
        val count = events.size
        // Waits up to five seconds. Once a new event arrives, the deadline shrinks to 50 ms after
        // it, so a second report from the same tap is still caught, while a tap with no report
        // waits the full five seconds.
        var until = System.currentTimeMillis() + 5000
        // The reader's IO coroutine reports on the main looper, then releases the tag there.
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.size == count) Thread.sleep(5) else until = minOf(until, System.currentTimeMillis() + 50)
        }
    }

    @Test
    fun writtenTagReadsBackAndItsCounterIsRewrittenInPlace() {
        // The 33-byte key counts from 0 to 32, so it can be compared byte for byte after the
        // read-back.
        val info = NfcTagInfo.create(NfcTagInfoFlags.create(0, 0), 1, UUID.randomUUID(), NfcUserId.create("user-1"),
            UUID.randomUUID(), ByteArray(33) { it.toByte() })
        // The first tap, with nothing armed, reads the blank tag. write(null, ...) then arms a
        // write for whichever tag comes next, which the second tap carries out.
        tap()
        manager.write(null, info, 30000)
        tap()
        val counter = UUID.randomUUID()
        // Arms a counter rewrite for this tag id, which the third tap carries out. The fourth tap
        // reads the tag back.
        manager.updateCounter(tagId, ParcelUuid(counter), 30000)
        tap()
        tap()
        val v = tagId.value
        // There are exactly four events, so the taps that write or update the counter report no
        // read of their own.
        assertEquals(listOf("read $v Blank", "write $v OK", "counter $v OK", "read $v Valid"), events)
        // The read-back shows the new counter, while the user id and key written earlier are
        // unchanged.
        assertEquals(counter, lastInfo!!.counter)
        assertEquals("user-1", lastInfo!!.userId.string)
        assertArrayEquals(info.key, lastInfo!!.key)
    }

    @Test
    fun writeTimeoutNamesTheTagAndCancelDisarmsIt() {
        val info = NfcTagInfo.create(NfcTagInfoState.Blank)
        // Cancelling before the 1000 ms runs out means that idling for two seconds reports
        // nothing.
        manager.write(tagId, info, 1000)
        manager.cancelPendingOperations()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        manager.write(tagId, info, 1000)
        // The re-armed write is left to expire, and it is reported once as Timeout with the tag id
        // it named.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("write ${tagId.value} Timeout"), events)
        manager.updateCounter(null, ParcelUuid(UUID.randomUUID()), 1000)
        // Tapping the blank tag with a counter update armed for no tag id reports AnotherCard with
        // a null id.
        tap()
        assertEquals("counter null AnotherCard", events.last())
    }

    /** While a write holds the tag, a second tag gets Busy and a third still starts nothing. */
    @Test
    fun tagsDuringARunningWriteStartNoSecondOperation() {
        val held = CountDownLatch(1)
        // transceive blocks on the latch, so the write's work holds the tag until countDown.
        ShadowNfcV.tag = { held.await(); tag.transceive(it) }
        manager.write(tagId, NfcTagInfo.create(NfcTagInfoFlags.create(0, 0), 1, UUID.randomUUID(), NfcUserId.create("u"),
            UUID.randomUUID(), ByteArray(16)), 30000)
        repeat(3) { manager.onNfcVTagIntent(ShadowNfcV.nfcV(tag.uid)) }
        val v = tagId.value
        // Both events are in the list with no looper idle, so the manager reports them during the
        // onNfcVTagIntent calls themselves.
        assertEquals(listOf("write $v Busy", "read $v Interrupted"), events)
        held.countDown()
        // Up to 500 rounds of 10 ms, about five seconds, wait for the third event, which is the
        // write's OK once the latch opens.
        repeat(500) { if (events.size < 3) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals("write $v OK", events.last())
    }
}
