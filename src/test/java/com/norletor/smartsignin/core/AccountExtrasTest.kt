/*
 * Checks smaller UserManager and app behaviours. These are the region-based account page, clearing
 * a pending auto-login when the inactivity broadcast arrives with the owner in front, remounting a
 * USB volume from a notification action, and the sign-out analytics event. Each test writes
 * Settings.Global or SMARTPersonalizationService state before boot, because boot reads it.
 * tearDown calls CoreRun.stop after every test.
 */
package com.norletor.smartsignin.core

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUsbStorage
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.kappiq.analytics.MixPanelWrapper
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** Account page, pending auto-login, USB remount notification, analytics. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class AccountExtrasTest {
    /**
     * A getter, so it always reads the user manager of the app that is booted now.
     */
    private val userManager get() = (AppHost.app as SmartSignInApp).userManager

    @After
    fun tearDown() = CoreRun.stop()

    @Test
    fun accountPageOpensForTheRegion() {
        // The region is written before boot and must appear as the last argument of
        // my_account_url.
        Settings.Global.putString(null, "smart_region", "ca")
        AppHost.boot(signedIn = true)
        userManager.openAccountProfile()
        val page = shadowOf(CoreRun.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The expected link is the identity server's base with a slash added, followed by the
        // region, formatted into the resource.
        assertEquals(CoreRun.app.getString(R.string.my_account_url, IdentityServer.start() + "/", "ca"), page.data.toString())
    }

    /** The inactivity alarm goes off with the owner in front: the app cancels the board's pending auto-login. */
    @Test
    fun inactivityAlarmWithTheOwnerInFrontCancelsThePendingAutoLogin() {
        AppHost.boot()
        // Booted without signedIn, so the owner is in front, and the flag is set by hand; the
        // broadcast must clear it.
        SMARTPersonalizationService.autoLoginPending = true
        CoreRun.app.sendBroadcast(Intent("com.norletor.smartsignin.ACTION_AUTO_SIGN_OUT_TRIGGER"))
        AppHost.idle(1)
        assertFalse(SMARTPersonalizationService.autoLoginPending)
    }

    @Test
    fun usbVolumeOfAnotherUserIsRemountedFromTheNotification() {
        // The volume is recorded against handle 0; after the remount, the same entry must name the
        // signed-in user's handle.
        Settings.Global.putString(null, "smart_usb_volumes", "usb1:0")
        AppHost.boot(signedIn = true)
        val user = SMARTUserHandle.getUserHandle()
        val notifications = shadowOf(CoreRun.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification with id 0; its action at index 1 is the remount action, which the check
        // confirms by its title.
        val ask = notifications.getNotification(0)
        assertEquals(CoreRun.app.getString(R.string.remount), ask.actions[1].title.toString())

        ask.actions[1].actionIntent.send()
        // Waits until the user can reach every volume and the notification has been removed.
        CoreRun.await { SMARTUsbStorage(CoreRun.app).getNotAccessibleVolumes(user).isEmpty() && notifications.size() == 0 }
        assertEquals("usb1:$user", Settings.Global.getString(CoreRun.app.contentResolver, "smart_usb_volumes"))
    }

    /** With usage sharing on the app tracks with MixPanel: the sign-out event reaches it (off: see SignOutTest). */
    @Test
    fun signOutEventReachesMixPanelWhenSharing() {
        Settings.Global.putInt(null, "smart_share_usage_data", 1)
        AppHost.boot(signedIn = true)
        userManager.signOut()
        // Handle 0 is the owner, so this waits until the sign-out has finished.
        CoreRun.await { SMARTUserHandle.getUserHandle() == 0 }
        val event = MixPanelWrapper.events().last()
        assertEquals("Sign Out", event.name)
        // The sign-out event must carry a TrackingToken property.
        assertTrue(event.properties.has("TrackingToken"))
    }
}
