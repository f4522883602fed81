package com.norletor.smartsignin.core

import android.accounts.AccountManager
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.userservice.IApplicationReady
import com.norletor.userservice.IUserChangeListener
import com.norletor.userservice.IUserService
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J6: sign out asks the listeners, revokes the token, deletes the account and logs the OS user out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAuthenticatorAccountManager::class])
class SignOutTest {
    private lateinit var token: String
    private val asked = mutableListOf<String>()

    @Before
    fun setUp() {
        CoreRun.boot()
        token = CoreRun.signedIn(IdentityServer.addAccount("fay@example.com", "Fay", "Out")).getString("accessToken")!!
        CoreRun.startUserService()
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
        assertEquals(0, AccountManager.get(CoreRun.app).getAccountsByType("com.norletor.smartidlib_user_account").size)
    }

    /** UserFragment's Sign out button calls UserManager.signOut. */
    @Test
    fun userManagerSignOut() {
        val service = IUserService.Stub.asInterface(CoreRun.userService.onBind(null))
        service.addUserChangeListener(listener(answers = true), "other app")
        CoreRun.userManager().signOut()
        assertSignedOut()
    }

    /** Another app signs out through IUserService; a listener that never answers only delays it. */
    @Test
    fun userServiceSignOutWithASilentListener() {
        val service = IUserService.Stub.asInterface(CoreRun.userService.onBind(null))
        service.addUserChangeListener(listener(answers = false), "silent app")
        service.signOut()
        assertSignedOut()
    }
}
