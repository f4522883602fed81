package com.norletor.smartsignin.core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.norletor.commonframework.SMARTUsbStorage
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.kappiq.analytics.MixPanelWrapper
import com.norletor.smartsignin.R
import com.norletor.smartsignin.analytics.Analytics
import com.norletor.smartsignin.analytics.MixPanelTracker
import com.norletor.smartsignin.managers.UsbRemountManager
import com.norletor.smartsignin.managers.UserManager
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/** J12: account page, pending auto-login, USB remount notification, analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAuthenticatorAccountManager::class])
class AccountExtrasTest {
    @Before
    fun setUp() {
        CoreRun.boot()
        CoreRun.signedIn(IdentityServer.addAccount("hal@example.com", "Hal", "Extra"))
        CoreRun.startUserService()
    }

    @After
    fun tearDown() = CoreRun.stop()

    @Test
    fun accountPageAndPendingAutoLogin() {
        Settings.Global.putString(CoreRun.app.contentResolver, "smart_region", "ca")
        val userManager = CoreRun.userManager()
        userManager.openAccountProfile()
        val page = shadowOf(CoreRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(CoreRun.app.getString(R.string.my_account_url, IdentityServer.start() + "/", "ca"), page.data.toString())
        userManager.cancelPendingAutoLogin()
    }

    @Test
    fun usbVolumeOfAnotherUserIsRemountedFromTheNotification() {
        val user = SMARTUserHandle.getUserHandle()
        Settings.Global.putString(CoreRun.app.contentResolver, "smart_usb_volumes", "usb1:0")
        UsbRemountManager.create(CoreRun.app)
        val notifications = shadowOf(CoreRun.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val ask = notifications.getNotification(0)
        assertEquals(CoreRun.app.getString(R.string.remount), ask.actions[1].title.toString())

        ask.actions[1].actionIntent.send()
        CoreRun.await { SMARTUsbStorage(CoreRun.app).getNotAccessibleVolumes(user).isEmpty() && notifications.size() == 0 }
        assertEquals("usb1:$user", Settings.Global.getString(CoreRun.app.contentResolver, "smart_usb_volumes"))
    }

    /** With usage sharing on, the sign-out event reaches MixPanel; with it off (NullTracker, see CoreRun) nothing does. */
    @Test
    fun signOutEventReachesMixPanelOnlyWhenSharing() {
        val before = MixPanelWrapper.events().size
        CoreRun.userManager().signOut()
        CoreRun.await { SMARTUserHandle.getUserHandle() == 0 }
        assertEquals(before, MixPanelWrapper.events().size)

        CoreRun.signedIn(IdentityServer.addAccount("ida@example.com", "Ida", "Share"))
        CoreRun.startUserService()
        UserManager(CoreRun.app, Analytics(MixPanelTracker(CoreRun.app), UUID.randomUUID())).signOut()
        CoreRun.await { SMARTUserHandle.getUserHandle() == 0 }
        val event = MixPanelWrapper.events().last()
        assertEquals("Sign Out", event.name)
        assertTrue(event.properties.has("TrackingToken"))
    }
}
