/*
 * Launches or boots the app under Robolectric through AppHost and checks two things for each
 * starting condition: which page appears and which services start. The conditions are signed out,
 * signed in with an inactivity delay, the QR beta feature, no wifi, and setup still pending. Each
 * test writes its Settings.Global values before launching, because the app reads them while it
 * starts. It then checks the fragment in fragment_container, the texts AppHost finds visible, and
 * the ordered list AppHost records in started.
 */
package com.norletor.smartsignin

import android.app.AlarmManager
import android.content.Intent
import android.os.SMARTBuild
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import com.norletor.smartsignin.fragment.NetworkProblemFragment
import com.norletor.smartsignin.fragment.SignInFragment
import com.norletor.smartsignin.fragment.SignInMainFragment
import com.norletor.smartsignin.fragment.UserFragment
import com.norletor.smartsignin.lockscreen.service.LockScreenService
import com.norletor.smartsignin.service.CCBButtonService
import com.norletor.smartsignin.service.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers

/** The app starts as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class StartTest {
    /**
     * Returns the fragment now in fragment_container, or null if there is none; the tests check
     * its type to tell which page is showing.
     */
    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * assertEquals compares lists, so the order counts: these two services come before
     * LockScreenService at a normal launch, and after it while setup is pending.
     */
    private val userServices = listOf(UserService::class.java.name, CCBButtonService::class.java.name)

    @Test
    fun signedOutTheLauncherStartShowsTheSignInPageAfterTheAppStartedItsServices() {
        val activity = AppHost.launch().get()
        // Signed out, the recorded order is both user services first, then the lock-screen
        // service.
        assertEquals(userServices + LockScreenService::class.java.name, AppHost.started)
        assertTrue(activity.fragment() is SignInFragment)
        assertTrue(AppHost.visibleTexts(activity).containsAll(listOf("Sign in", "Sign in to reach your own files and apps on this board.")))
    }

    @Test
    fun signedInTheStartArmsTheInactivityAlarmAndShowsTheUser() {
        // Written before launch because the alarm is armed while the signed-in app starts; the
        // check below expects exactly one scheduled alarm.
        Settings.Global.putInt(null, "inactivity_sign_out_delay", 300)
        val activity = AppHost.launch(signedIn = true).get()
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertTrue(activity.fragment() is UserFragment)
        assertTrue(AppHost.visibleTexts(activity).containsAll(listOf("Ada Lovelace", "Sign out")))
    }

    @Test
    fun theQrFlagShowsTheQrPageWhoseHelpOpensTheHelpPage() {
        // This beta flag replaces SignInFragment with SignInMainFragment as the signed-out page.
        Settings.Global.putString(null, "smart_beta_features", "qr_signin")
        val activity = AppHost.launch().get()
        assertTrue(activity.fragment() is SignInMainFragment)
        activity.findViewById<View>(R.id.button_help).performClick()
        // nextStartedActivity takes the intent the help click started off the shadow's queue, and
        // its data must be SMART_HELP_URL.
        assertEquals(SMART_HELP_URL, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun withoutNetworkTheBannerShowsAndFixItOpensTheTroubleshootingPage() {
        // With wifi off at launch, the network banner with error_no_internet is shown.
        val activity = AppHost.launch(wifi = false).get()
        assertTrue(AppHost.visibleTexts(activity).contains(activity.getString(R.string.error_no_internet)))
        // The Fix it button is found among the banner's direct children by its label; single fails
        // the test if no button or more than one button matches.
        val banner = activity.findViewById<android.view.ViewGroup>(R.id.networkErrorView)
        (0 until banner.childCount).map { banner.getChildAt(it) }.filterIsInstance<Button>()
            .single { it.text == activity.getString(R.string.fix_it_button_label) }.performClick()
        // Lets the queued fragment change run before the page type and the banner's visibility are
        // checked.
        AppHost.idle()
        assertTrue(activity.fragment() is NetworkProblemFragment)
        assertEquals(View.GONE, banner.visibility)

        // A board model with an ethernet graphic, on a board without the panel graphic package:
        // the ethernet view opens without a graphic.
        val model = SMARTBuild.MODEL
        // MODEL is a static field, so it is swapped by reflection and put back in finally; later
        // tests in the same process then see the original model even if the click throws.
        ReflectionHelpers.setStaticField(SMARTBuild::class.java, "MODEL", SMARTBuild.Model.iQV811)
        try {
            activity.findViewById<View>(R.id.ethernetButton).performClick()
        } finally {
            ReflectionHelpers.setStaticField(SMARTBuild::class.java, "MODEL", model)
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ethernetView).visibility)
        // No child in panelContainer means no graphic was added to the ethernet view.
        assertEquals(0, activity.findViewById<android.view.ViewGroup>(R.id.panelContainer).childCount)
    }

    @Test
    fun whileSetupIsPendingTheUserServicesWaitForItsEnd() {
        // While setup is not complete, boot records only LockScreenService and holds back the user
        // services.
        val app = AppHost.boot(setupComplete = false)
        assertEquals(listOf(LockScreenService::class.java.name), AppHost.started)
        app.sendBroadcast(Intent("com.norletor.smartsignin.receiver.SETUP_COMPLETED_ACTION"))
        AppHost.idle(1)
        // Runs the services that were started after the broadcast, so that AppHost.started lists
        // them.
        AppHost.runStartedServices()
        // drop(1) skips LockScreenService, which boot recorded first.
        assertEquals(userServices, AppHost.started.drop(1))
    }
}
