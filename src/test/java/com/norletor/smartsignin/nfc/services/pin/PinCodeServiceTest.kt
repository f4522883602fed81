/*
 * Checks PinCodeService over Robolectric's application context, with the fake AndroidKeyStore
 * provider installed before each test. The PIN and tag ID must stay out of plain text in the
 * pin_code preferences. Both must come back through a new service instance after the lock screen
 * state is cleared. Erasing the PIN must keep the tag ID.
 */
package com.norletor.smartsignin.nfc.services.pin

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.norletor.smartsignin.lockscreen.LockScreenPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinCodeServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
    }

    @Test
    fun pinAndTagIdAreStoredEncryptedReadBackAndErased() {
        val service = PinCodeService(context)
        assertFalse(service.hasPin())
        assertNull(service.getSavedPin())

        service.savePin("4321")
        service.saveTagID("1234567890")
        val stored = context.getSharedPreferences("pin_code", Context.MODE_PRIVATE).all.values
        assertFalse(stored.contains("4321") || stored.contains("1234567890"))

        // Unlocking clears the lock screen state; the PIN must survive it.
        LockScreenPreference.getInstance(context).clearState()
        // A fresh instance must still find both values, so they cannot live only in the first
        // instance.
        val reread = PinCodeService(context)
        assertTrue(reread.hasPin())
        assertEquals("4321", reread.getSavedPin())
        assertTrue(reread.hasSavedTagID())
        assertEquals("1234567890", reread.savedTagID)

        reread.erasePin()
        assertFalse(reread.hasPin())
        assertNull(reread.getSavedPin())
        // erasePin removes only the PIN; the tag ID is unaffected.
        assertEquals("1234567890", reread.savedTagID)
    }
}
