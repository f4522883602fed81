/*
 * Application class that boots the sign-in process: it sets up crash reporting and logging,
 * installs a global RxJava error handler, starts the inactivity timer and starts the services.
 * User-side services start at once when setup is already complete; otherwise they start on a local
 * broadcast announcing setup completion. The user manager and analytics object are lazily created,
 * synchronized singletons that other components reach through this object. Non-owner users get
 * entitlement tracking and a delayed progress-window hide. The default user gets a receiver that
 * reacts to user switches.
 */
package com.norletor.smartsignin

import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.kappiq.shareusagedata.BoardConfiguration
import com.norletor.smartsignin.analytics.Analytics
import com.norletor.smartsignin.analytics.INamedEventTracker
import com.norletor.smartsignin.analytics.MixPanelTracker
import com.norletor.smartsignin.analytics.NullTracker
import com.norletor.smartsignin.lockscreen.service.LockScreenService
import com.norletor.smartsignin.managers.IInactivityManager
import com.norletor.smartsignin.managers.InactivityManager
import com.norletor.smartsignin.managers.UsbRemountManager
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.core.UiService
import com.norletor.smartsignin.service.CCBButtonService
import com.norletor.smartsignin.service.CCBButtonServiceProxy
import com.norletor.smartsignin.service.UserService
import com.norletor.smartsignin.utils.setupCompleted
import com.norletor.userserviceclient.UserServiceConnection

import io.reactivex.disposables.SerialDisposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.SocketException
import java.util.UUID

import android.accounts.OperationCanceledException
import io.reactivex.exceptions.UndeliverableException

import timber.log.Timber

class SmartSignInApp : Application() {

  override fun onCreate() {
    super.onCreate()

    val isFabricEnabled = initCrashReporting()
    Timber.plant(ReleaseTree(isFabricEnabled))

    Timber.d("SmartSignIn Started.")

    RxJavaPlugins.setErrorHandler { t ->
      val e = if (t is UndeliverableException) t.cause else t
      when (e) {
        is IOException, is SocketException -> {
           // fine, irrelevant network problem or API that throws on cancellation
        }
        is InterruptedException -> {
           // fine, some blocking code was interrupted by a dispose call
        }
        is NullPointerException, is IllegalArgumentException -> {
           // that's likely a bug in the application
          Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
        }
        is IllegalStateException -> {
           // that's a bug in RxJava or in a custom operator
          Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e)
        }
        is OperationCanceledException -> {}
        else -> {
          Timber.e(e, "Undeliverable exception received, not sure what to do")
        }
      }
    }

    val context:Context = this@SmartSignInApp

    inactivityManager = InactivityManager(context)
    // The timer starts before the setup check, so it runs whether or not setup has completed.
    inactivityManager.restartAutoSignOutTimer(false)

    if (context.setupCompleted()) {
      //Setup is already completed, just start the services
      setupUserServices(context)
    } else {
      // This goes through LocalBroadcastManager, so only in-process local broadcasts reach it; the
      // receiver unregisters itself after the first matching one.
      LocalBroadcastManager.getInstance(context).registerReceiver(setupCompletedReceiver,
          IntentFilter("com.norletor.smartsignin.receiver.SETUP_COMPLETED_ACTION"))
    }
    // The lock screen service starts in both branches, even while setup is still pending.
    startLockScreenService()
  }

  private fun startLockScreenService() {
    try {
      startService(Intent(this@SmartSignInApp, LockScreenService::class.java))
    } catch (e: Exception) {
      Timber.e(e, "Exception starting lockscreen service.")
    }
  }

  private fun setupUserServices(context: Context) {
    startUserService()
    startCCBService()
    if (NfcUi.isFeatureAllowed(context)) {
      UiService.startService(context, false)
    }

    // This is assigned before userManager is read on the next line, so a first read there makes
    // the lazy property return this same instance.
    privateUserManager = UserManager(context, analyticsObject)
    ccbButtonServiceProxy = CCBButtonServiceProxy(context, userManager)
    usbRemountManager = UsbRemountManager.create(context)

    registerUserChangeListener()
    registerEnablingEntitlement()

    if (!SMARTUserHandle.isOwnerUser()) {
      // This reads a global setting that defaults to 0 when absent, and passes it as the delay for
      // hiding the owner's progress window.
      val signInDelay = Settings.Global.getLong(context.contentResolver, SIGN_IN_DELAY_PREF_KEY, 0)
      Timber.d("sign in delay is %d", signInDelay)
      CCBButtonService.hideProgressWindow(context, SMARTUserHandle.OWNER, signInDelay)
    }
  }

  /**
   * This is an inner class so it can call setupUserServices and reach the setupCompletedReceiver
   * field; the action is checked again even though the filter already matches it.
   */
  inner class SetupCompletedReceiver:BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if ("com.norletor.smartsignin.receiver.SETUP_COMPLETED_ACTION" == intent.action) {
        setupUserServices(context)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(setupCompletedReceiver)
      }
    }
  }

  private lateinit var privateUserManager: UserManager
  /**
   * These are assigned only in setupUserServices, so they stay unset until setup has completed.
   */
  private lateinit var ccbButtonServiceProxy: CCBButtonServiceProxy
  private var usbRemountManager: UsbRemountManager? = null
  lateinit var inactivityManager: IInactivityManager
    private set

  /**
   * This is assigned only for the default user, inside registerUserChangeListener.
   */
  private lateinit var userChangedReceiver: BroadcastReceiver

  /**
   * Both getters lock this application instance, and the lock is reentrant, so userManager's
   * initializer can read analyticsObject without blocking.
   */
  @get:Synchronized
  val userManager: UserManager by lazy {
    createUserManager()
  }
  @get:Synchronized
  val analyticsObject: Analytics by lazy {
    createAnalyticsObject()
  }

  private val entitlementDisposable = SerialDisposable()

  private val setupCompletedReceiver = SetupCompletedReceiver()

  internal fun createUserManager(): UserManager {
    // This reuses the instance assigned by setupUserServices if there is one; otherwise it builds
    // one, which also forces analyticsObject to initialize.
    if (!this::privateUserManager.isInitialized) {
      privateUserManager = UserManager(this, analyticsObject)
      Timber.d("User manager is not yet setup, creating new instance.")
    }
    return privateUserManager
  }

  internal fun createAnalyticsObject(): Analytics {
    if (!this::privateAnalyticsObject.isInitialized) {
      val context: Context = this
      // When data-usage sharing is reported as off, the no-op NullTracker is used, so analytics
      // calls do nothing.
      val tracker: INamedEventTracker = if (!AdvancedSettings.isShareDataUsageEnabled(context, false)) NullTracker else MixPanelTracker(context)
      // A new random token is made each time the object is built, which is once per process
      // because the result is cached.
      val token = UUID.randomUUID()
      privateAnalyticsObject = Analytics(tracker, token)
      Timber.d("Analytics object is not yet setup, creating new instance.")
    }
    return privateAnalyticsObject
  }

  val isNfcV1: Boolean by lazy {
    NfcUi.isKansasNfcAllowed()
  }

  val isNfcV2: Boolean by lazy {
    // This depends on isNfcV1 being read first, so at most one of the two flags is ever true.
    isAndroidNfcEnabled(this)
  }

  private fun isAndroidNfcEnabled(context: Context): Boolean {
    // To ensure we never show Android NFC when Kansas NFC is enabled
  return if (isNfcV1) {
      false
    } else {
      (NfcUi.isAndroidNfcAllowed(context))
    }
  }

  private fun registerEnablingEntitlement() {
    if (!SMARTUserHandle.isOwnerUser()) {
      UserServiceConnection.initUserServiceConnection(applicationContext)
      // Each state emitted on the io scheduler either logs an error or hands its entitlement to
      // analytics.
      val entitlementSubscription = UserServiceConnection.getInstance().entitlementSubject
          .subscribeOn(Schedulers.io())
          .subscribe({ state ->
            if (state.isError) {
              Timber.d("Cannot get user entitlement for usage tracking.")
            } else {
              analyticsObject.registerEnablingEntitlement(state.entitlement)
            }
          }, { t ->
            Timber.d(t, "Exception getting user entitlement for usage tracking.")
          })
      // SerialDisposable disposes any previous subscription on set, so only one entitlement
      // subscription is alive at a time; the owner user instead gets entitlement tracking
      // unregistered.
      entitlementDisposable.set(entitlementSubscription)
    } else {
      analyticsObject.unregisterEnablingEntitlement()
    }
  }

  private fun registerUserChangeListener() {
    // Listen for switch user so that we can kill Mirror if running.
    if (!SMARTUserHandle.isDefaultUser()) {
      return
    }

    userChangedReceiver = object: BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
          Intent.ACTION_USER_FOREGROUND -> {
            Timber.d("Default moved to foreground")
            // Entitlement tracking is unregistered whenever the default user returns to the
            // foreground.
            analyticsObject.unregisterEnablingEntitlement()
          }
          Intent.ACTION_USER_BACKGROUND -> {
            Timber.d("Switching user, killing SMART Mirror.")
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            try {
              // forceStopPackage is reached by reflection because it is not part of
              // ActivityManager's public API; any failure to find or call it is logged at info
              // level and ignored.
              val forceStopPackage = am.javaClass.getDeclaredMethod("forceStopPackage", String::class.java)
              forceStopPackage.isAccessible = true
              forceStopPackage.invoke(am, "com.norletor.smartmirror")
            } catch (e: Exception) {
              Timber.i(e, "Cannot stop mirror app.")
            }
          }
        }
      }
    }

    // Register to receive messages.
    val filter = IntentFilter()
    filter.addAction(Intent.ACTION_USER_FOREGROUND)
    filter.addAction(Intent.ACTION_USER_BACKGROUND)
    // This is registered on the application context, so the receiver lives as long as the process.
    applicationContext.registerReceiver(userChangedReceiver, filter)
  }

  private fun startCCBService() {
    try {
      // Exceptions from startService are logged and swallowed, so one failed start does not stop
      // the rest of setupUserServices.
      startService(Intent(this@SmartSignInApp, CCBButtonService::class.java))
      Timber.d("Started CCButtonService.")
    } catch (e: Exception) {
      Timber.e(e, "Exception while starting CCBButtonService.")
    }
  }

  private fun startUserService() {
    try {
      startService(Intent(this@SmartSignInApp, UserService::class.java))
      Timber.d("Started user service.")
    } catch (e: Exception) {
      Timber.e(e, "Exception while starting user service.")
    }
  }

  /**
   * Init Crashlytics and return true if Crashlytics was enabled
   */
  private fun initCrashReporting(): Boolean {
    return try {
      // Any exception from the settings read or the Crashlytics calls disables collection and
      // returns false, so ReleaseTree is planted with false.
      if (AdvancedSettings.isShareDataUsageEnabled(this, true)) {
        Timber.d("Enabling Crashlytics")
        val instance = FirebaseCrashlytics.getInstance()
        instance.setCrashlyticsCollectionEnabled(true)
          // The user ID set here is a hashed build number from the board configuration, not an
          // identity of the signed-in user.
          instance.setUserId(BoardConfiguration.getHashedBuildNumber(applicationContext))
        Timber.d("Crashlytics was initialized for SmartSignIn")
        true
      } else {
        Timber.d("Crashlytics was not initialized for SmartSignIn - Disabling Crashlytics")
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        false
      }
    } catch (ex: Exception) {
      Timber.e(ex, "Share data not enabled - Disabling Crashlytics")
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
      false
    }
  }

  private lateinit var privateAnalyticsObject: Analytics
  override fun onTerminate() {
    // Reading userManager here creates an instance first if none exists yet, and then destroys it.
    userManager.destroy()
    inactivityManager.close()
    // Disposing the SerialDisposable also disposes the entitlement subscription it holds.
    entitlementDisposable.dispose()
    super.onTerminate()
  }
}
