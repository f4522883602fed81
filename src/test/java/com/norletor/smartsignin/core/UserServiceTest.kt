/*
 * Exercises IUserService as another process would. setUp boots signed in with three entitlements
 * and binds UserService through CoreRun.remote, so every call is marshalled. Callbacks append to
 * `seen`, and each step waits on it, asserts and clears it, so no step sees another's output.
 * otherAppsCalls runs user info, listener de-duplication, entitlement queries, expiry and forced
 * refresh in order on one service. userInfoAfterSignOutAndTheNextSignIn follows the same service
 * across a sign-out and a second user.
 */
package com.norletor.smartsignin.core

import android.os.Looper
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.service.UserService
import com.norletor.userservice.EntitlementType
import com.norletor.userservice.IApplicationReady
import com.norletor.userservice.IUserChangeListener
import com.norletor.userservice.IUserEntitlementListener
import com.norletor.userservice.IUserInfoListener
import com.norletor.userservice.IUserService
import com.norletor.userservice.UserEntitlement
import idserver.IdentityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration
import java.util.Date

/** Another app's calls through IUserService, bound to the signed-in user's UserService. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class UserServiceTest {
    private lateinit var account: String
    private lateinit var service: IUserService
    private val seen = mutableListOf<String>()

    /** The board starts with the user signed in; another app binds the user service the app started. */
    @Before
    fun setUp() {
        // Dates are relative to now: the premium ended 86 400 000 ms (one day) ago and the
        // advantage subscription ends 60 000 ms (one minute) from now, which the expiry step later
        // passes.
        val now = System.currentTimeMillis()
        // Ranking: the expired premium loses to the valid advantage subscription, which beats the free feature.
        AppHost.boot(signedIn = true, features = listOf(
            IdentityServer.Feature("direct_b2c_premium", "Subscription", Date(now - 86_400_000)),
            IdentityServer.Feature("notebook_comp_advantage", "Subscription", Date(now + 60_000)),
            IdentityServer.Feature("direct_b2c_free", "Permanent", null)))
        // The account id is read from the server with the stored token, so later assertions
        // compare against the id the server actually assigned.
        account = CoreRun.get("/api/account", SMARTPersonalizationService.create(AppHost.app).userOptions!!.getString("accessToken")!!).getString("id")
        service = IUserService.Stub.asInterface(CoreRun.remote(AppHost.service(UserService::class.java).onBind(null)))
    }

    @After
    fun tearDown() = CoreRun.stop()

    /**
     * Wrapped with CoreRun.remote, so the service receives this listener as a proxy, as it would
     * from another process.
     */
    private val entitlements = IUserEntitlementListener.Stub.asInterface(CoreRun.remote(object : IUserEntitlementListener.Stub() {
        override fun onUserEntitlementSuccess(entitlement: UserEntitlement?) {
            seen.add("entitlement ${entitlement?.entitlementType}")
        }

        override fun onUserEntitlementFailed(statusCode: Int) {
            seen.add("failed $statusCode")
        }
    }))

    /**
     * Not wrapped, so it is passed to the service as a local stub.
     */
    private val userInfo = object : IUserInfoListener.Stub() {
        override fun onUserSuccess(userId: String?, displayName: String?, givenName: String?, familyName: String?, avatar: String?, email: String?) {
            seen.add("user $userId $displayName $email")
        }

        override fun onUserFailed(error: String?) {
            seen.add("user failed $error")
        }
    }

    @Test
    fun otherAppsCalls() {
        service.getUserInfo(userInfo)
        CoreRun.await { seen.isNotEmpty() }
        assertEquals("user $account Ada Lovelace ada@example.com", seen.removeAt(0))

        // Another app's listener, added twice, is asked once, and not at all once removed.
        val listener = IUserChangeListener.Stub.asInterface(CoreRun.remote(object : IUserChangeListener.Stub() {
            override fun willSignIn(ready: IApplicationReady?) {
                seen.add("willSignIn")
                ready?.onReady()
            }

            override fun willSignOut(ready: IApplicationReady?) {}
        }))
        repeat(2) { service.addUserChangeListener(listener, "other app") }
        // Each round registers a ready callback, waits for it, compares, then removes the listener
        // and clears; round one expects ["willSignIn", "ready"], and round two, after the removal,
        // ["ready"] alone.
        for (expected in listOf(listOf("willSignIn", "ready"), listOf("ready"))) {
            service.waitForSignInListeners(object : IApplicationReady.Stub() {
                override fun onReady() {
                    seen.add("ready")
                }
            })
            CoreRun.await { "ready" in seen }
            assertEquals(expected, seen)
            service.removeUserChangeListener(listener)
            seen.clear()
        }

        service.getUserEntitlement(entitlements, 10_000)
        CoreRun.await { seen.isNotEmpty() }
        // Of the three features, SUBSCRIPTION is the expected winner, as the ranking in setUp sets
        // out.
        assertEquals(listOf("entitlement ${EntitlementType.SUBSCRIPTION}"), seen)
        assertEquals(EntitlementType.SUBSCRIPTION, service.getEntitlement(null, 10_000)!!.entitlementType)
        seen.clear()
        // There is no await before the assert, so the cached query and both add calls must answer
        // synchronously: three identical SUBSCRIPTION events, one per call.
        service.getEntitlementCached(entitlements, 10_000)
        repeat(2) { service.addUserEntitlementListener(entitlements) }
        assertEquals(List(3) { "entitlement ${EntitlementType.SUBSCRIPTION}" }, seen)
        seen.clear()

        // The expiry timer re-sends the entitlement when the subscription runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(listOf("entitlement ${EntitlementType.SUBSCRIPTION}"), seen)
        seen.clear()

        // A forced refresh reaches the listener (the login options hold none, so the saved one answers first).
        service.forceRefreshUserEntitlement()
        CoreRun.await { seen.isNotEmpty() }
        assertEquals(listOf("entitlement ${EntitlementType.SUBSCRIPTION}"), seen)
        seen.clear()

        // Once removed, a forced refresh no longer reaches it; only its own request is answered.
        service.removeUserEntitlementListener(entitlements)
        service.forceRefreshUserEntitlement()
        service.getUserEntitlement(entitlements, 10_000)
        CoreRun.await { seen.isNotEmpty() }
        // idle() drains anything the refresh may still have posted, so a stray second event would
        // appear in the list and fail the assert.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("entitlement ${EntitlementType.SUBSCRIPTION}"), seen)
    }

    /** After a sign out a request is answered with an error, and the next user signed in gets their own info. */
    @Test
    fun userInfoAfterSignOutAndTheNextSignIn() {
        // Each wait is by count: first the user's info, then an error after sign-out, then the
        // second user's info; signedIn logs the next user in without restarting the service.
        service.getUserInfo(userInfo)
        CoreRun.await { seen.size == 1 }
        service.signOut()
        CoreRun.await { SMARTUserHandle.getUserHandle() == 0 }
        service.getUserInfo(userInfo)
        CoreRun.await { seen.size == 2 }
        val next = IdentityServer.addAccount("grace@example.com", "Grace", "Hopper")
        CoreRun.signedIn(next)
        service.getUserInfo(userInfo)
        CoreRun.await { seen.size == 3 }
        assertEquals(listOf("user $account Ada Lovelace ada@example.com", "user failed User not logged in",
            "user $next Grace Hopper grace@example.com"), seen)
    }
}
