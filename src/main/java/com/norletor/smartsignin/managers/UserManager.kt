/*
 * Runs the device's cloud sign-in and sign-out: it turns OAuth or NFC tokens into a local Android
 * user, logs that user in through the personalization service, and reports progress to weakly held
 * listeners. A sign-in flow first builds a UserAccountManager against the region's "id" URL, then
 * runs SignInWithTokenInfoFlow; the helpers here (conflict resolution, user creation, retries and
 * login) are public or internal so that flow can call them. Work runs on the IO scheduler and
 * results arrive on the main thread. Disposables, the OAuth client and the service connections
 * live until destroy() releases them.
 */
package com.norletor.smartsignin.managers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils

import androidx.fragment.app.Fragment

import com.google.android.gms.common.util.CollectionUtils
import com.norletor.chrome.aidl.IChromeControl
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.smartid.client.SmartIdBoardClient
import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.smartsignin.CHROME_CONNECTION_TIME_OUT
import com.norletor.smartsignin.R
import com.norletor.smartsignin.UserCache
import com.norletor.smartsignin.analytics.IAnalytics
import com.norletor.smartsignin.clients.BoardAccountInfo
import com.norletor.smartsignin.clients.ERROR_ACCOUNT_NOT_FOUND
import com.norletor.smartsignin.clients.ISmartIdApi
import com.norletor.smartsignin.clients.ISmartIdListener
import com.norletor.smartsignin.clients.Idp
import com.norletor.smartsignin.clients.OAuthSmartIdClient
import com.norletor.smartsignin.clients.UserAccountManager
import com.norletor.smartsignin.clients.WeakSmartIdListener
import com.norletor.smartsignin.clients.WebLog
import com.norletor.smartsignin.clients.overrides.SmartAuthorizationService
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.AndroidUserInfo
import com.norletor.smartsignin.pojo.User
import com.norletor.smartsignin.pojo.UserPair
import com.norletor.smartsignin.pojo.UserToken
import com.norletor.smartsignin.service.UserServiceConnection
import com.norletor.smartsignin.usersignin.mobile.smartid.data.TokenPollResult
import com.norletor.smartsignin.utils.EventLog
import com.norletor.smartsignin.utils.PersistentStorage
import com.norletor.smartsignin.utils.PersonalizationError
import com.norletor.smartsignin.utils.ServiceConnector
import com.norletor.smartsignin.utils.Utils
import com.norletor.smartsignin.utils.getUserEntitlementsWithToken
import com.norletor.smartsignin.utils.toLowerCaseString
import com.norletor.smartsignin.utils.network.NetworkAvailability
import com.norletor.userservice.IUserEntitlementListener
import com.norletor.userservice.IUserService
import com.norletor.userservice.UserEntitlement

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import net.openid.appauth.AppAuthConfiguration

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import timber.log.Timber

/**
 * Keeps per-instance state for the sign-in flows, but the current-user cache is the companion's
 * userCache, so every instance shares it.
 */
class UserManager(internal val context: Context, internal val analytics: IAnalytics) : IUserManager {

    internal val personalizationService = SMARTPersonalizationService.create(context)
    internal val disposables = CompositeDisposable()
    private val eventLog = EventLog()
    private val smartRegion = SMARTRegionManager(context)
    internal val smartIdBoardClient: SmartIdBoardClient = SmartIdBoardClient(context)
    private var userServiceConnection: UserServiceConnection? = UserServiceConnection(context)
    internal lateinit var userServiceObservable: Observable<IUserService>
    /**
     * Holds weak references, so a listener that nothing else keeps alive stops getting callbacks
     * once it is collected.
     */
    private val listeners = ArrayList<WeakReference<IUserManagerListener>>()
    /**
     * Released by destroy(); set(null) there disposes any pending delay subscription.
     */
    internal val signInDelayDisposable = SerialDisposable()
    // Held strongly here: the client gets it only through a WeakSmartIdListener.
    private val smartIdListener: ISmartIdListener = SmartIdAuthorizationListener(this)

    /**
     * Replaced by createClient(), which closes the previous client first; it stays null until
     * createClient() runs.
     */
    var oAuthSmartIdClient: OAuthSmartIdClient? = null

    /**
     * Holds the current sign-in or sign-out subscription, so createClient(), signOut() and
     * destroy() can cancel a flow still in progress.
     */
    var switchUserDisposable: Disposable? = null

    private var userChanging = false
    private var chromeService: ServiceConnector? = null
    internal var cachedUserId: String? = null
    internal var cachedBoardId: String? = null
    private val errorCtrl = ErrorController(context)
    /**
     * Set by showNfcUiAfterUserLogin() and read with getAndSet(false) in loginOnUserAuthorized(),
     * so the request reaches one login only.
     */
    private val showNfcUiAfterUserLogin = AtomicBoolean(false)
    /**
     * A SerialDisposable: each new browser-clearing run disposes the one before it.
     */
    private val clearBrowserDisposable = SerialDisposable()

    /**
     * Does nothing unless the process runs as the owner user. It sends a cleanup broadcast limited
     * to the browser package, with both clean flags set, and then an implicit broadcast. Any
     * throwable is logged and not rethrown.
     */
    val cleanUpAfterSignIn: () -> Unit = { if (SMARTUserHandle.isOwnerUser()) {
        try {
            context.sendBroadcast(Intent("com.norletor.intent.action.CLEANUP").apply {
                putExtra("clean_site_settings", true)
                putExtra("clean_bookmarks", true)
                setPackage("org.chromium.chrome")
            })
            context.sendBroadcast(Intent("com.norletor.cleanup.chromium.REMOVE_USER_DATA"))
            Timber.d("Clean up after sign in intent sent to Chrome.")
        } catch (e: Throwable) {
            Timber.e(e, "Error sending clean up after sign in intent.")
        }
    } }

    init {
        // Must be assigned before getCurrentUser() below, which subscribes to this observable
        // whenever userCache has no user.
        userServiceObservable = userServiceConnection!!.connect()
        // Both subscriptions only fill the ids used as fallbacks in sign-out failure analytics;
        // signOut() clears them and destroy() disposes them.
        disposables.add(getCurrentUser().subscribe({ cachedUserId = it.id }, { it.printStackTrace() }))
        disposables.add(smartIdBoardClient.accountId.subscribe({ cachedBoardId = it }, { it.printStackTrace() }))

        // The browser control service connects only for the owner user, so tryClearBrowser() needs
        // chromeService to exist and that holds only on the owner user.
        if (SMARTUserHandle.isOwnerUser()) {
            chromeService = ServiceConnector()
            chromeService!!.initializeService(context, "org.chromium.chrome", "com.norletor.chrome.services.ChromeControlService")
        }
    }

    /**
     * Issued time is the current clock, and expiry adds expiresIn seconds in milliseconds:
     * expiresIn 3600 gives now + 3,600,000 ms. Board fields fall back to empty strings when the
     * client or its board info is null.
     */
    private fun pollTokenToUserToken(token: TokenPollResult): UserToken {
        val accountId = oAuthSmartIdClient?.boardAccountInfo?.accountId ?: ""
        val kId = oAuthSmartIdClient?.boardAccountInfo?.kId ?: ""
        val privateKey = oAuthSmartIdClient?.boardAccountInfo?.privateKey ?: ""

        return UserToken(token.accessToken,
                token.refreshToken,
                System.currentTimeMillis(),
                System.currentTimeMillis() + 1000 * token.expiresIn,
                accountId, kId, privateKey)
    }

    fun performMobileSignIn(token: TokenPollResult) {
        Timber.d("performing mobile sign in.")
        // The converted token goes through BoardAccountToUserTokenFunction with the client's board
        // account info and then into the sign-in flow without a progress indicator, so
        // oAuthSmartIdClient must already exist.
        val userToken = pollTokenToUserToken(token)
        performSignInWithTokenInfo(oAuthSmartIdClient!!.boardAccountInfoSingle.map(BoardAccountToUserTokenFunction(userToken)), false)
    }

    private fun verifyUser(user: String, password: String): Boolean {
        return try {
            // Any exception counts as an invalid account, so that candidate drops out of conflict
            // resolution.
            personalizationService.userIsValid(user, password)
        } catch (e: Exception) {
            Timber.e(e, "Exception calling userIsValid.")
            false
        }
    }

    private fun getSignInDate(user: String): Long {
        return try {
            // A failed lookup returns 0, which ranks that account as the oldest sign-in.
            personalizationService.getUserLastLoggedInTime(user)
        } catch (e: Exception) {
            Timber.e(e, "Exception calling getUserLastLoggedInTime.")
            0L
        }
    }

    // Picks the valid account that signed in most recently.
    private fun resolveLocalAccountConflict(users: List<UserPair>): UserPair {
        // Starts from the first entry, which is the primary account, so it wins when no account
        // verifies. When it verifies, its own date becomes the bar. Example with all valid: A=100,
        // B=200, C=150 gives bar 100, then B (200 > 100), and C loses (150 < 200). On a tie the
        // earlier entry stays.
        var latestUser = users[0]
        var lastSignInDate = 0L

        for (user in users) {
            if (verifyUser(user.name, user.password)) {
               val signInDate = getSignInDate(user.name)
               if(latestUser !== user) {
                   if (signInDate > lastSignInDate) {
                       lastSignInDate = signInDate
                       latestUser = user
                   }
               } else {
                   lastSignInDate = signInDate
               }
            }
        }

        return latestUser
    }

    internal fun getEntitlement(user: AndroidUser, token: String?): Single<AndroidUserInfo> {
        // A null token fails at once without a network call. Otherwise entitlements are fetched
        // with a fresh random UUID string in lower case and combined with the user by
        // EntitlementToUserInfoFunction.
        return if (token == null) Single.error<AndroidUserInfo>(SignInAuthorizationException("SIGNAPP_0502")) else
        getUserEntitlementsWithToken(context, token, UUID.randomUUID().toLowerCaseString())
                .map(EntitlementToUserInfoFunction(user))
    }

    private fun checkLocalAccountConflict(user: AndroidUser): AndroidUser {
        // With no migrated list the user comes back unchanged and nothing is verified.
        val lacsMigrated = user.lacsMigrated ?: return user

        val users = ArrayList<UserPair>()
        // The user's own credentials come first, so resolveLocalAccountConflict() falls back to
        // them.
        users.add(UserPair(user.username, user.password))

        for(localAccount in lacsMigrated) {
            // Entries without both a username and a password are skipped and never take part.
            if (!TextUtils.isEmpty(localAccount.username) && !TextUtils.isEmpty(localAccount.password)) {
                users.add(UserPair(localAccount.username, localAccount.password))
            }
        }

        val result = resolveLocalAccountConflict(users)

        // Only the credentials change; the board id is copied from the incoming user.
        val fixedUser = AndroidUser(result.name, result.password)
        fixedUser.boardId = user.boardId
        return fixedUser
    }

    fun resolveAndRegisterAccountConflict(user: AndroidUser, token: String?): Single<AndroidUser> {

        // Conflict handling runs only when every one of these four fields is set; in all other
        // cases the user passes through unchanged as a Single.
        if (!TextUtils.isEmpty(user.username)
                && !TextUtils.isEmpty(user.password)
                && !TextUtils.isEmpty(user.boardId)
                && !CollectionUtils.isEmpty(user.lacsMigrated)) {

            val fixedUser = checkLocalAccountConflict(user)

            return getUserAccountManager()
                    .flatMap(AccountConflictRegistration(token!!, user, fixedUser))
        }

        return Single.just(user)
    }

    fun performSignInNfcFlow(androidUser: com.norletor.smartsignin.nfc.services.cloud.AndroidUser, showProgress: Boolean, resultHandler: ((Boolean) -> Unit)? = null) {
        // The NFC user becomes a UserToken through the board account info, and the browser is
        // cleared before sign-in.
        BoardAccountInfo.getBoardAccountInfo(smartIdBoardClient).map(NfcAndroidUserToUserTokenFunction(androidUser)).apply {
            performSignInClearingBrowser(this, showProgress, resultHandler)
        }
    }

    private fun clearBrowser(chromeBinder: IBinder): Single<Boolean> {
        // The Single completes through ClearCookiesCallback, which gets the emitter; a remote
        // exception thrown synchronously fails the Single straight away.
        return Single.create<Boolean> {
            val chromeControl = IChromeControl.Stub.asInterface(chromeBinder)
            try {
                chromeControl.removeAllCookies(ClearCookiesCallback(it))
            } catch(e: Exception) {
                it.onError(e)
            }
        }
    }

    private fun tryClearBrowser(): Flowable<Boolean> {
        // Waits for service emissions until BinderPresenceCheck accepts one (takeUntil includes
        // that item), keeps only the last, and clears cookies through its binder. The timeout
        // covers both the connection wait and the clearing.
        return chromeService!!.getServiceFlowable()
                .takeUntil(BinderPresenceCheck)
                .takeLast(1)
                .flatMap { clearBrowser(it.get()).toFlowable() }
                .timeout(CHROME_CONNECTION_TIME_OUT, TimeUnit.SECONDS)
                .doOnError { Timber.e(it, "Error clearing browser cache.") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun performSignInClearingBrowser(token: Single<UserToken>, showProgress: Boolean, resultHandler: ((Boolean) -> Unit)? = null) {
        // Sign-in starts only after the browser clearing emits; if clearing fails or times out,
        // sign-in is never attempted and listeners get an error instead.
        tryClearBrowser().subscribe({
            performSignInWithTokenInfo(token, showProgress, resultHandler)
        }, { error ->
            Timber.e(error, "Error clearing browser cache.")
            notifyErrorToListeners(SignInAuthorizationException("SIGNAPP_1100"))
        }).also { clearBrowserDisposable.set(it) }
    }

    private fun performSignInWithTokenInfo(token: Single<UserToken>, showProgress: Boolean, resultHandler: ((Boolean) -> Unit)? = null) {
        Timber.d("Start signing in with user info.")
        if (showProgress)
            // Progress goes through the strongly held listener field, which is not the weak
            // wrapper handed to the client.
            smartIdListener.onAuthorizing()
        // Set for the length of the flow and reset on both success and error.
        userChanging = true
        switchUserDisposable = getUserAccountManager()
                .flatMap(SignInWithTokenInfoFlow(token, this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    userChanging = false
                    notifyUserChangedToListeners()
                    resultHandler?.invoke(true)
                }, {
                    userChanging = false

                    Timber.d(it, "Error when getting user account info.")
                    // Every failure is mapped to a SignInAuthorizationException before listeners
                    // see it. An authorization error is replaced by a connectivity code when the
                    // device is offline. A timeout gets its own code. Anything else is wrapped
                    // with its message.
                    when {
                        it is SignInAuthorizationException ->
                            when {
                                NetworkAvailability(context).isNotConnected() -> notifyErrorToListeners(SignInAuthorizationException("SIGNAPP_0507"))
                                else -> notifyErrorToListeners(it)
                            }
                        it is TimeoutException -> notifyErrorToListeners(SignInAuthorizationException("SIGNAPP_0503"))
                        else -> notifyErrorToListeners(SignInAuthorizationException(it.message))
                    }
                    resultHandler?.invoke(false)
                })
    }

    override fun addListener(listener: IUserManagerListener) {
        listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: IUserManagerListener) {
        // Compares by identity, so only the exact listener instance that was added is removed.
        listeners.removeAll { it.get() === listener }
    }

    fun notifyUserChangingToListeners() {
        listeners.forEach { it.get()?.onUserChanging() }
    }

    private fun notifyUserChangedToListeners() {
        listeners.forEach { it.get()?.onUserChanged() }
    }

    fun notifyCancelledToListeners() {
        listeners.forEach { it.get()?.onUserChangingCancelled() }
    }

    internal fun notifyErrorToListeners(ex: SignInAuthorizationException) {
        listeners.forEach { it.get()?.onError(ex) }
        // Listeners hear about the error first; the ErrorController gets it 500 ms later on the
        // main thread, whatever thread called this.
        Handler(Looper.getMainLooper()).postDelayed({ errorCtrl.onError(ex) }, 500)
    }

    fun createClient(intent: Intent? = null) {
        // Cancels an in-flight sign-in and closes the old client before a new one replaces it.
        switchUserDisposable?.dispose()
        oAuthSmartIdClient?.close()

        val smartRegionURL = smartRegion.getURL("id")
        // Without a region URL no client is created, and listeners are told through the error path
        // instead of an exception being thrown.
        if (smartRegionURL == null) {
            val cause = Throwable("SmartRegion is not responding.")
            notifyErrorToListeners(SignInAuthorizationException("SIGNAPP_0201", cause))
            return
        }
        val country = AdvancedSettings.getCountry(context, DEFAULT_COUNTRY)
        val region = SMARTRegionManager(context).region
        // The global setting defaults to 1 when it has never been written.
        val locationService = Settings.Global.getInt(context.contentResolver, "enableLocationBasedServiceRegion", 1)
        val networkAvailability = NetworkAvailability(context)
        val appAuthConfig = AppAuthConfiguration.Builder().build()
        val webLog = WebLog()
        val authService = SmartAuthorizationService(context, appAuthConfig, webLog)
        // Shadows the field: the client gets only a weak wrapper, and the field keeps the real
        // listener alive.
        val smartIdListener = WeakSmartIdListener(smartIdListener)
        val persistentStorage = PersistentStorage(context, "UserSignIn")
        val primaryColor = Utils.getColorCompat(context, R.color.browserTab)
        oAuthSmartIdClient = OAuthSmartIdClient(context, networkAvailability, authService, smartIdBoardClient, smartIdListener, persistentStorage, smartRegionURL, primaryColor, eventLog, country!!, region!!, locationService, intent)
    }

    private fun getUserAccountManager(): Single<UserAccountManager> {
        // Looks up the region URL on each call. A missing URL becomes an error Single, so the
        // failure shows at subscription, unlike createClient(), which notifies listeners directly.
        val smartIdUrl = smartRegion.getURL("id")
        if (smartIdUrl == null) {
            val cause = Throwable("SmartRegion is not responding.")
            return Single.error(SignInAuthorizationException("SIGNAPP_0201", cause))
        }
        // Builds a new Retrofit client on each call, so a URL change is picked up by the next
        // flow.
        val api = Retrofit.Builder()
                .baseUrl(smartIdUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(WebLog.WebLogInterceptor()).build())
                .build()
                .create(ISmartIdApi::class.java)
        return Single.just(UserAccountManager(api))
    }

    fun showNfcUiAfterUserLogin() {
        showNfcUiAfterUserLogin.set(true)
    }

    val canShowNfcUiAfterUserLogin: Boolean
        get() = personalizationService.userOptions?.let {
            it.classLoader = UserEntitlement::class.java.classLoader
            it.getBoolean(KEY_SHOW_NFC_UI)
                    .also { _ -> it.remove(KEY_SHOW_NFC_UI) }
        } ?: false

    override fun signIn(fragment: Fragment, idp: Idp?) {
        // Does nothing before createClient(); a null idp becomes Idp.NONE.
        oAuthSmartIdClient?.signIn(fragment, idp ?: Idp.NONE)
    }

    override fun signOut() {
        Timber.d("Start signing out")
        oAuthSmartIdClient?.signOut()
        notifyUserChangingToListeners()
        // A sign-in still in flight is cancelled before the sign-out subscription replaces it.
        switchUserDisposable?.dispose()

        switchUserDisposable = userServiceObservable.subscribe({ userService ->
            userService.addUserChangeListener(SignOutUserChangeListener(this), "SignInApp")
            analytics.unregisterEnablingEntitlement()
            userService.signOut()
            // clear() disposes the cached-id subscriptions but leaves the composite usable, unlike
            // dispose() in destroy().
            disposables.clear()
        }, {
            // Falls back to placeholder ids when the init subscriptions never filled them.
            analytics.trackSignOutFailed(cachedUserId
                    ?: "no_user_id", cachedBoardId
                    ?: "no_board_id", it.toString())
            Timber.e(it.toString())
            notifyErrorToListeners(SignInAuthorizationException(it))
        })
    }

    override fun cancelPendingAutoLogin() {
        personalizationService.cancelPendingAutoLogin()
    }

    fun destroy() {
        Timber.d("Destroying UserManager")
        // dispose() makes the composite reject later additions, so this instance should not be
        // used after destroy().
        disposables.dispose()
        switchUserDisposable?.dispose()
        oAuthSmartIdClient?.close()
        userServiceConnection?.disconnect()
        userServiceConnection = null
        signInDelayDisposable.set(null)
        chromeService?.closeService(context)
        clearBrowserDisposable.set(null)
    }

    fun getCurrentUser(): Single<User> {
        // The companion cache answers first. Otherwise the first user service emitted is mapped by
        // CurrentUserFunction and the result is cached for every instance.
        return userCache.userInfo?.let { Single.just(it) } ?: userServiceObservable
                .take(1)
                .singleOrError()
                .subscribeOn(Schedulers.io())
                .flatMap(CurrentUserFunction)
                .doOnSuccess { userCache.userInfo = it }
    }

    fun removeListener(listener: IUserEntitlementListener, userService: IUserService) {
        // Removal is posted to the main looper, and failures are only logged.
        Handler(context.mainLooper).post {
            try {
                userService.removeUserEntitlementListener(listener)
            } catch (e: Exception) {
                Timber.d(e, "Exception removing user entitlement listener.")
            }
        }
    }

    /**
     * Joins the current epoch milliseconds and a random long as decimal text. A negative random
     * value keeps its minus sign: 1234 and -5 give "1234-5".
     */
    fun createAndroidPassword(): String = String.format("%d%d", Date().time, SecureRandom().nextLong())

    fun writeSignInDelay(delay: Long): Completable = Completable.fromAction {
        // Writes only when the Completable is subscribed.
        Settings.Global.putLong(context.contentResolver, "com.norletor.smartsignin.signindelay", delay)
    }

    private fun createAndRegisterUser(userToken: UserToken?): Flowable<AndroidUser>? {
        // The token passed in takes priority; otherwise the client's stored token is used; with
        // neither, the method returns null instead of a Flowable.
        val oauthToken = userToken?.accessToken ?: (oAuthSmartIdClient?.userToken
        ?: return null).accessToken

        // The space check comes before any network call, so a full disk fails without contacting
        // the server.
        if (!isEnoughFreeSpaceToCreateUser()) {
            return Flowable.error<AndroidUser>(Throwable("SIGNAPP_0202"))
        }

        return getUserAccountManager()
                .flatMap(AccountToRegisteredUserFunction(oauthToken, this))
                .toFlowable()
    }

    fun shouldRetryOnAuthenticationError(e: Throwable, userToken: UserToken?): Flowable<AndroidUser> {
        // An authorization error passes through unchanged. Other errors are matched by exact
        // message text: the personalization messages for codes -1 to -5 and the account-not-found
        // message lead to creating and registering a new user, and anything else is logged and
        // rethrown.
        return when (e) {
            is SignInAuthorizationException -> Flowable.error{ e }
            else -> when(e.message) {
                PersonalizationError.getPersonalizationErrorMessageFromCode(-2),
                PersonalizationError.getPersonalizationErrorMessageFromCode(-1),
                PersonalizationError.getPersonalizationErrorMessageFromCode(-3),
                PersonalizationError.getPersonalizationErrorMessageFromCode(-4),
                PersonalizationError.getPersonalizationErrorMessageFromCode(-5) -> {
                    Timber.d("Error: user name or password error, code SIGNAPP_0205, SIGNAPP_0206, SIGNAPP_0203. Creating a new one")
                    createAndRegisterUser(userToken)!!
                }
                ERROR_ACCOUNT_NOT_FOUND -> {
                    Timber.d("User does not exist on SmartID. Creating a new one...")
                    createAndRegisterUser(userToken)!!
                }
                else -> {
                    eventLog.error(ACTION_SIGN_IN, mapOf(KEY_CODE to (e.message
                            ?: "Unknown reason")))
                    Flowable.error{ e }
                }
            }
        }
    }

    fun loginOnUserAuthorized(androidUserInfo: AndroidUserInfo, userToken: UserToken?): Completable {
        // Without a token nothing is logged in, and the error is deferred to subscription.
        if (userToken == null) {
            return Completable.error { Throwable("Unable to retrieve the user token") }
        }

        val user = androidUserInfo.user
        val entitlement = androidUserInfo.entitlement

        val bundle = Bundle()
        // Reading the flag also resets it, so it applies to this login only.
        bundle.putBoolean(KEY_SHOW_NFC_UI, showNfcUiAfterUserLogin.getAndSet(false))
        bundle.putString(KEY_ACCESS_TOKEN, userToken.accessToken)
        bundle.putString(KEY_REFRESH_TOKEN, userToken.refreshToken)
        bundle.putLong(KEY_ISSUED, userToken.issued)
        bundle.putLong(KEY_EXPIRES, userToken.expiry)
        bundle.putString(KEY_SCOPE, "profile.board content.board session.board")
        bundle.putString(KEY_BOARD_ACCOUNTID, userToken.boardAccountId)
        bundle.putString(KEY_BOARD_KID, userToken.boardKId)
        bundle.putString(KEY_BOARD_PRIVATEKEY, userToken.boardPrivateKey)
        bundle.putParcelable("userEntitlement", entitlement)

        // Login runs right away when this method is called, not when the returned Completable is
        // subscribed; only the result reporting is deferred.
        val status = personalizationService.login(user.username, user.password, bundle)

        return if (status == 0) {
            eventLog.success(ACTION_SWITCH_ACCOUNT, mapOf(
                    KEY_ISSUED to userToken.issued.toString(),
                    KEY_EXPIRES to userToken.expiry.toString(),
                    KEY_SCOPE to "profile.board content.board session.board"))

            analytics.trackSignInSuccess(user.username, user.boardId ?: "no_board_id")
            Completable.complete()
        } else {
            // The error message is resolved and the event logged when the Completable is
            // subscribed.
            Completable.error {
                val msg = PersonalizationError.getPersonalizationErrorMessageFromCode(status)
                val params = mapOf(KEY_CODE to String.format("%d", status), KEY_MESSAGE to msg)
                eventLog.error(ACTION_SWITCH_ACCOUNT, params)
                Throwable(msg)
            }
        }
    }

    /**
     * Needs strictly more than 104,857,600 usable bytes; exactly 100 MiB free fails the check.
     */
    private fun isEnoughFreeSpaceToCreateUser() =
            context.filesDir.usableSpace - MINIMUM_FREE_SPACE_TO_CREATE_USER > 0

    fun handleAuthResponse(intent: Intent?) {
        intent?.let { oAuthSmartIdClient?.handleAuthorizationResponse(it) }
    }

    fun obtainAndroidUser(androidUser: AndroidUser): Completable {
        // When the service asks for a user to be recycled, that user is removed before the new one
        // is created; otherwise creation happens directly.
        return if (!personalizationService.needUserRecycle()) createAndroidUser(androidUser)
        else removeAndroidUser().andThen(createAndroidUser(androidUser))
    }

    private fun createAndroidUser(androidUser: AndroidUser): Completable {
        // fromCallable defers creation until subscription; a non-zero status becomes an error
        // through processStatus().
        return Single.fromCallable {
            personalizationService.createUser(androidUser.username, androidUser.password)
        }.flatMapCompletable { processStatus(ACTION_CREATE_ANDROID_USER, it) }
    }

    private fun removeAndroidUser(): Completable {
        return Single.fromCallable {
            // The removal call runs first and its status is held for USER_RECYCLE_DELAY_SEC (2 s)
            // before being checked, which gives that much time before createAndroidUser() starts.
            personalizationService.removeUser(personalizationService.recyclebleUserName)
        }.delay(USER_RECYCLE_DELAY_SEC, TimeUnit.SECONDS)
                .flatMapCompletable { processStatus(ACTION_REMOVE_ANDROID_USER, it) }
    }

    private fun processStatus(title: String, statusCode: Int): Completable {
        // Status 0 is success; any other value is logged with its numeric code and the mapped
        // message, then raised as an error.
        return if (statusCode == 0) {
            Completable.complete()
        } else {
            val msg = PersonalizationError.getPersonalizationErrorMessageFromCode(statusCode)
            val params = mapOf(KEY_CODE to String.format("%d", statusCode), KEY_MESSAGE to msg)
            eventLog.error(title, params)
            Completable.error(Throwable(msg))
        }
    }

    fun openAccountProfile() {
        try {
            val smartIdUrl = smartRegion.getURL("myaccount")
            val location = smartRegion.region

            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.my_account_url, smartIdUrl, location)))
            // Needed because the activity is started from a Context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Timber.e(e, "Exception opening account profile.")
        }
    }

    companion object {
        private const val ACTION_SIGN_IN = "signInFailed"
        private const val ACTION_SWITCH_ACCOUNT = "switchAndroidAccount"
        private const val ACTION_CREATE_ANDROID_USER = "createAndroidUser"
        private const val ACTION_REMOVE_ANDROID_USER = "removeAndroidUser"

        // Log keys
        private const val KEY_ACCESS_TOKEN = "accessToken"
        /**
         * These keys also name the extras in the Bundle passed to personalizationService.login(),
         * and KEY_SHOW_NFC_UI is read back by canShowNfcUiAfterUserLogin.
         */
        private const val KEY_REFRESH_TOKEN = "refreshToken"
        private const val KEY_ISSUED = "issued"
        private const val KEY_EXPIRES = "expires"
        private const val KEY_SCOPE = "scope"
        private const val KEY_BOARD_ACCOUNTID = "boardAccountId"
        private const val KEY_BOARD_KID = "boardKId"
        private const val KEY_BOARD_PRIVATEKEY = "boardPrivateKey"
        private const val KEY_CODE = "code"
        private const val KEY_MESSAGE = "message"
        private const val KEY_SHOW_NFC_UI = "show_nfc_ui"
        private const val DEFAULT_COUNTRY = "US"
        private const val USER_RECYCLE_DELAY_SEC = 2L
        private const val MINIMUM_FREE_SPACE_TO_CREATE_USER = 100 * 1024 * 1024L // 100 mb
        /**
         * Lives in the companion, so the cached user survives across UserManager instances in the
         * same process.
         */
        val userCache: UserCache = UserCache()
    }

    object Constants {
        const val cleanupDelay = 4000L
    }
}
