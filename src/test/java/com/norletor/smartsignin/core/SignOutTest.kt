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

/** J6: sign out asks the listeners, revokes the token, deletes the account and logs the OS user out. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class SignOutTest {
    private lateinit var activity: MainActivity
    private lateinit var token: String
    private lateinit var service: IUserService
    private val asked = mutableListOf<String>()

    /** The launcher starts the app for the signed-in user; another app binds the user service the app started. */
    @Before
    fun setUp() {
        activity = AppHost.launch(signedIn = true).get()
        token = SMARTPersonalizationService.create(AppHost.app).userOptions!!.getString("accessToken")!!
        service = IUserService.Stub.asInterface(AppHost.service(UserService::class.java).onBind(null))
    }

    @After
    fun tearDown() = CoreRun.stop()

    private fun listener(answers: Boolean) = object : IUserChangeListener.Stub() {
        override fun willSignOut(ready: IApplicationReady?) {
            asked.add("willSignOut")
            if (answers) ready?.onReady()
        }

        override fun willSignIn(ready: IApplicationReady?) {
            ready?.onReady()
        }
    }

    private fun assertSignedOut() {
        CoreRun.await { SMARTUserHandle.getUserHandle() == 0 }
        assertEquals(listOf("willSignOut"), asked)
        assertEquals(401, CoreRun.accountStatus(token))
        assertEquals(0, AccountManager.get(AppHost.app).getAccountsByType("com.norletor.smartidlib_user_account").size)
    }

    /** UserFragment's Sign out button; usage sharing is off, so no analytics event leaves (J12). */
    @Test
    fun userFragmentSignOut() {
        val events = MixPanelWrapper.events().size
        service.addUserChangeListener(listener(answers = true), "other app")
        activity.findViewById<View>(R.id.button_sign_out).performClick()
        assertSignedOut()
        assertEquals(events, MixPanelWrapper.events().size)
    }

    /** Another app signs out through IUserService; a listener that never answers only delays it. */
    @Test
    fun userServiceSignOutWithASilentListener() {
        service.addUserChangeListener(listener(answers = false), "silent app")
        service.signOut()
        assertSignedOut()
    }
}
