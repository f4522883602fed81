package com.norletor.smartsignin.usersignin.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.managers.IUserManagerListener
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.usersignin.mobile.smartid.MobileClient
import com.norletor.smartsignin.usersignin.mobile.smartid.data.DeviceCode
import com.norletor.smartsignin.usersignin.mobile.smartid.data.PollTokenError
import com.norletor.smartsignin.usersignin.mobile.smartid.data.TokenPollResult
import com.norletor.smartsignin.utils.toLowerCaseString
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.UUID
import retrofit2.HttpException
import timber.log.Timber

private const val MOBILE_CLIENT_ID = "YOUR_MOBILE_CLIENT_ID"
private const val SMART_ID_API_SCOPES = "profile.board content.board session.board"
/**
 * HTTP statuses from the token poll; 428 and 403 also carry a JSON body, which is checked against
 * AUTH_PENDING and SLOW_DOWN.
 */
private const val EXPECTED_POLL_ERROR_CODE = 428
private const val SLOW_DOWN_ERROR_CODE = 403
private const val EXPIRED_ERROR_CODE = 400
private const val INVALID_DEVICE_CODE_ERROR_CODE = 410
private const val AUTH_PENDING = "authorization_pending"
private const val SLOW_DOWN = "slow_down"
private const val SIGNIN_TOKEN_EXPIRED_ERROR_CODE = "SIGNAPP_0011"

/**
 * Manager class used for handling mobile sign-in via SMART ID.
 */
class MobileSignInManager(
  context: Context,
  private val userManager: UserManager,
  private val listener: MobileManagerListener
) {
  interface MobileManagerListener {
    fun onDeviceCodeResult(deviceCode: DeviceCode)

    fun onError(e: SignInAuthorizationException)

    fun onStartSignIn()
  }

  /**
   * Created lazily on the main looper; every retry and sign-in step is posted here so
   * removeAllPostDelay can cancel them.
   */
  private var mDeviceFlowHandler: Handler? = null
  /**
   * Holds one request at a time; set() disposes the previous one, so the code request and each
   * poll replace one another.
   */
  private val getCodeDisposable = SerialDisposable()
  private val smartRegion = SMARTRegionManager(context)

  private val smartIdBaseUrl = smartRegion.getURL("id")
  private val mobileClient = MobileClient(smartIdBaseUrl!!)
  private val userManagerListener = object : IUserManagerListener {
    // Unregisters after one outcome, so later user changes don't reach this flow.
    override fun onUserChanged() {
      userManager.removeListener(this)
    }

    override fun onUserChanging() {}

    override fun onUserChangingCancelled() {}

    override fun onError(error: SignInAuthorizationException) {
      userManager.removeListener(this)
      handleSignInError(error)
    }
  }

  /**
   * Handle sign-in error event.
   *
   * @param error The cause of the error.
   */
  private fun handleSignInError(error: Throwable) {
    if (error is SignInAuthorizationException) {
      listener.onError(error)
    } else {
      listener.onError(SignInAuthorizationException(error))
    }
  }

  /**
   * Start the mobile sign-in flow by requesting a device code.
   */
  fun start() {
    // Cancels any running flow first, so calling start twice never leaves two polls alive.
    stop()
    Timber.i("start()")

    getCodeDisposable.set(null)
    removeAllPostDelay()

    getCode()
  }

  /**
   * Stops the mobile sign-in flow.
   */
  fun stop() {
    Timber.i("stop()")
    userManager.removeListener(userManagerListener)
    getCodeDisposable.set(null)
    removeAllPostDelay()
  }

  /**
   * Get the device code.
   * Called initially to start this flow, and again on retry.
   */
  private fun getCode() {
    // A fresh id per request is passed into the error, so a failure carries the id of the request
    // that caused it.
    val traceId = UUID.randomUUID().toLowerCaseString()
    val disposable =
      mobileClient
        .mobileApi
        .getDeviceAuthorization(
          traceId,
          MOBILE_CLIENT_ID,
          SMART_ID_API_SCOPES
        )
        .subscribeOn(Schedulers.io())
        .subscribe({
          Timber.i("Get code success")
          sendGetCodeSuccess(it)
          // Polling starts from the flow handler, so stop() can cancel it before it begins.
          getDeviceFlowHandler()?.post {
            // interval and expiresIn are converted from seconds to ms; a non-positive interval
            // becomes 2 s. E.g. interval 5, expiresIn 600 polls every 5000 ms until now + 600000
            // ms.
            val pollInterval = if (it.interval <= 0) 2L else it.interval
            startPolling(
              it.deviceCode, pollInterval * 1000, System.currentTimeMillis() + (it.expiresIn * 1000)
            )
          }
        }, {
          Timber.e(it, "Exception getting device code.")
          handleGetCodeError(it, traceId)
        })

    getCodeDisposable.set(disposable)
  }

  /**
   * Error handler for getting the device code.
   * Retry if not HTTP error, else propagate it to UI.
   */
  private fun handleGetCodeError(
    throwable: Throwable,
    traceId: String? = null
  ) {
    // Network and HTTP failures go to the listener; any other error retries every 2 s with no
    // retry limit.
    if (throwable is HttpException || throwable is IOException) {
      listener.onError(SignInAuthorizationException(throwable, traceId))
    } else {
      Timber.i("Not http error getting device code, retrying...")
      getDeviceFlowHandler()?.postDelayed({
        getCode()
      }, 2000)
    }
  }

  /**
   * Polling to start sign-in.
   *
   * @param deviceCode device code obtained in previous step.
   * @param interval The recommended interval between polls.
   * @param expiryTime date used to check if we need to retry or not.
   */
  private fun startPolling(
    deviceCode: String,
    interval: Long,
    expiryTime: Long
  ) {
    val traceToken = UUID.randomUUID().toLowerCaseString()
    val disposable =
      mobileClient
        .mobileApi
        .pollAccessToken(
          traceToken,
          "urn:ietf:params:oauth:grant-type:device_code",
          deviceCode,
          MOBILE_CLIENT_ID
        )
        .subscribeOn(Schedulers.io())
        .subscribe({
          Timber.i("Poll token success.")
          listener.onStartSignIn()
          startSignIn(it)
        }, {
          handlePollError(it, deviceCode, interval, expiryTime, traceToken)
        })

    // Takes the slot of the code request or the previous poll, so stop() cancels whichever is
    // active.
    getCodeDisposable.set(disposable)
  }

  private fun startSignIn(tokenResult: TokenPollResult) {
    getDeviceFlowHandler()?.post {
      // Removing first avoids a second registration if this runs again.
      userManager.removeListener(userManagerListener)
      userManager.addListener(userManagerListener)
      userManager.performMobileSignIn(tokenResult)
    }
  }

  /**
   * Remove any pending delayed post call.
   */
  private fun removeAllPostDelay() {
    mDeviceFlowHandler?.removeCallbacksAndMessages(null)
  }

  /**
   * Handle the error from polling for token.
   *
   * @param throwable cause of the error.
   * @param deviceCode the device code used for the current sign-in flow
   * @param interval the polling interval used for this sign-in flow.
   * @param expiryTime the device code expiry time.
   */
  private fun handlePollError(
    throwable: Throwable,
    deviceCode: String,
    interval: Long,
    expiryTime: Long,
    traceToken: String
  ) {
    if (throwable is HttpException) {
      // 428 with authorization_pending polls again at the same interval; 403 with slow_down adds 2
      // s each time, e.g. 5000 -> 7000 -> 9000 ms. A status whose body doesn't match is reported
      // as an error.
      val expectedPollingError = throwable.code() == EXPECTED_POLL_ERROR_CODE
      val slowDownError = throwable.code() == SLOW_DOWN_ERROR_CODE
      val expiredErrorCode = throwable.code() == EXPIRED_ERROR_CODE
      val invalidDeviceCode = throwable.code() == INVALID_DEVICE_CODE_ERROR_CODE
      if (expectedPollingError || slowDownError) {
        // Get error body and decide next polling interval
        val errorBody = throwable.response()?.errorBody()?.string()
        if (!errorBody.isNullOrEmpty()) {
          // A body that isn't a JSON object, e.g. a proxy's error page, counts as an unknown error.
          val error = try { Gson().fromJson(errorBody, PollTokenError::class.java) } catch (e: JsonSyntaxException) { null }
          val isExpecting = AUTH_PENDING == error?.error && expectedPollingError
          val isSlowDown = SLOW_DOWN == error?.error && slowDownError
          // Slow down by adding 2s to the initial interval
          if (isExpecting || isSlowDown) {
            tryPollingAgain(
              deviceCode, if (isSlowDown) (interval + 2000) else interval, expiryTime
            )
          } else {
            Timber.e("Unknown error, code: ${throwable.code()}, error message: $errorBody")
            listener.onError(SignInAuthorizationException(throwable, traceToken))
          }
        } else {
          Timber.e("Error 400, but no error body.")
          listener.onError(SignInAuthorizationException(throwable, traceToken))
        }
      } else if (expiredErrorCode || invalidDeviceCode) {
        // Report expired error code
        Timber.e("Http 400, 410 error, should be expired.")
        listener.onError(
          SignInAuthorizationException(
            SIGNIN_TOKEN_EXPIRED_ERROR_CODE, traceToken, throwable
          )
        )
      } else {
        Timber.e(
          "Unexpected http error code: %d, traceToken: %s, message: %s ",
          throwable.code(),
          traceToken,
          throwable.message()
        )
        listener.onError(SignInAuthorizationException(throwable, traceToken))
      }
    } else {
      // Non-HTTP failures retry at the same interval until expiryTime passes, then report expiry.
      Timber.e(throwable, "Not http error.")
      val currentTime = System.currentTimeMillis()
      if (currentTime > expiryTime) {
        Timber.e("Not http error and passed expiry time, error: $throwable")
        listener.onError(
          SignInAuthorizationException(
            SIGNIN_TOKEN_EXPIRED_ERROR_CODE, traceToken, throwable
          )
        )
      } else {
        tryPollingAgain(deviceCode, interval, expiryTime)
      }
    }
  }

  /**
   * Try to poll again for login.
   *
   * @param deviceCode the device code used for the current sign-in flow.
   * @param newInterval new interval to try, in ms.
   * @param expiryTime device code expire time.
   */
  private fun tryPollingAgain(
    deviceCode: String,
    newInterval: Long,
    expiryTime: Long
  ) {
    // Posted on the flow handler so removeAllPostDelay can cancel a pending retry.
    getDeviceFlowHandler()?.postDelayed({
      startPolling(deviceCode, newInterval, expiryTime)
    }, newInterval)
  }

  /**
   * Dispatch get code result
   *
   * @param deviceCode instance of [DeviceCode] object
   */
  private fun sendGetCodeSuccess(deviceCode: DeviceCode) {
    listener.onDeviceCodeResult(deviceCode)
  }

  private fun getDeviceFlowHandler(): Handler? {
    if (mDeviceFlowHandler == null) {
      mDeviceFlowHandler = Handler(Looper.getMainLooper())
    }
    return mDeviceFlowHandler
  }
}
