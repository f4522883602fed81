/*
 * Runs as a bound Android service that lets other apps read the signed-in user's profile,
 * coordinate sign-in and sign-out, and reach entitlement calls, all through the LocalBinder stub.
 * onCreate sets up the clients. An owner user only gets a foreground receiver. Any other user gets
 * an id client, an access token request, a check of the personalization service's needLogout flag,
 * and a Retrofit API built from the region's "id" URL. Sign-out runs three staged, time-limited
 * steps: listeners are asked to get ready, the token is revoked, and the account is invalidated.
 * It then ends with a local logout through the personalization service. The listener list, the
 * cached user and the isSigningOut flag are shared between binder threads, io threads and the main
 * thread.
 */
package com.norletor.smartsignin.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.ISMARTPersonalizationService
import android.text.TextUtils

import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartid.client.SmartIdDynamicClient
import com.norletor.smartid.client.UserInfoClient
import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.smartsignin.clients.ISmartIdApi
import com.norletor.smartsignin.clients.WebLog
import com.norletor.smartsignin.pojo.User
import com.norletor.smartsignin.utils.EventLog
import com.norletor.smartsignin.utils.PersonalizationError
import com.norletor.userservice.IApplicationReady
import com.norletor.userservice.IUserChangeListener
import com.norletor.userservice.IUserEntitlementListener
import com.norletor.userservice.IUserInfoListener
import com.norletor.userservice.IUserService
import com.norletor.userservice.UserEntitlement

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import timber.log.Timber

class UserService : Service() {

    /**
     * Created only for non-owner users. It stays null if construction throws, in which case
     * getUserInfo returns an error and signOut goes straight to the local logout.
     */
    var smartIdClient: SmartIdDynamicClient? = null
    /**
     * Holds the access token request started in onCreate so onUnbind can dispose it. It is null
     * for owner users or when no id client exists.
     */
    private var accessTokenDisposable: Disposable? = null
    /**
     * Stays null when the region has no "id" URL; revokeToken then completes without a network
     * call.
     */
    private var api: ISmartIdApi? = null
    /**
     * Holds the running sign-out chain so a newer chain can dispose it before starting.
     */
    private var signOutDisposable: Disposable? = null
    private var userInfoClient: UserInfoClient? = null
    private var userChangedReceiver: BroadcastReceiver? = null
    private var timeChangeReceiver: BroadcastReceiver? = null
    private val binder = LocalBinder(this)
    /**
     * Iterated by Observable.fromIterable on io threads while binder threads add and remove
     * entries. Copy-on-write iterators work on a snapshot, so a concurrent change does not disturb
     * a running pass.
     */
    private val userChangeListeners = CopyOnWriteArrayList<IUserChangeListener>()
    /**
     * Filled by the first successful getUserInfo and cleared only by signOutFromLocalAccount.
     */
    private var userInfoCached: User? = null
    private var handler: Handler? = null

    override fun onBind(intent: Intent?): LocalBinder {
        return binder
    }

    /**
     * Disposing here drops the token request's callbacks; whether the client stops the request
     * depends on it.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        if (accessTokenDisposable != null) {
            accessTokenDisposable!!.dispose()
        }
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        handler = Handler(mainLooper)

        // Get SSO server URL from SMARTRegionManager
        val regionManager = SMARTRegionManager(applicationContext)

        try {
            // A failure is only logged. The field stays null and every later getUserInfo returns
            // "User Info Client uninitialized!." as an error.
            userInfoClient = UserInfoClient(this)
        } catch (ex: Exception) {
            Timber.e(ex, "User info client initialization exception saying: %s", ex.localizedMessage)
        }

        val smartIdUrl = regionManager.getURL("id")

        // For the owner user no id client is made, so getUserInfo always fails with "User not
        // logged in" and signOut skips straight to the local logout.
        if (SMARTUserHandle.isOwnerUser()) {
            registerGuestForegroundListener()
        } else {
            try {
                smartIdClient = SmartIdDynamicClient(applicationContext)
            } catch (ex: Exception) {
                Timber.e(ex, "smart id client initialization exception.")
            }

            // The safe calls leave this null when the client failed to construct, so onUnbind then
            // disposes nothing.
            accessTokenDisposable =
                smartIdClient?.getAccessToken()?.subscribe(
                    { Timber.d("Access token received") },
                    { error -> Timber.e(error, "Access token request failed.") }
                )

            val personalizationBinder = applicationContext.getSystemService(
                "SMARTPersonalizationService"
            ) as IBinder
            val iService = ISMARTPersonalizationService.Stub.asInterface(personalizationBinder)
            val needSilentLogout = iService.needLogout()
            if (needSilentLogout) {
                Timber.d("Sign out user automatically following reboot")
                // Posted 100 ms later on the main looper, so the progress display and sign-out run
                // after onCreate, including binder.onCreate, has finished.
                handler?.postDelayed(
                    {
                        CCBButtonService.showSetupIqBoardProgress(
                            applicationContext,
                            SMARTUserHandle.OWNER
                        )
                        signOut()
                    },
                    100
                )
            }
        }

        Timber.d("UserService using smartIdUrl: %s", smartIdUrl)

        // Every request made through the API, currently only token revocation, passes through the
        // WebLog interceptor.
        val okHttpClientBuilder = OkHttpClient.Builder().addInterceptor(WebLog.WebLogInterceptor())

        // An empty or null URL leaves api null instead of letting Retrofit's baseUrl throw during
        // onCreate.
        if (!TextUtils.isEmpty(smartIdUrl)) {
            api =
                Retrofit.Builder()
                    .baseUrl(smartIdUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create())
                    .client(okHttpClientBuilder.build())
                    .build()
                    .create(ISmartIdApi::class.java)
        } else {
            Timber.e("id url is null or empty.")
        }

        // Runs last so EntitlementService starts after the clients and API fields above are set.
        binder.onCreate()
    }

    override fun onDestroy() {
        binder.onDestroy()
        // This receiver is only non-null for the owner user.
        userChangedReceiver?.let { applicationContext.unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * Synchronized with cancelTimeChangeListening, and it cancels first, so repeated calls replace
     * the receiver and at most one stays registered.
     */
    @Synchronized
    fun listenForTimeChange() {
        cancelTimeChangeListening()

        // Refresh entitlements when the time or timezone changes, or the screen turns on
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED")
        intentFilter.addAction("android.intent.action.TIME_SET")
        intentFilter.addAction("android.intent.action.SCREEN_ON")
        // Each matching broadcast is forwarded to LocalBinder.onTimeChanged, which passes it on to
        // EntitlementService.onTimeChanged.
        timeChangeReceiver = TimeChangeReceiver(binder)
        registerReceiver(timeChangeReceiver, intentFilter)
    }

    @Synchronized
    fun cancelTimeChangeListening() {
        // The null check makes a cancel without an earlier listen a no-op.
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver)
            timeChangeReceiver = null
        }
    }

    class TimeChangeReceiver(private val localBinder: LocalBinder) :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("Time Changed: %s", intent.toString())
            localBinder.onTimeChanged()
        }
    }

    private fun registerGuestForegroundListener() {
        // Repeats onCreate's owner check so a non-owner call registers nothing. The receiver
        // itself only logs.
        if (!SMARTUserHandle.isOwnerUser()) {
            return
        }

        // listen to when guest user is in the foreground
        userChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Timber.d("User foreground: %s", intent.toString())
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_USER_FOREGROUND)
        applicationContext.registerReceiver(userChangedReceiver, intentFilter)
    }

    /**
     * Completes when the listener calls back onReady on the stub passed to willSignOut or
     * willSignIn. If the remote call throws, it completes at once. If no callback arrives within
     * 2000 ms, it fails with a TimeoutException.
     */
    private fun applicationReadyListener(
        listener: IUserChangeListener,
        isSignOut: Boolean
    ): Completable {
        Timber.d("Wait for applications to be ready")
        return Completable.create { emitter ->
            try {
                if (isSignOut) {
                    listener.willSignOut(object : IApplicationReady.Stub() {
                        override fun onReady() {
                            emitter.onComplete()
                        }
                    })
                } else {
                    listener.willSignIn(object : IApplicationReady.Stub() {
                        override fun onReady() {
                            emitter.onComplete()
                        }
                    })
                }
            } catch (ex: Exception) {
                Timber.d(ex, "Exception while waiting for application ready.")
                // A listener whose call throws is treated as ready so that one broken app cannot
                // block the sign-in or sign-out of the others.
                emitter.onComplete()
            }
        }.timeout(applicationWaitTimeOut, applicationWaitTimeUnit)

    }

    private fun getUserInfo(): Single<User> {

        if (SMARTUserHandle.isOwnerUser()) {
            return Single.error<User> { Throwable("User not logged in") }
        }

        // Once fetched, the user is served from this cache without contacting the id service, until
        // a sign out drops it.
        if (userInfoCached != null) {
            return Single.just(userInfoCached!!)
        }

        val userClient = smartIdClient ?: return Single.error<User> {
            Throwable(
                "SmartId client uninitialized"
            )
        }

        val userInfoClient =
            userInfoClient ?: return Single.error<User> { Throwable("User Info Client uninitialized!.") }

        // Reads the token from the id client's token source on an io thread and maps the reply
        // into a User. A null picture becomes Uri.EMPTY and a null email becomes "". For example,
        // {picture=null, email=null} yields an empty Uri and an empty email.
        return userInfoClient.getUserInfoFromToken(userClient.getTokenSource())
            .subscribeOn(Schedulers.io())
            .map<User> { userInfoItem ->

                val pictureUri =
                    if (userInfoItem.picture == null) Uri.EMPTY else Uri.parse(userInfoItem.picture)
                if (userInfoItem.email == null) {
                    userInfoItem.email = ""
                }
                val user = User(
                    userInfoItem.id,
                    userInfoItem.name,
                    pictureUri,
                    userInfoItem.givenName,
                    userInfoItem.familyName,
                    userInfoItem.email
                )
                // Written on the io thread, so a later call returns the Single.just branch above
                // instead of refetching.
                userInfoCached = user
                return@map user
            }
    }

    /**
     * flatMapCompletable subscribes to every listener's willSignIn at once, so the wait is bounded
     * by the 2000 ms per-listener timeout rather than their sum. Any timeout fails the whole
     * Single, which LocalBinder treats the same as success.
     */
    private fun waitForSignInListeners(): Single<Boolean> {
        return Observable.fromIterable(userChangeListeners)
            .flatMapCompletable { listener -> applicationReadyListener(listener, false) }
            .toSingleDefault(true)
    }

    /**
     * Sends a fresh random UUID with a "Bearer <token>" header. retry(1) with an always-true
     * predicate resubscribes once on any error, fetching the token again. A second failure passes
     * the error on to signOut's chain.
     */
    private fun revokeToken(userClient: SmartIdDynamicClient): Completable {
        if (api == null) {
            return Completable.complete()
        }

        return userClient.getTokenSource()
            .flatMapCompletable { token -> api!!.revokeToken(UUID.randomUUID().toString(), "Bearer $token") }
            .retry(1) { true }
    }

    /**
     * The lock plus isSigningOut drops any sign-out requested while one is running. The flag is
     * reset only in signOutFromLocalAccount's finally block, so every path below must end there.
     */
    @Synchronized
    private fun signOut() {

        if (isSigningOut) {
            Timber.d("Already signing out - Ignoring sign out request")
            return
        }

        isSigningOut = true

        val userClient = smartIdClient
        if (userClient == null) {
            Timber.e("SmartIdClient is null - Forcing sign out")
            signOutFromLocalAccount()
            return
        }

        eventLog.success("InitiateUserLogout")

        if (signOutDisposable != null) {
            signOutDisposable!!.dispose()
        }

        // Multiple signout steps
        signOutDisposable = Observable.fromIterable<IUserChangeListener>(userChangeListeners)
            .flatMapCompletable { listener -> applicationReadyListener(listener, true) }
            .timeout(signOutAppsTimeOut, TimeUnit.SECONDS)
            .onErrorResumeNext(Function { error ->
                Timber.d(error, "Applications not ready for sign out.")
                Completable.complete()
            })
            .toSingleDefault(true)
            .flatMapCompletable { revokeToken(userClient) }
            .timeout(signOutRevocationTimeOut, TimeUnit.SECONDS)
            .onErrorResumeNext(Function { error ->
                Timber.d(error, "Token revocation failed.")
                Completable.complete()
            })
            .andThen(userClient.invalidateAndDeleteAccount())
            .timeout(signOutIdTimeout, TimeUnit.SECONDS)
            .onErrorResumeNext(Function { error ->
                Timber.d(error, "Account invalidation failed.")
                Completable.complete()
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Timber.d("Everything clear. Ready to log out")
                    // Both the success and error branches run on the main thread and end in the
                    // local logout, which also clears isSigningOut.
                    signOutFromLocalAccount()
                },
                { error ->
                    Timber.d(error.toString())
                    signOutFromLocalAccount()
                }
            )
    }

    /**
     * Reached either directly inside the locked signOut or later from the main thread. A non-zero
     * code from logout is reported as a UserLoggedOutFailed event with the message mapped from
     * that code.
     */
    private fun signOutFromLocalAccount() {
        // The signed-out user's info is not served to later requests.
        userInfoCached = null
        try {
            val personalizationBinder = applicationContext.getSystemService(
                "SMARTPersonalizationService"
            ) as IBinder
            val iService = ISMARTPersonalizationService.Stub.asInterface(personalizationBinder)
            val result = iService.logout()
            if (result != 0) {
                val param = HashMap<String, String>()
                param["error"] = PersonalizationError.getPersonalizationErrorMessageFromCode(result)
                eventLog.error("UserLoggedOutFailed", param)
            }
        } catch (ex: Exception) {
            Timber.d(ex, "Exception trying to sign out from local account.")
        } finally {
            isSigningOut = false
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * used.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If we get killed, after returning from here, restart
        return START_STICKY
    }

    /**
     * Binder methods run on binder threads. User operations go to the owning UserService, and
     * entitlement operations go to an EntitlementService built with the same service.
     */
    class LocalBinder(private val userService: UserService) : IUserService.Stub() {

        /**
         * set() disposes whatever it held, so only the most recent waitForSignInListeners wait
         * stays live.
         */
        private val applicationsReadyDisposable = SerialDisposable()
        /**
         * Collects in-flight getUserInfo subscriptions so sign-out can cancel their callbacks.
         */
        private var userInfoDisposables = CompositeDisposable()
        val entitlementService: EntitlementService = EntitlementService(userService)

        override fun signOut() {
            // Setting null disposes any pending sign-in wait. Disposing the user-info requests
            // stops their listeners from getting results after sign out; clear() keeps the set open
            // for later requests.
            applicationsReadyDisposable.set(null)
            userInfoDisposables.clear()

            userService.signOut()

            // Runs right after userService.signOut() returns, while the asynchronous sign-out
            // chain may still be in progress.
            entitlementService.signOut()
        }

        /**
         * readyListener.onReady is called on the main thread whether the wait succeeds or fails. A
         * timeout therefore still releases the caller, only later.
         */
        override fun waitForSignInListeners(readyListener: IApplicationReady) {
            val disposable = userService.waitForSignInListeners()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { readyListener.onReady() },
                    { error ->
                        Timber.d(error, "Waiting for sign in listeners failed.")
                        readyListener.onReady()
                    }
                )
            applicationsReadyDisposable.set(disposable)
        }


        override fun getUserInfo(userInfoListener: IUserInfoListener?) {
            Timber.d("Get user info")
            if (userInfoListener == null) {
                Timber.d("User info listener is null")
                return
            }

            // Results are delivered on an io thread. Errors send only the message, which is one of
            // the fixed strings in getUserInfo when the client is missing or the user is the
            // owner.
            userInfoDisposables.add(
                userService.getUserInfo()
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { user -> userInfoListener.onUserSuccess(user.id, user.name, user.givenName, user.familyName, user.avatarUri?.toString(), user.email) },
                        { error -> userInfoListener.onUserFailed(error.message) }
                    )
            )
        }

        override fun addUserChangeListener(
            userChangeListener: IUserChangeListener?,
            appDisplayName: String?
        ) {
            Timber.d(
                "Adding user change listener for: %s",
                if (appDisplayName == null) "undefined" else appDisplayName
            )
            if (userChangeListener == null) {
                Timber.d("User change listener is null")
            } else {
                // Matched by binder: another app's listener arrives as a new proxy on each call.
                if (userService.userChangeListeners.none { it.asBinder() == userChangeListener.asBinder() })
                    userService.userChangeListeners.add(userChangeListener)
            }
        }

        override fun removeUserChangeListener(userChangeListener: IUserChangeListener?) {
            Timber.d("Removing user change listener")
            if (userChangeListener == null) {
                Timber.d("User change listener is null")
            } else {
                // Removes every entry with the same binder, the same identity test that
                // addUserChangeListener uses.
                userService.userChangeListeners.removeAll { it.asBinder() == userChangeListener.asBinder() }
            }
        }

        /**
         * These three entitlement calls are synchronized on this binder, so they never overlap
         * each other; the other entitlement calls are not locked here.
         */
        @Synchronized
        override fun forceRefreshUserEntitlement() {
            entitlementService.forceRefreshUserEntitlement()
        }

        @Synchronized
        override fun addUserEntitlementListener(listener: IUserEntitlementListener?) {
            entitlementService.addUserEntitlementListener(listener)
        }

        @Synchronized
        override fun removeUserEntitlementListener(listener: IUserEntitlementListener?) {
            entitlementService.removeUserEntitlementListener(listener)
        }

        fun onTimeChanged() {
            entitlementService.onTimeChanged()
        }

        fun onCreate() {
            entitlementService.onCreate()
        }

        fun onDestroy() {
            entitlementService.onDestroy()
        }

        /**
         * timeoutMilli is passed through unchanged; its meaning is defined by EntitlementService.
         */
        override fun getUserEntitlement(listener: IUserEntitlementListener?, timeoutMilli: Int) {
            entitlementService.getUserEntitlement(listener, timeoutMilli)
        }

        override fun getEntitlement(listener: IUserEntitlementListener?, timeoutMilli: Int): UserEntitlement? {
            return entitlementService.getEntitlement(listener, timeoutMilli)
        }

        override fun getEntitlementCached(listener: IUserEntitlementListener?, timeoutMilli: Int) {
            entitlementService.getEntitlementCached(listener, timeoutMilli)
        }
    }

    /**
     * Initialized during construction like the fields above, so both are ready before onCreate
     * runs.
     */
    private val eventLog = EventLog()
    private var isSigningOut = false

    companion object {

        /**
         * Per-listener wait in applicationReadyListener; with the unit below it is 2000 ms.
         */
        private const val applicationWaitTimeOut = 2000L

        private val applicationWaitTimeUnit = TimeUnit.MILLISECONDS

        /**
         * The 4, 8 and 12 second values are the cumulative sign-out deadlines measured from the
         * start of the chain.
         */
        private const val signOutAppsTimeOut = 4L

        private const val signOutRevocationTimeOut = 8L

        private const val signOutIdTimeout = 12L

        /**
         * BIND_AUTO_CREATE creates the service if needed, and the connection then receives the
         * LocalBinder from onBind.
         */
        @JvmStatic
        fun connect(context: Context, connection: ServiceConnection) {
            context.bindService(Intent(context, UserService::class.java), connection, BIND_AUTO_CREATE)
        }

        @JvmStatic
        fun disconnect(context: Context, connection: ServiceConnection) {
            // Must be given the same connection passed to connect, since unbindService identifies
            // the binding by it.
            context.unbindService(connection)
        }
    }
}
