/*
 * Covers sign-out from two entry points, the UserFragment button and IUserService.signOut, for a
 * user that starts signed in. setUp launches the app signed in, keeps the user's access token and
 * binds the user service in the same process. Listeners record their names in `asked`.
 * assertSignedOut checks four outcomes together: the OS user handle is 0, exactly the given
 * listeners were asked in that order, the server rejects the old token with 401, and no account of
 * the app's type remains.
 */
package com.norletor.smartsignin.core

import android.accounts.AccountManager
import android.view.View
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.kappiq.analytics.MixPanelWrapper
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.R
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.service.UserService
import com.norletor.userservice.IApplicationReady
import com.norletor.userservice.IUserChangeListener
import com.norletor.userservice.IUserService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Sign out asks the listeners, revokes the token, deletes the account and logs the OS user out. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class SignOutTest {
    private lateinit var activity: MainActivity
    private lateinit var token: String
    private lateinit var service: IUserService
    /**
     * Synchronized because willSignOut runs on whichever thread the service calls from, while the
     * test thread reads the list.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())

    /** The launcher starts the app for the signed-in user; another app binds the user service the app started. */
    @Before
    fun setUp() {
        activity = AppHost.launch(signedIn = true).get()
        token = SMARTPersonalizationService.create(AppHost.app).userOptions!!.getString("accessToken")!!
        // The binder is not wrapped in CoreRun.remote, so asInterface returns the service's own
        // stub and calls are made directly, without marshalling.
        service = IUserService.Stub.asInterface(AppHost.service(UserService::class.java).onBind(null))
    }

    @After
    fun tearDown() = CoreRun.stop()

    /**
     * Records its name, then optionally blocks on `hold` for up to 10 s before answering; with
     * answers false it never calls onReady, so sign-out must proceed without it. willSignIn always
     * answers at once.
     */
    private fun listener(name: String, answers: Boolean, hold: CountDownLatch? = null) = object : IUserChangeListener.Stub() {
        override fun willSignOut(ready: IApplicationReady?) {
            asked.add(name)
            hold?.await(10, TimeUnit.SECONDS)
            if (answers) ready?.onReady()
        }

        override fun willSignIn(ready: IApplicationReady?) {
            ready?.onReady()
        }
    }

    private fun assertSignedOut(vararg listeners: String) {
        // The user handle is awaited first, since the other checks hold only once sign-out has
        // finished.
        CoreRun.await { SMARTUserHandle.getUserHandle() == 0 }
        assertEquals(listeners.toList(), asked)
        assertEquals(401, CoreRun.accountStatus(token))
        assertEquals(0, AccountManager.get(AppHost.app).getAccountsByType("com.norletor.smartidlib_user_account").size)
    }

    /** UserFragment's Sign out button; usage sharing is off, so no analytics event leaves. */
    @Test
    fun userFragmentSignOut() {
        // The analytics event count is taken before the click, so the check is that none were
        // added, whatever earlier tests left.
        val events = MixPanelWrapper.events().size
        service.addUserChangeListener(listener("other app", answers = true), "other app")
        activity.findViewById<View>(R.id.button_sign_out).performClick()
        assertSignedOut("other app")
        assertEquals(events, MixPanelWrapper.events().size)
    }

    /**
     * Another app signs out through IUserService; a listener that never answers only delays it, and
     * a Sign out tap while the first listener is still answering asks no listener twice or not at all.
     */
    @Test
    fun userServiceSignOutWithASilentListener() {
        val slow = CountDownLatch(1)
        service.addUserChangeListener(listener("slow app", answers = true, hold = slow), "slow app")
        service.addUserChangeListener(listener("silent app", answers = false), "silent app")
        service.signOut()
        // Waits until the first listener is being asked, so the button tap lands while sign-out is
        // in progress.
        CoreRun.await { asked.isNotEmpty() }
        activity.findViewById<View>(R.id.button_sign_out).performClick()
        // The slow listener is released only after the tap; the expected list then proves that
        // each listener was asked exactly once, in registration order.
        slow.countDown()
        assertSignedOut("slow app", "silent app")
    }
}
