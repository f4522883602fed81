/*
 * Coordinates NFC tag flows: sign-in with a tag and PIN, enrolling a tag to an account,
 * deactivating it, switching a card between single and double tap mode, and locking or unlocking
 * the screen. The current step of whichever flow is running is kept in runningFlowRef. The RFID
 * service callback reports reads, writes, erases and counter updates, and each handler reads the
 * current state to pick the next step. Cloud calls run on the io scheduler and come back on the
 * main thread, and every outcome reaches the UI through notifyListeners. cancelRunningFlow ends
 * any flow by disposing everything in subscriptionsList and resetting the state to Waiting.
 */
package com.norletor.smartsignin.nfc.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.google.gson.Gson
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.nfc.api.INfcRfidCallback
import com.norletor.commonframework.nfc.api.NfcOperationStatus
import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags
import com.norletor.commonframework.nfc.api.NfcTagInfoState
import com.norletor.commonframework.nfc.api.NfcTagReaderId
import com.norletor.commonframework.nfc.api.NfcUserId
import com.norletor.nfc.INfcRfidManager
import com.norletor.smartid.client.SmartIdBoardClient
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.activity.SignBackInActivity
import com.norletor.smartsignin.analytics.Analytics
import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.error.ErrorReporter
import com.norletor.smartsignin.nfc.error.NfcException
import com.norletor.smartsignin.nfc.error.isNetworkDropOnGetToken
import com.norletor.smartsignin.nfc.error.isNotFoundOnGetTags
import com.norletor.smartsignin.nfc.error.showError
import com.norletor.smartsignin.nfc.services.cloud.AndroidUser
import com.norletor.smartsignin.nfc.services.cloud.AuthRequestParams
import com.norletor.smartsignin.nfc.services.cloud.EnrolledTagParams
import com.norletor.smartsignin.nfc.services.cloud.INfcCloudService
import com.norletor.smartsignin.nfc.services.cloud.NfcCloudService
import com.norletor.smartsignin.nfc.services.cloud.jwt.serverTimeInSecs
import com.norletor.smartsignin.nfc.services.encryption.PBKDF2
import com.norletor.smartsignin.pojo.User
import com.norletor.smartsignin.utils.OneTapFeature
import com.norletor.smartsignin.utils.INVALID_UUID
import com.norletor.smartsignin.utils.Utils
import com.norletor.smartsignin.utils.isHttpUnauthorized
import com.norletor.smartsignin.utils.toLowerCaseString
import com.norletor.smartsignin.utils.network.NetworkWatcher
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException
import java.io.IOException
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * On construction, init registers the RFID callback and the user foreground/background receiver
 * and starts loading account data; destroy undoes the callback, the receiver and the network
 * watcher.
 */
class NfcFlowManager(private val context: Context) : INfcFlowManager {


    /**
     * Every flow step adds its subscription here, so cancelRunningFlow's clear() disposes all
     * in-flight cloud work of the current flow at once.
     */
    private val subscriptionsList = CompositeDisposable()   // Main place for async events
    //main listener for nfc events
    private val listeners = HashSet<(NfcFlowResult) -> Any>()
    /**
     * Starts at 1 and is compared after getAndIncrement, so with RW_RFID_ERROR_OPERATION_COUNTER =
     * 100 the first 99 non-timeout write failures are retried and the 100th is reported as a write
     * error; it is reset to 1 on every new tag read, successful write and erase.
     */
    private val writeTagErrorCounter = AtomicInteger(1)

    /**
     * AtomicReference to ensure flow states mutual exclusion
     * Can be accessed without synchronisation
     */
    private val runningFlowRef = AtomicReference<RunningFlow>(RunningFlow.Waiting)

    /**
     * Holds only the board account id subscription; unlike subscriptionsList it is never cleared
     * by cancelRunningFlow, so that lookup survives flow cancellation.
     */
    private val disposables = CompositeDisposable()

    /**
     * The enabled value read here drives both the ServiceProvider setup and every tap-mode
     * decision, so it is fixed for the lifetime of this instance.
     */
    private val oneTapFeature: OneTapFeature = OneTapFeature(context)
    private val serviceProvider = ServiceProvider(context, oneTapFeature.enabled)
    private val smartIdBoardClient: SmartIdBoardClient = SmartIdBoardClient(context)
    /**
     * The fields below all come from the one ServiceProvider, so this manager and its services
     * share the same RFID manager, cloud service and server clock.
     */
    private val rfidService = serviceProvider.rfidManager
    private val pinCodeService = serviceProvider.pinCodeService
    internal val cloudService = serviceProvider.nfcCloudService
    private val networkDetector = serviceProvider.networkDetector
    override val userManager: UserManager = serviceProvider.userManager
    private val serverClock = serviceProvider.serverClock
    private val lockScreenFlowManager = serviceProvider.lockScreenFlowManager

    /**
     * Passed to rfidService in init and detached with setCallback(null) in destroy; each method
     * turns an RFID result into the next step of the flow held in runningFlowRef.
     */
    private val rfidServiceCallback = object : INfcRfidCallback.Stub() {

        override fun onReady() {
        }

        // A read is dropped entirely while blockNfcLogin is set, which happens for
        // BLOCK_SIGNIN_TIMEOUT after user 0 comes to the foreground.
        override fun onNewTag(tagId: NfcTagId, tagInfo: NfcTagInfo, tagReaderId: NfcTagReaderId) {
            if (blockNfcLogin) {
                Log.d(TAG, "Blocking NFC login until sign out is complete.")
                return
            }

            // Each new tap starts a fresh retry budget, so write failures from an earlier tap are
            // not counted against this one.
            clearTagWriteCounter()

            // Valid tags go to the flow logic; Blank and Invalid tags share onBlankRfidTagRead
            // with flags that only change which error is shown; any other state is only logged.
            when (tagInfo.state) {
                NfcTagInfoState.Valid -> onValidRfidTagRead(tagId, tagInfo)
                NfcTagInfoState.Blank -> onBlankRfidTagRead(tagId, false, false)
                NfcTagInfoState.Invalid -> {
                    // For example, a tag with version 2 gives 2 > 1, so dataVersionNotSupported is
                    // true and a default user sees SIGNAPP_1101 instead of SIGNAPP_0615.
                    val dataVersionNotSupported = tagInfo.version > SUPPORTED_DATA_VERSION
                    onBlankRfidTagRead(tagId, true, dataVersionNotSupported)
                }
                else -> Log.d(TAG, "Rfid tag read error. State: " + tagInfo.state)
            }
        }

        // OK continues the flow, and Timeout fails at once without a retry. Any other status
        // re-issues the write with the tagInfo stored in the current flow state until the error
        // counter reaches its limit.
        override fun onWrite(tagId: NfcTagId, status: NfcOperationStatus) {
            when (status) {
                NfcOperationStatus.OK -> onRfidTagWrittenOk(tagId)
                NfcOperationStatus.Timeout -> {
                    Log.d(TAG, "Rfid tag write error. Status: " + status)
                    onRfidTagWriteError()
                }
                else -> {
                    Log.d(TAG, "Rfid tag write error. Probably tag wasn't written properly while this attempt. Status: " + status)
                    if (isTagWriteCounterReachedAttempts()) {
                        onRfidTagWriteError()
                        return
                    }
                    // Only these three states carry a tagInfo to rewrite; in any other state a
                    // failed write takes no further action here.
                    when (val runningFlow = runningFlowRef.get()) {
                        is RunningFlow.UpgradeCardProgress -> {
                            rfidService.write(runningFlow.tagId, runningFlow.tagInfo, RW_RFID_OPERATION_TIMEOUT)
                            return
                        }
                        is RunningFlow.EnrollmentInProgress -> {
                            rfidService.write(runningFlow.tagId, runningFlow.tagInfo, RW_RFID_OPERATION_TIMEOUT)
                            return
                        }
                        is RunningFlow.LoginInProgress -> {
                            rfidService.write(runningFlow.tagId, runningFlow.tagInfo, RW_RFID_OPERATION_TIMEOUT)
                            return
                        }
                        else -> {}
                    }
                }
            }
        }

        // Erase results only affect deactivation outcomes: OK reports success, and anything else
        // cancels the flow, reports DEACTIVATE_FAILURE and shows an error.
        override fun onErase(tagId: NfcTagId, status: NfcOperationStatus) {
            clearTagWriteCounter()
            when (status) {
                NfcOperationStatus.OK -> notifyListeners(NfcFlowResult.DEACTIVATED_SUCCESSFULLY)
                else -> {
                    Log.d(TAG, "Rfid tag erase error. Status: " + status)
                    cancelRunningFlow()
                    notifyListeners(NfcFlowResult.DEACTIVATE_FAILURE)
                    ErrorReporter.showError(context, SignInAppError.SIGNAPP_0616)
                }
            }
        }

        // A successful counter update is handled like a successful write, so onRfidTagWrittenOk is
        // where login continues; tagId may be null here, and a null id never matches a flow's
        // tagId there.
        override fun onUpdateCounter(tagId: NfcTagId?, status: NfcOperationStatus) {
            when (status) {
                NfcOperationStatus.OK -> onRfidTagWrittenOk(tagId)
                NfcOperationStatus.Timeout -> {
                    Log.d(TAG, "Rfid tag counter update timeout error. Status: " + status)
                    onRfidTagWriteError()
                }
                else -> {
                    Log.d(TAG, "Rfid tag counter update error. Probably tag wasn't written properly while this attempt. Status: " + status)
                    if (isTagWriteCounterReachedAttempts()) {
                        Log.d(TAG, "Rfid tag write counter reached max attempts, failing.")
                        onRfidTagWriteError()
                        return
                    }
                    // Only a login's new counter is retried, using the ParcelUuid stored in
                    // LoginInProgress. A failure while restoring the previous counter
                    // (LoginFailedAfterCounterWritten) is treated as final.
                    when (val runningFlow = runningFlowRef.get()) {
                        is RunningFlow.LoginInProgress -> {
                            Log.d(TAG, "write counter max attempt not yet reached, rfid tag write is in LoginInProgress, trying to update counter again")
                            rfidService.updateCounter(runningFlow.tagId, runningFlow.newParcelableCounter, RW_RFID_OPERATION_TIMEOUT)
                            notifyListeners(NfcFlowResult.UPDATE_COUNTER_RETRY)
                            return
                        }
                        is RunningFlow.LoginFailedAfterCounterWritten -> {
                            Log.d(TAG, "Rfid tag counter recovering error with no re-write. Status: " + status)
                            onRfidTagWriteError()
                            return
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * While true, cancelRunningFlow returns at once without doing anything. It is set by
     * clickOutsideNfcScanError and cleared by removeTagFromAccountAfterEnrollmentFail and destroy.
     */
    override var clickedOutsideScan = false

    //The Broadcast receiver registered to get the broadcast messages about the user profile is back ground or fore ground
    private val userForegroundBroadcastReceiver = object : BroadcastReceiver() {
        // A missing extras bundle leaves userId null, which only affects logging and the user 0
        // check below.
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            val userId = extras?.getInt(EXTRA_USER_HANDLE)
            if (Intent.ACTION_USER_BACKGROUND == intent.action) {
                Log.d(TAG, "User id: $userId is on background now")
                // A background user cannot continue a flow, so going to background cancels
                // whatever was running.
                setCurrentUserInBackground(true)
            } else if (Intent.ACTION_USER_FOREGROUND == intent.action) {
                Log.d(TAG, "User id: $userId is on foreground now")
                setCurrentUserInBackground(false)
                // Only a foreground switch to user 0 starts the block; a null or other id leaves
                // NFC login open.
                if (userId?.equals(0) == true) {
                    blockNfcLogin = true
                    // The main looper handler clears the block after BLOCK_SIGNIN_TIMEOUT (10 000
                    // ms); a later switch posts another reset without removing the earlier one.
                    Handler(Looper.getMainLooper()).postDelayed({
                        resetNfcLoginBlock()
                    }, BLOCK_SIGNIN_TIMEOUT)
                }
            }
        }
    }

    /**
     * Read by the tag read handlers so that taps are ignored while the default user is in the
     * background.
     */
    private var currentUserInBackground = false
    private var blockNfcLogin = false

    /**
     * Set to false when a login starts and to true once the new counter is confirmed on the tag;
     * the network watcher only aborts a login while it is still false.
     */
    private var isLoginTagWrittenOk: Boolean = false

    private fun setCurrentUserInBackground(currentUserInBackground: Boolean) {
        this.currentUserInBackground = currentUserInBackground
        if (currentUserInBackground) {
            cancelRunningFlow()
        }
    }

    private fun resetNfcLoginBlock() {
        blockNfcLogin = false
    }

    /**
     * Posted through runOnUi so the set is only modified on the main thread, where notifyListeners
     * also iterates it.
     */
    override fun addListener(listener: (NfcFlowResult) -> Any) {
        runOnUi { listeners.add(listener) }
    }

    override fun removeListener(listener: (NfcFlowResult) -> Any) {
        runOnUi { listeners.remove(listener) }
    }

    /**
     * Removes the account's current tag registration, then starts a normal enrollment with the
     * given PIN. Network monitoring is turned on before the cloud calls.
     */
    override fun reEnroll(pinCode: String) {
        cancelRunningFlow()
        changeNetworkMonitor(true)
        if (networkDetector.isConnected()) {
            Log.d(TAG, "Start re-enrolment process...")

            // Only the first key id returned is deactivated; an empty list completes at once, so
            // an account without a tag goes straight to enrollment.
            subscriptionsList.add(
                    cloudService.getUserTagKeyIds()
                            .subscribeOn(Schedulers.io())
                            .flatMapCompletable { keyIds ->
                                if (keyIds.isNotEmpty()) {
                                    cloudService.deactivateTag(keyIds.first())
                                } else {
                                    Completable.complete()
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete {
                                // The account has no tag now, so enrollment can start without checking userHasNfcTag
                                userHasNfcTag = false
                                // Marks the first tap of a PIN reset, so a click outside the scan
                                // view during it is handled by clickOutsideNfcScanError.
                                isReEnrollStarted = true
                                onPinEnteredForEnrollment(pinCode)
                            }
                            .doOnError { error ->
                                Log.e(TAG, "Error while NFC tag deactivation flow!", error)
                                cancelRunningFlow()
                                notifyListeners(NfcFlowResult.DEACTIVATE_FAILURE)
                                error.showError(context)
                            }
                            .subscribe())
        } else {
            // Without a connection nothing is removed and no enrollment state is set; the flow was
            // already cancelled above.
            notifyListeners(NfcFlowResult.DEACTIVATE_FAILURE)
            ErrorReporter.showNoInternetWithNfcErrorCode(context)
        }
    }

    /**
     * Cleared once enrollment data is ready to write and when the user clicks outside the
     * first-tap scan.
     */
    private var isReEnrollStarted = false
    /**
     * Fetches the user from the cloud without the tag counter, with a SMART_ID_TIME_OUT (10 s)
     * timeout, then rewrites the card as single tap. Login continues in onRfidTagWrittenOk once
     * that write succeeds.
     */
    private fun runUpgradeCardFlow(tagId: NfcTagId, tagInfo: NfcTagInfo, decryptedKey: ByteArray) {
        notifyListeners(NfcFlowResult.UPDATE_CARD_UPDATING)
        val newCounter = newRandomCounter()
        val androidUserSingle = getAndroidUser(tagInfo, decryptedKey, false, newCounter)
                .timeout(SMART_ID_TIME_OUT, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        subscriptionsList.add(androidUserSingle
                .subscribe({
                    // Rewrite the card in single tap mode; the login continues once the write succeeds
                    val newTagInfo = NfcTagInfo.create(NfcTagInfoFlags.create(USER_FLAG_SINGLE_TAP, 0), SUPPORTED_DATA_VERSION,
                            INVALID_UUID, tagInfo.userId, tagInfo.keyId, tagInfo.key)
                    // The state must be set before the write is requested so that the write-OK
                    // callback finds UpgradeCardDone and signs in with this user.
                    runningFlowRef.set(RunningFlow.UpgradeCardDone(it))
                    rfidService.write(tagId, newTagInfo, RW_RFID_OPERATION_TIMEOUT)
                    notifyListeners(NfcFlowResult.UPDATE_CARD_REQ_WRITE_DATA)
                }, {
                    cancelRunningFlow()
                    notifyListeners(NfcFlowResult.LOGIN_FAILURE)
                    Log.d(TAG, "Error getAndroidUser.", it)
                    // Errors map to codes this way: an NfcException shows its own code, an
                    // IOException (direct or as cause) or a TimeoutException shows SIGNAPP_0200,
                    // and anything else shows SIGNAPP_0001.
                    val errorCode = (it as? NfcException)?.code
                    if (errorCode != null) {
                        ErrorReporter.showError(context, errorCode)
                    } else if (it !is IOException && it.cause !is IOException && it !is TimeoutException) {
                        ErrorReporter.showError(context, SignInAppError.SIGNAPP_0001)
                    } else {
                        ErrorReporter.showError(context, SignInAppError.SIGNAPP_0200)
                    }
                }))
    }

    /**
     * The decrypted key comes from decryptPin. A PIN is only accepted while LoginStarted is set by
     * requestUserPinForLogin; in any other state it resets the flow.
     */
    override fun onPinEnteredForLogin(decryptedKey: ByteArray) {
        val runningFlow = runningFlowRef.get()

        // Check flow mismatch
        if (runningFlow is RunningFlow.LoginStarted) {
            runRfidLoginAsync(runningFlow.tagId, runningFlow.tagInfo, decryptedKey)
        } else {
            Log.d(TAG, "Pin entered on flow mismatch")
            cancelRunningFlow()
        }
    }

    /**
     * Only records the PIN in EnrollmentStarted; the registration itself starts when the next
     * valid, blank or invalid tag is read by a non-default user.
     */
    override fun onPinEnteredForEnrollment(pinCode: String) {
        cancelRunningFlow()
        if (networkDetector.isConnected()) {
            Log.d(TAG, "Start enrolment process...")
            runningFlowRef.set(RunningFlow.EnrollmentStarted(pinCode))
        } else {
            notifyListeners(NfcFlowResult.ENROLLMENT_FAILURE)
            ErrorReporter.showNoInternetWithNfcErrorCode(context)
        }
    }

    /**
     * DeactivateStarted is set before the async call so that a blank tag read meanwhile is
     * reported as a deactivation failure.
     */
    override fun deactivateTag() {
        cancelRunningFlow()
        if (networkDetector.isConnected()) {
            runningFlowRef.set(RunningFlow.DeactivateStarted)
            runRfidDeactivationAsync()
        } else {
            notifyListeners(NfcFlowResult.DEACTIVATE_NOTHING)
            ErrorReporter.showNoInternetWithNfcErrorCode(context)
        }
    }

    /**
     * Disposes the flow's subscriptions, returns the state to Waiting and cancels pending RFID
     * operations. It leaves listeners, the write error counter and userHasNfcTag untouched.
     */
    override fun cancelRunningFlow() {
        if (clickedOutsideScan) return
        Log.d(TAG, "Canceling the flow... Unsubscribing from async operations")
        subscriptionsList.clear()
        runningFlowRef.set(RunningFlow.Waiting)
        rfidService.cancelPendingOperations()
    }

    /**
     * The network watcher and receiver are released first. The click-outside flag is cleared
     * before cancelRunningFlow, because otherwise the cancel would be skipped.
     */
    override fun destroy() {
        Log.d(TAG, "Destroying instance")
        changeNetworkMonitor(false)
        context.unregisterReceiver(userForegroundBroadcastReceiver)
        toggleClickedOutsideScan(false)
        cancelRunningFlow()

        runOnUi {
            listeners.clear()
        }

        rfidService.setCallback(null)
    }

    /**
     * A timeout while restoring the previous counter gets the full cleanup with SIGNAPP_0630; in
     * any other state only SIGNAPP_0622 is shown and the flow is left as is.
     */
    override fun showNfcScanTimeoutError() {
        Log.d(TAG, "NFC scan timeout error")

        if (runningFlowRef.get() is RunningFlow.LoginFailedAfterCounterWritten) {
            Log.e(TAG, "Scan timeout on recovering counter! Ask user to remove tag and then add it again.")
            cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0630)
        } else {
            ErrorReporter.showError(context, SignInAppError.SIGNAPP_0622)
        }
    }

    /**
     * Cancelling the scan view is handled for only two cases: the first tap of a PIN reset, and
     * the second tap of an enrollment when a network is available.
     */
    override fun clickOutsideNfcScanError() {
        Log.d(TAG, "Click outside NFC scan view error")

        if (isFirstTapStep() && isReEnrollStarted) {
            Log.d(TAG, "Click outside NFC scan during PIN reset on first tap scan")
            isReEnrollStarted = false
            // The cleanup runs before the flag is set, because setting it first would turn the
            // cancel inside the cleanup into a no-op.
            cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0622)
            toggleClickedOutsideScan(true)
        } else if (isSecondTapStep() && networkDetector.isConnected()) {
            Log.d(TAG, "Click outside NFC scan during PIN set up on second tap scan")
            // Here the flag is set first, so cancels are suppressed until the async tag removal
            // finishes and clears it again.
            toggleClickedOutsideScan(true)
            removeTagFromAccountAfterEnrollmentFail()
        }
    }

    override fun toggleClickedOutsideScan(clicked: Boolean) {
        clickedOutsideScan = clicked
    }

    private fun isFirstTapStep(): Boolean {
        return runningFlowRef.get() is RunningFlow.EnrollmentStarted
    }

    private fun isSecondTapStep(): Boolean {
        return runningFlowRef.get() is RunningFlow.EnrollmentInProgress
    }

    /**
     * Filled in asynchronously by onUserDataReceived and the board id lookup in init. Analytics
     * calls substitute placeholders while they are still null.
     */
    private var cachedUserId: String? = null
    private var cachedBoardId: String? = null
    override var userProfile: User? = null
        private set

    /**
     * Decryption runs only while a login is waiting for a PIN or a card upgrade is in progress.
     * The tag id string and the tag's stored key are passed to PBKDF2.decrypt. The result is null
     * in any other state or when decryption throws.
     */
    override fun decryptPin(pinCode: String): ByteArray? {
        val userIdentifier: String?
        val hash: ByteArray?
        when (val runningFlow = runningFlowRef.get()) {
            is RunningFlow.LoginStarted -> {
                userIdentifier = runningFlow.tagId.value.toString()
                hash = runningFlow.tagInfo.key
            }
            is RunningFlow.UpgradeCardProgress -> {
                userIdentifier = runningFlow.tagId.value.toString()
                hash = runningFlow.tagInfo.key
            }
            else -> {
                hash = null
                userIdentifier = null
            }
        }
        var key: ByteArray? = null
        if (userIdentifier != null && hash != null) {
            try {
                key = PBKDF2.decrypt(pinCode, userIdentifier, hash)
            } catch (e: Exception) {
                Log.e(TAG, "Decrypting is wrong because of pin ", e)
            }

        }
        return key
    }

    override val nfcCloudService: INfcCloudService
        get() = cloudService

    override var userHasNfcTag = false
        private set

    // ------------------- PRIVATE SECTION -------------------

    private fun notifyListeners(flowResult: NfcFlowResult) {
        // The result is delivered to every listener in one main-thread block, and the listeners'
        // return values are ignored.
        runOnUi {
            listeners.forEach { it(flowResult) }
        }
    }

    /**
     * Schedules the block on the Android main thread through an already-completed Completable;
     * callers ignore the returned Disposable.
     */
    private fun runOnUi(block: () -> Unit): Disposable {
        return Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { block() }
    }

    /**
     * Compares the card's single-tap flag with the device setting. Flag 1 with one-tap on, or flag
     * 0 with one-tap off, goes to PIN login. Flag 1 with one-tap off goes to startEnrollCard, and
     * flag 0 with one-tap on goes to startDoubleTapSignIn.
     */
    private fun checkCardTapMode(tagId: NfcTagId, tagInfo: NfcTagInfo) {
        val singleTap = tagInfo.flags.userFlags == USER_FLAG_SINGLE_TAP
        if (singleTap == oneTapFeature.enabled) {
            requestUserPinForLogin(tagId, tagInfo)
        } else if (singleTap) {
            startEnrollCard(tagId, tagInfo)
        } else {
            startDoubleTapSignIn(tagId, tagInfo)
        }
    }

    /**
     * Both card-mode paths set the same UpgradeCardProgress state and differ only in the result
     * sent. handleUpgradeCard and handleUpgradCardPinValid take the flow on from here.
     */
    private fun startDoubleTapSignIn(tagId: NfcTagId, tagInfo: NfcTagInfo) {
        runningFlowRef.set(RunningFlow.UpgradeCardProgress(tagId, tagInfo))
        notifyListeners(NfcFlowResult.UPDATE_CARD_REQ_UPDATE)
    }

    private fun startEnrollCard(tagId: NfcTagId, tagInfo: NfcTagInfo) {
        runningFlowRef.set(RunningFlow.UpgradeCardProgress(tagId, tagInfo))
        notifyListeners(NfcFlowResult.UPDATE_CARD_REQ_UPDATE2)
    }

    /**
     * Handles a readable tag according to the running flow: the default user signs in or converts
     * the card, a non-default user locks or unlocks the screen, or a pending enrollment continues.
     */
    private fun onValidRfidTagRead(tagId: NfcTagId, tagInfo: NfcTagInfo) {
        // Only version SUPPORTED_DATA_VERSION (1) is accepted, so both older and newer card data
        // stop here with SIGNAPP_1101.
        if (tagInfo.version != SUPPORTED_DATA_VERSION) {
            ErrorReporter.showError(context, SignInAppError.SIGNAPP_1101)
            cancelRunningFlow()
            return
        } else {
            Log.d(TAG, "Valid rfid tag was read")
        }
        when (val runningFlow = runningFlowRef.get()) {
            RunningFlow.Waiting -> {
                // A sign-in tap is accepted only for the default user in the foreground and not on
                // external input.
                if (isDefaultUser()) {
                    if (currentUserInBackground) {
                        Log.d(TAG, "Default user is on background. Nothing to continue!")
                    } else {
                        if (serviceProvider.inputControl.isOnExternalInput()) {
                            Log.d(TAG, "On external input, ignoring nfc sign in request.")
                        } else {
                            checkCardTapMode(tagId, tagInfo)
                        }
                    }
                } else {
                    // Login not possible for non-default user.
                    Log.d(TAG, "Login not possible for non-default user")
                    // Other users cannot sign in with a tag, so a tap from them locks or unlocks
                    // the screen instead.
                    cancelRunningFlow()
                    handleLockScreen(tagId)
                }
            }
            is RunningFlow.EnrollmentStarted -> {
                // Enrollment needs a signed-in, non-default user, so the pending EnrollmentStarted
                // is dropped for the default user.
                if (isDefaultUser()) {
                    Log.d(TAG, "Enrollment not possible for default user")
                    cancelRunningFlow()
                } else {
                    runRfidEnrollmentAsync(tagId, runningFlow.pinCode)
                }
            }
            is RunningFlow.LoginStarted,
            is RunningFlow.LoginInProgress,
            is RunningFlow.LoginFailedAfterCounterWritten -> Unit // Do nothing, wait for other event
            else -> {
                // Some other flow is running, no need to parallelize. Discard old flow
                cancelRunningFlow()
            }
        }
    }

    /**
     * The default user only gets an error or warning here. For other users a blank or invalid tag
     * can still be enrolled, because enrollment writes fresh data; a deactivation, however, cannot
     * read this tag.
     */
    private fun onBlankRfidTagRead(tagId: NfcTagId, isInvalid: Boolean, dataVersionNotSupported: Boolean) {
        Log.d(TAG, "Blank/invalid rfid tag was read")
        if (isDefaultUser()) {
            if (currentUserInBackground) {
                Log.d(TAG, "Do nothing for default user which is background")
            } else {
                Log.d(TAG, "Do nothing for default user")
                // Any running flow is dropped before showing why the tap did nothing.
                cancelRunningFlow() // Do nothing for default user

                // let user know what happened
                if (isInvalid) {
                    if (dataVersionNotSupported) {
                        ErrorReporter.showError(context, SignInAppError.SIGNAPP_1101)
                    } else {
                        ErrorReporter.showError(context, SignInAppError.SIGNAPP_0615)
                    }
                } else {
                    ErrorReporter.showWarning(context, SignInAppError.SIGNAPP_0618)
                }
            }
        } else {
            val runningFlow = runningFlowRef.get()
            // DeactivateStarted is an object, so == matches it the same way an is-check would.
            if (runningFlow == RunningFlow.DeactivateStarted) {
                // Cannot continue or deactivate this tag. Cannot read info!
                Log.d(TAG, "Cannot deactivate this tag. Cannot read info")
                notifyListeners(NfcFlowResult.DEACTIVATE_FAILURE)
                ErrorReporter.showError(context, SignInAppError.SIGNAPP_0615)
            } else {
                if (runningFlow is RunningFlow.EnrollmentStarted) {
                    runRfidEnrollmentAsync(tagId, runningFlow.pinCode)
                } else {
                    cancelRunningFlow()
                }
            }
        }
    }

    /**
     * Shared by the write-OK and counter-update-OK callbacks; what it does next depends only on
     * the flow state present when the confirmation arrives.
     */
    private fun onRfidTagWrittenOk(tagId: NfcTagId?) {
        Log.d(TAG, "Rfid tag data was written successfully")
        clearTagWriteCounter()

        val runningFlow = runningFlowRef.get()
        if (runningFlow is RunningFlow.EnrollmentInProgress) {
            // Success requires a non-default user and the same tag id that the enrollment data was
            // prepared for; a null tagId always fails the check.
            userHasNfcTag = !isDefaultUser() && tagId == runningFlow.tagId
            if (userHasNfcTag) {
                Log.d(TAG, "Rfid tag was bound to user account")
                analytics?.trackNfcCardEnrolled(cachedUserId
                        ?: "no_user_id", cachedBoardId ?: "no_board_id")
                notifyListeners(NfcFlowResult.ENROLLED_SUCCESSFULLY)
            } else {
                Log.d(TAG, "Enrollment not possible on default user or tag id mismatch!")
                cancelRunningFlow()
                notifyListeners(NfcFlowResult.ENROLLMENT_FAILURE)

                // let user know what happened
                if (tagId != runningFlow.tagId) {
                    Log.d(TAG, "Another tag was used")
                    ErrorReporter.showError(context, SignInAppError.SIGNAPP_0614)
                    analytics?.trackNfcEnrolFailed(cachedUserId
                            ?: "no_user_id", cachedBoardId
                            ?: "no_board_id", SignInAppError.SIGNAPP_0614.toString())
                } else analytics?.trackNfcEnrolFailed(cachedUserId
                        ?: "no_user_id", cachedBoardId
                        ?: "no_board_id", "Enrollment not possible on default user or tag id mismatch!")
            }
        } else if (runningFlow is RunningFlow.UpgradeCardDone) {
            // The card is now in single-tap mode, so sign-in goes ahead with the user fetched
            // before the write.
            notifyListeners(NfcFlowResult.LOGIN_RECEIVED_USER_INFO)
            performNfcUserLogin(runningFlow.androidUser)
        } else if (runningFlow is RunningFlow.LoginInProgress) {
            // Marking the write confirmed first keeps the network watcher from aborting this login
            // once the token request is under way.
            isLoginTagWrittenOk = true
            changeNetworkMonitor(false)
            if (isDefaultUser() && tagId == runningFlow.tagId) {
                notifyListeners(NfcFlowResult.LOGIN_IN_PROGRESS)
                // In double-tap mode the token request only starts after the new counter is
                // confirmed on the same tag.
                startIdSignInProcess(runningFlow.newCounter, runningFlow.tagId, runningFlow.tagInfo, runningFlow.decryptedKey)
                return
            }
            Log.d(TAG, "Login not possible on signed user or tag id mismatch!")
            cancelRunningFlow()
            if (tagId != runningFlow.tagId) {
                Log.d(TAG, "Another tag was used")
                ErrorReporter.showError(context, SignInAppError.SIGNAPP_0614)
                analytics?.trackNfcEnrolFailed(cachedUserId
                        ?: "no_user_id", cachedBoardId
                        ?: "no_board_id", SignInAppError.SIGNAPP_0614.toString())
            } else analytics?.trackNfcEnrolFailed(cachedUserId
                    ?: "no_user_id", cachedBoardId
                    ?: "no_board_id", "Enrollment not possible on default user or tag id mismatch!")
        } else if (runningFlow is RunningFlow.LoginFailedAfterCounterWritten) {
            // Even when the previous counter is restored, the login itself has already failed; the
            // error shown tells apart a restore on the same tag from one on a different tag.
            notifyListeners(NfcFlowResult.LOGIN_FAILURE)
            cancelRunningFlow()
            if (isDefaultUser()) {
                if (tagId == runningFlow.tagId) {
                    Log.d(TAG, "Recovering counter OK! Ask user to check internet and sign in with tag again.")
                    ErrorReporter.showError(context, SignInAppError.SIGNAPP_0629)
                } else {
                    Log.d(TAG, "Another tag was used for recovering counter.")
                    ErrorReporter.showError(context, SignInAppError.SIGNAPP_0614)
                }
            } else {
                Log.e(TAG, "Recovering counter not possible on signed user!")
            }
        } else if (runningFlow is RunningFlow.UpgradeCardProgress) {
            // Reached when the data written by runReEnrollCardFlow is confirmed; the card upgrade
            // ends here and the flow goes back to Waiting.
            notifyListeners(NfcFlowResult.UPDATE_CARD_SUCCESS)
            cancelRunningFlow()
        } else {
            cancelRunningFlow()
        }
    }

    /**
     * Sets LoginStarted and asks listeners for a PIN. Without a network it shows an error and
     * leaves the state unchanged.
     */
    private fun requestUserPinForLogin(tagId: NfcTagId, tagInfo: NfcTagInfo) {
        if (networkDetector.isConnected()) {
            Log.d(TAG, "Request to enter pin for login")
            Utils.showNotificationCenter(context, false)
            runningFlowRef.set(RunningFlow.LoginStarted(tagId, tagInfo))
            notifyListeners(NfcFlowResult.LOGIN_REQ_ENTER_PIN)
        } else {
            ErrorReporter.showNoInternetWithNfcErrorCode(context)
        }
    }

    /**
     * Registers the tag in the cloud with a fresh random counter, then builds the encrypted card
     * data and asks the RFID service to write it. The tag is only bound to the user once that
     * write succeeds.
     */
    private fun runRfidEnrollmentAsync(tagId: NfcTagId, pinCode: String) {
        if (networkDetector.isConnected()) {
            Log.d(TAG, "Starting NFC enrollment process")
            notifyListeners(NfcFlowResult.ENROLLMENT_IN_PROGRESS)

            val traceId = NfcCloudService.generateNewTraceId()

            // registerTag is called once, so both retries resubscribe the same Single with the
            // same counter and trace id. The inner retry allows one more try after an IOException.
            // The outer retry restarts that chain once more when shouldRetryRegisterTag corrected
            // the server clock, for at most four subscriptions in all.
            subscriptionsList.add(cloudService.registerTag(tagId.value.toString(), newRandomCounter().toString(), serverClock, traceId)
                    .retry(1L) { error -> error is IOException || error.cause is IOException }
                    .retry(1L) { error -> shouldRetryRegisterTag(error) }
                    .subscribeOn(Schedulers.io())
                    .map { preparedTag -> prepareCardData(pinCode, preparedTag) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ tagInfo ->
                        Log.d(TAG, "Requested writing data onto Rfid tag...")
                        // Enrollment data exists now, so the PIN-reset first-tap phase is over.
                        isReEnrollStarted = false
                        runningFlowRef.set(RunningFlow.EnrollmentInProgress(tagId, tagInfo))
                        rfidService.write(tagId, tagInfo, RW_RFID_OPERATION_TIMEOUT)
                        notifyListeners(NfcFlowResult.ENROLLMENT_REQ_WRITE_DATA)
                    }, { error ->
                        Log.e(TAG, "Error while rfid enrollment", error)
                        cancelRunningFlow()
                        analytics?.trackNfcEnrolFailed(cachedUserId
                                ?: "no_user_id", cachedBoardId
                                ?: "no_board_id", error.localizedMessage ?: "")
                        notifyListeners(NfcFlowResult.ENROLLMENT_FAILURE)
                        error.showError(context)
                        // An unauthorized response also opens the sign-back-in screen with the
                        // same trace id used for the request.
                        if (error.isHttpUnauthorized()) {
                            SignBackInActivity.showSignBackIn(context, traceId)
                        }
                    }))
        } else {
            notifyListeners(NfcFlowResult.ENROLLMENT_FAILURE)
            ErrorReporter.showNoInternetWithNfcErrorCode(context)
            cancelRunningFlow()
        }
    }

    /**
     * Returns true only for an NfcException caused by an HTTP 400 whose error body parses to
     * TagErrorResponse with error.timeStamp above 0. As a side effect it sets the server clock to
     * that timestamp, so the retry is built on corrected time.
     */
    private fun shouldRetryRegisterTag(throwable: Throwable): Boolean {
        if (throwable is NfcException && throwable.cause != null) {
            val cause = throwable.cause
            if (cause is HttpException) {
                if (cause.code() == 400) {
                    val body: ResponseBody? = cause.response()?.errorBody()
                    if (body != null) {
                        // string() consumes the error body, so it can be read only once per
                        // response.
                        val errMessage = body.string()
                        val gson = Gson()
                        try {
                            val errResponse = gson.fromJson(errMessage, NfcCloudService.TagErrorResponse::class.java)
                            errResponse.error?.timeStamp?.let {
                                if (it > 0) {
                                    // Sync the local clock with the server time from the error response
                                    serverClock.setCurrentTimeMillis(it)
                                    return true
                                }
                            }
                        } catch (ex: Exception) {

                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * The same clock-correction check as for tag registration, but it parses AuthErrorResponse and
     * reads its top-level timestamp; it also logs the raw error body.
     */
    private fun shouldRetryAuth(throwable: Throwable): Boolean {
        if (throwable is NfcException && throwable.cause != null) {
            val cause = throwable.cause
            if (cause is HttpException) {
                if (cause.code() == 400) {
                    val body: ResponseBody? = cause.response()?.errorBody()
                    if (body != null) {
                        val errMessage = body.string()
                        Log.d(TAG, "error response body: $errMessage")
                        val gson = Gson()
                        try {
                            val errResponse = gson.fromJson(errMessage, NfcCloudService.AuthErrorResponse::class.java)
                            if (errResponse.timestamp > 0){
                                serverClock.setCurrentTimeMillis(errResponse.timestamp)
                                return true
                            }
                        } catch (ex: Exception) {

                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * The card already holds the new counter but the login failed. This writes the tag's previous
     * counter back and moves the flow to LoginFailedAfterCounterWritten, so the outcome is handled
     * by the counter-update callbacks.
     */
    private fun recoverTagCounterAfterLoginError(tagId: NfcTagId, tagInfo: NfcTagInfo) {
        Log.d(TAG, "Requested writing previous counter back onto Rfid tag...")

        val counter = ParcelUuid(tagInfo.counter)
        val newRunningFlow = RunningFlow.LoginFailedAfterCounterWritten(tagId, tagInfo)
        runningFlowRef.set(newRunningFlow)
        rfidService.updateCounter(tagId, counter, RW_RFID_OPERATION_TIMEOUT)
        notifyListeners(NfcFlowResult.LOGIN_FAILED_AFTER_NEW_COUNTER_WRITTEN_REQ_WRITE_DATA)
    }

    /**
     * Builds the auth request with KEY_ID_PREFIX added to the card's key id. With isUseCounter the
     * old and new counters are sent; without it, both are empty strings and the last flag is true.
     * The call's third argument is the negation of isUseCounter.
     */
    private fun getAndroidUser(tagInfo: NfcTagInfo, decryptedKey: ByteArray, isUseCounter: Boolean, newCounter: UUID): Single<AndroidUser> {
        val keyId = KEY_ID_PREFIX + tagInfo.keyId
        val userAccountId = tagInfo.userId.string
        var params = AuthRequestParams("", "", userAccountId, keyId, decryptedKey, true)
        if (isUseCounter) {
            params = AuthRequestParams(tagInfo.counter.toString(), newCounter.toString(), userAccountId, keyId, decryptedKey)
        }
        // The server time is read at the moment this is called; with the deferred call in
        // startIdSignInProcess, that means at each subscription.
        return cloudService.getAndroidUser(params, serverClock.serverTimeInSecs(), !isUseCounter)
    }

    /**
     * Without a network the request is not even tried, and the previous counter goes straight back
     * onto the tag.
     */
    private fun startIdSignInProcess(newCounter: UUID, tagId: NfcTagId, tagInfo: NfcTagInfo, decryptedKey: ByteArray) {
        Log.d(TAG, "Getting tokens from id.")
        if (!networkDetector.isConnected()) {
            recoverTagCounterAfterLoginError(tagId, tagInfo)
        } else {
            subscriptionsList.add(
                    Single.defer { getAndroidUser(tagInfo, decryptedKey, !oneTapFeature.enabled, newCounter) }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry(1L) { error -> shouldRetryAuth(error) }
                            .subscribe({ user ->
                                notifyListeners(NfcFlowResult.LOGIN_RECEIVED_USER_INFO)
                                performNfcUserLogin(user)
                            }, { error ->
                                Log.e(TAG, "Error while rfid login", error)
                                analytics?.trackNfcSignInFailed(cachedBoardId
                                        ?: "no_board_id", error.localizedMessage ?: "")
                                // A network drop while getting the token restores the previous
                                // counter on the tag; any other error just ends the login.
                                if (error.isNetworkDropOnGetToken()) {
                                    recoverTagCounterAfterLoginError(tagId, tagInfo)
                                } else {
                                    cancelRunningFlow()
                                    notifyListeners(NfcFlowResult.LOGIN_FAILURE)
                                    error.showError(context)
                                }
                            })
            )
        }
    }

    /**
     * Starts a login once the PIN key is known. A new random counter is kept in LoginInProgress,
     * and the network watcher is started so a drop before the counter write aborts the login.
     */
    private fun runRfidLoginAsync(tagId: NfcTagId, tagInfo: NfcTagInfo, decryptedKey: ByteArray) {
        Log.d(TAG, "Starting login process")
        if (networkDetector.isConnected()) {
            Log.d(TAG, "Requested writing counter onto Rfid tag...")

            val newCounter = newRandomCounter()
            val newRunningFlow = RunningFlow.LoginInProgress(tagId, tagInfo, newCounter, decryptedKey)

            runningFlowRef.set(newRunningFlow)

            isLoginTagWrittenOk = false
            changeNetworkMonitor(true)
            // In one-tap mode the tag is not written and tokens are requested at once. Otherwise
            // the new counter is written first, and onRfidTagWrittenOk starts the token request.
            if (oneTapFeature.enabled) {
                notifyListeners(NfcFlowResult.LOGIN_IN_PROGRESS)
                startIdSignInProcess(newCounter, tagId, tagInfo, decryptedKey)
            } else {
                rfidService.updateCounter(tagId, newRunningFlow.newParcelableCounter, RW_RFID_OPERATION_TIMEOUT)
                notifyListeners(NfcFlowResult.LOGIN_REQ_WRITE_DATA)
            }
        } else {
            analytics?.trackNfcSignInFailed(cachedBoardId ?: "no_board_id", SignInAppError.SIGNAPP_0613.toString())
            notifyListeners(NfcFlowResult.LOGIN_FAILURE)
            ErrorReporter.showNoInternetWithNfcErrorCode(context)
            cancelRunningFlow()
        }
    }

    /**
     * Hands the fetched user to UserManager. Only a failed sign-in cancels the flow; both outcomes
     * are reported to listeners from the callback.
     */
    private fun performNfcUserLogin(androidUser: AndroidUser) {
        Log.d(TAG, "Nfc sign in.")

        userManager.performSignInNfcFlow(androidUser, true) { success ->
            val result = if (success) {
                analytics?.trackNfcSignInSuccess(cachedUserId ?: "no_user_id", androidUser.boardAccountId)
                NfcFlowResult.LOGGED_IN_SUCCESSFULLY
            } else {
                Log.e(TAG, "Error while rfid login web request")
                cancelRunningFlow()
                analytics?.trackNfcSignInFailed(cachedBoardId ?: "no_board_id", "Error while rfid login web request")
                NfcFlowResult.LOGIN_FAILURE
            }
            notifyListeners(result)
        }
    }

    private fun runRfidDeactivationAsync() {
        Log.d(TAG, "Start deactivation NFC tag process")

        // An empty key id list is raised as a GET_TAGS NfcException so it takes the error path.
        // Otherwise only the first key id is deactivated, and the result becomes
        // DEACTIVATED_SUCCESSFULLY.
        subscriptionsList.add(
                cloudService.getUserTagKeyIds()
                        .subscribeOn(Schedulers.io())
                        .flatMap { keyIds ->
                            if (keyIds.isEmpty()) {
                                throw NfcException(NfcException.ErrorType.GET_TAGS, SignInAppError.SIGNAPP_0612)
                            }
                            cloudService.deactivateTag(keyIds.first())
                                    .andThen(toSingle(NfcFlowResult.DEACTIVATED_SUCCESSFULLY))
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            userHasNfcTag = false
                            Log.d(TAG, "Deactivate NFC tag result: $result")
                            analytics?.trackNfcCardUnenrolled(cachedUserId
                                    ?: "no_user_id", cachedBoardId ?: "no_board_id")
                            notifyListeners(result)
                        }, { error ->
                            userHasNfcTag = false
                            Log.e(TAG, "Error while NFC tag deactivation flow!", error)
                            cancelRunningFlow()
                            // A not-found error from fetching tags is reported as
                            // DEACTIVATE_NOTHING; every other error as DEACTIVATE_FAILURE.
                            notifyListeners(if (error.isNotFoundOnGetTags()) NfcFlowResult.DEACTIVATE_NOTHING
                            else NfcFlowResult.DEACTIVATE_FAILURE)
                            error.showError(context)
                        }))
    }

    /**
     * Stores the profile and the user id that analytics calls use.
     */
    internal fun onUserDataReceived(user: User) {
        Log.d(TAG, "onUserDataReceived $user")
        userProfile = user
        cachedUserId = user.id
    }

    internal fun onUserDataError(throwable: Throwable) {
        Log.e(TAG, "onUserDataError", throwable)
    }

    /**
     * Chooses how a final write failure ends, based on the flow state. An enrollment with a
     * network first removes the registration it created; each other state shows its own error
     * code.
     */
    private fun onRfidTagWriteError() {
        when (val runningFlow = runningFlowRef.get()) {
            is RunningFlow.EnrollmentInProgress -> {
                if (networkDetector.isConnected()) {
                    removeTagFromAccountAfterEnrollmentFail()
                } else {
                    cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0616)
                }
            }
            is RunningFlow.LoginFailedAfterCounterWritten -> {
                Log.e(TAG, "Writing error on recovering counter! Ask user to remove tag and then add it again.")
                cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0630)
            }
            is RunningFlow.UpgradeCardProgress -> {
                cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0616)
            }
            is RunningFlow.LoginInProgress -> {
                cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0620)
            }
            else -> {}
        }
    }

    /**
     * The order matters: the retry counter is reset, then listeners get the failure result for the
     * current state before cancelRunningFlow resets it, and only then are the error shown and
     * network monitoring stopped.
     */
    private fun cleanUpAfterTagWriteError(errorCodeToShow: SignInAppError) {
        clearTagWriteCounter()
        notifyErrorAndCancelFlow()
        ErrorReporter.showError(context, errorCodeToShow)
        changeNetworkMonitor(false)
    }

    private fun notifyErrorAndCancelFlow() {
        val runningFlow = runningFlowRef.get()
        // Written as a when expression over the sealed RunningFlow, so the compiler requires every
        // state, including any added later, to be mapped to a result.
        val notifyResult = when (runningFlow) {
            RunningFlow.DeactivateStarted -> NfcFlowResult.DEACTIVATE_FAILURE
            is RunningFlow.EnrollmentInProgress,
            is RunningFlow.EnrollmentStarted -> NfcFlowResult.ENROLLMENT_FAILURE
            is RunningFlow.LoginInProgress,
            is RunningFlow.LoginStarted,
            is RunningFlow.LoginFailedAfterCounterWritten,
            is RunningFlow.UpgradeCardProgress,
            is RunningFlow.UpgradeCardDone, RunningFlow.Waiting -> NfcFlowResult.LOGIN_FAILURE
        }
        notifyListeners(notifyResult)
        cancelRunningFlow()
    }

    /**
     * Reset to 1, not 0, so the limit check in isTagWriteCounterReachedAttempts allows 99 retries.
     */
    private fun clearTagWriteCounter() {
        writeTagErrorCounter.set(1)
    }

    /**
     * getAndIncrement compares the value before it is raised, so the call that sees 100 returns
     * true and the counter moves on to 101.
     */
    private fun isTagWriteCounterReachedAttempts(): Boolean {
        return writeTagErrorCounter.getAndIncrement() == RW_RFID_ERROR_OPERATION_COUNTER
    }

    /**
     * On an unlocked screen, a tap locks it and stores this tag's id. On a locked screen, the same
     * tag unlocks it; a different tag, no stored id or a failure reading the stored id shows the
     * PIN view.
     */
    private fun handleLockScreen(tagId: NfcTagId) {
        Log.d(TAG, "Handle the lock screen logic: " + tagId.value)
        if (!lockScreenFlowManager.isScreenLocked()) {
            runOnUi {
                lockScreenFlowManager.lockScreen()
            }
            analytics?.trackNfcLockScreen(cachedUserId
                    ?: "no_user_id", cachedBoardId ?: "no_board_id")
            try {
                // A failure to store the tag id is only logged; the screen stays locked, and the
                // next tap then finds no stored id and shows the PIN view.
                pinCodeService.saveTagID(tagId.value.toString())
            } catch (e: Exception) {
                Log.e(TAG, "Exception on encrypting and storing tag id for locking screen.", e)
            }

        } else {
            if (pinCodeService.hasSavedTagID()) {
                try {
                    if (pinCodeService.savedTagID == tagId.value.toString()) {
                        runOnUi {
                            lockScreenFlowManager.unlockScreen()
                        }
                    } else {
                        runOnUi {
                            lockScreenFlowManager.showPinViewToUnlockScreen()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception on decrypting the stored tag id when unlocking screen.", e)
                    runOnUi {
                        lockScreenFlowManager.showPinViewToUnlockScreen()
                    }
                }

            } else {
                runOnUi {
                    lockScreenFlowManager.showPinViewToUnlockScreen()
                }
            }
            analytics?.trackNfcUnlockScreen(cachedUserId
                    ?: "no_user_id", cachedBoardId ?: "no_board_id")
        }
    }

    /**
     * Deactivates the first key id on the account and then ends the enrollment. Success reports
     * SIGNAPP_0622 and failure SIGNAPP_0623.
     */
    private fun removeTagFromAccountAfterEnrollmentFail() {
        Log.d(TAG, "start removing NFC tag from account after enrollment is failed...")
        subscriptionsList.add(
                cloudService.getUserTagKeyIds()
                        .subscribeOn(Schedulers.io())
                        .flatMapCompletable { keyIds ->
                            if (keyIds.isNotEmpty()) {
                                cloudService.deactivateTag(keyIds.first())
                            } else {
                                Completable.complete()
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete {
                            Log.d(TAG, "Remove NFC tag from account successfully!")
                            // The flag is cleared before the cleanup, so the cancel inside
                            // cleanUpAfterTagWriteError takes effect again.
                            toggleClickedOutsideScan(false)
                            cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0622)
                        }
                        .doOnError { error ->
                            Log.e(TAG, "Error while removing NFC tag!", error)
                            toggleClickedOutsideScan(false)
                            cleanUpAfterTagWriteError(SignInAppError.SIGNAPP_0623)
                        }
                        .subscribe())
    }

    /**
     * Both calls go through Utils.swallowException with TAG, so networkWatcher is created on first
     * use here.
     */
    private fun changeNetworkMonitor(start: Boolean) {
        if (start) {
            Utils.swallowException(TAG) { networkWatcher.startListening() }
        } else {
            Utils.swallowException(TAG) { networkWatcher.stopListening() }
        }
    }

    /**
     * Lazy, so the watcher is only built the first time monitoring is started or stopped.
     */
    private val networkWatcher by lazy {
        NetworkWatcher(context, object : NetworkWatcher.NetworkCallback {
            override fun onNetworkLost() {
                // Abort the login if the connection drops before the new counter was written
                if (!isLoginTagWrittenOk && runningFlowRef.get() is RunningFlow.LoginInProgress) {
                    Log.d(TAG, "Network lost before the tag was written.")
                    notifyListeners(NfcFlowResult.LOGIN_FAILURE)
                    ErrorReporter.showNoInternetWithNfcErrorCode(context)
                    cancelRunningFlow()
                }
            }
        })
    }

    /**
     * The callback is attached before anything else so tag events are never lost. Account data and
     * the tag list are loaded only for a non-default user; the board account id is loaded for
     * every user.
     */
    init {
        rfidService.setCallback(rfidServiceCallback)
        startAnalyticsTracking()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_USER_FOREGROUND)
        filter.addAction(Intent.ACTION_USER_BACKGROUND)
        context.registerReceiver(userForegroundBroadcastReceiver, filter)
        if (!isDefaultUser()) {
            subscriptionsList.add(userManager.getCurrentUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(UserDataReceivedFunction(this), UserDataErrorFunction(this)))
            subscriptionsList.add(cloudService.getUserTagKeyIds()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ keyIds -> userHasNfcTag = NonEmptyTagListCheck(keyIds) }, TagsErrorLogger))
        }
        disposables.add(smartIdBoardClient.getAccountId()
                .subscribe({ boardId -> cachedBoardId = boardId },
                        BoardAccountErrorLogger))
    }

    private fun startAnalyticsTracking() {
        // The cast requires the application to be SmartSignInApp. The value goes into the
        // companion object, so every instance shares the last one set.
        analytics = (context.applicationContext as SmartSignInApp).analyticsObject
    }

    /**
     * The returned Single has no schedulers applied; userHasNfcTag is updated only when the caller
     * subscribes and the call succeeds.
     */
    override fun refreshUserHasNfcTagSingle(): Single<Boolean> {
        return cloudService.getUserTagKeyIds()
                .map(NonEmptyTagListCheck)
                .doOnSuccess { userHasNfcTag = it }
    }

    override val nfcRfidManager: INfcRfidManager
        get() = serviceProvider.rfidManager

    /**
     * Asks for a PIN only while a card mode change is pending; in any other state the flow ends
     * with the failure result for that state.
     */
    override fun handleUpgradeCard() {
        val runningFlow = runningFlowRef.get()

        if (runningFlow is RunningFlow.UpgradeCardProgress) {
            notifyListeners(NfcFlowResult.UPDATE_CARD_ENTER_PIN)
        } else {
            notifyErrorAndCancelFlow()
        }
    }

    /**
     * The PIN-derived key either rewrites the card as single tap (one-tap on) or re-registers it.
     * Re-registering also needs the plain PIN to encrypt the new key.
     */
    override fun handleUpgradCardPinValid(key: ByteArray, pin: String) {
        when (val runningFlow = runningFlowRef.get()) {
            is RunningFlow.UpgradeCardProgress -> {
                if (oneTapFeature.enabled) {
                    runUpgradeCardFlow(runningFlow.tagId, runningFlow.tagInfo, key)
                } else {
                    runReEnrollCardFlow(runningFlow.tagId, runningFlow.tagInfo, key, pin)
                }
            }
            else -> {
                Log.d(TAG, "Pin entered on flow mismatch")
                cancelRunningFlow()
            }
        }
    }

    /**
     * Builds the card data from a registration result. The flag is 1 in one-tap mode and 0
     * otherwise, and the counter is INVALID_UUID in one-tap mode and the cloud counter otherwise.
     * The key id is parsed as a UUID after the prefix is removed, so a key id that is not
     * UUID-shaped makes UUID.fromString throw.
     */
    private fun prepareCardData(pinCode: String, tagInfo: EnrolledTagParams): NfcTagInfo {
        val tapMode = singleTapMode(oneTapFeature.enabled)
        val flags = NfcTagInfoFlags.create(tapMode, 0)
        val counter = if (oneTapFeature.enabled) INVALID_UUID else asUUID(tagInfo.counter)
        val userId = NfcUserId.create(tagInfo.userAccountId)
        val keyId = asUUID(tagInfo.keyId.removePrefix(KEY_ID_PREFIX))
        // The cloud key is encrypted with the PIN and the tag id; any encryption failure becomes a
        // REGISTER_TAG NfcException with SIGNAPP_0619.
        val encryptedKey = try {
            PBKDF2.encrypt(pinCode, tagInfo.tagId, tagInfo.key)
        } catch (e: Exception) {
            throw NfcException(NfcException.ErrorType.REGISTER_TAG, SignInAppError.SIGNAPP_0619)
        }
        return NfcTagInfo.create(flags, SUPPORTED_DATA_VERSION, counter, userId, keyId, encryptedKey)
    }

    /**
     * Authenticates without the counter, removes this card's matching tag registrations using that
     * access token, registers the tag again with a fresh counter, and writes new card data built
     * with the given PIN.
     */
    private fun runReEnrollCardFlow(tagId: NfcTagId, tagInfo: NfcTagInfo, decryptedKey: ByteArray, pinCode: String) {
        // One random UUID serves as the newCounter argument and, lowercased, as the trace id of
        // both cloud calls.
        val traceId = newRandomCounter()
        notifyListeners(NfcFlowResult.UPDATE_CARD_UPDATING)
        subscriptionsList.add(getAndroidUser(tagInfo, decryptedKey, false, traceId)
                .flatMap { androidUser ->
                    // Remove the tag's current registration before registering it again
                    cloudService.getUserTagKeyIds(Single.just(androidUser.accessToken), traceId.toLowerCaseString())
                            .timeout(SMART_ID_TIME_OUT, TimeUnit.SECONDS)
                            .flattenAsObservable(TagListToIterable)
                            .filter(TagKeyIdMatcher(tagInfo))
                            .flatMapSingle(ReEnrollTagRemover(this, androidUser, tagId))
                            .toList()
                            .map(ConstantUserSelector(androidUser))
                }
                .flatMap { androidUser ->
                    cloudService.registerTag(Single.just(androidUser.accessToken), Single.just(tagInfo.userId.string),
                            tagId.value.toString(), newRandomCounter().toString(), serverClock, traceId.toLowerCaseString())
                            .timeout(SMART_ID_TIME_OUT, TimeUnit.SECONDS)
                            .map(EnrolledTagPairer(androidUser))
                }
                .map { userAndRegisteredTag -> prepareCardData(pinCode, userAndRegisteredTag.second) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ cardInfo ->
                    Log.d(TAG, "Register card success: $cardInfo")
                    notifyListeners(NfcFlowResult.UPDATE_CARD_REQ_WRITE_DATA)
                    // The new card data goes into UpgradeCardProgress, so a failed write is
                    // retried with it and a successful write reports UPDATE_CARD_SUCCESS.
                    runningFlowRef.set(RunningFlow.UpgradeCardProgress(tagId, cardInfo))
                    rfidService.write(tagId, cardInfo, RW_RFID_OPERATION_TIMEOUT)
                }, { error ->
                    cancelRunningFlow()
                    notifyListeners(NfcFlowResult.LOGIN_FAILURE)
                    Log.d(TAG, "re-enroll card error.", error)
                    // Uses the same error mapping as runUpgradeCardFlow.
                    val errorCode = (error as? NfcException)?.code
                    if (errorCode != null) {
                        ErrorReporter.showError(context, errorCode)
                    } else if (error !is IOException && error.cause !is IOException && error !is TimeoutException) {
                        ErrorReporter.showError(context, SignInAppError.SIGNAPP_0001)
                    } else {
                        ErrorReporter.showError(context, SignInAppError.SIGNAPP_0200)
                    }
                }))
    }

    private fun isDefaultUser(): Boolean {
        return SMARTUserHandle.isDefaultUser()
    }

    /**
     * Maps one-tap on to USER_FLAG_SINGLE_TAP (1) and off to 0, matching what checkCardTapMode
     * reads back.
     */
    private fun singleTapMode(isOneTap: Boolean): Int = if (isOneTap) USER_FLAG_SINGLE_TAP else 0

    /**
     * Throws IllegalArgumentException for strings that are not in UUID form.
     */
    private fun asUUID(string: String): UUID {
        return UUID.fromString(string)
    }

    /**
     * Random UUIDs serve as tag counters and as trace ids.
     */
    private fun newRandomCounter(): UUID {
        return UUID.randomUUID()
    }

    companion object {
        private const val TAG = "NfcFlowManager"

        /**
         * The intent extra key read to log which user moved to the foreground or background and to
         * detect user 0.
         */
        private const val EXTRA_USER_HANDLE = "android.intent.extra.user_handle"

        /**
         * Added to the card's key id for auth requests and removed from cloud key ids before they
         * are parsed as UUIDs.
         */
        private const val KEY_ID_PREFIX = "board.norletor.com:RFID-"

        /**
         * Tags are accepted only when their data version equals this value exactly, and new card
         * data is always written with it.
         */
        private const val SUPPORTED_DATA_VERSION = 1
        private const val USER_FLAG_SINGLE_TAP = 1
        /**
         * Passed as the timeout of every RFID write and counter update.
         */
        private const val RW_RFID_OPERATION_TIMEOUT = 30000
        /**
         * With the counter starting at 1, the 100th consecutive non-timeout failure ends the
         * retries.
         */
        private const val RW_RFID_ERROR_OPERATION_COUNTER = 100

        /**
         * Applied in seconds to the cloud calls of the card upgrade and re-registration flows.
         */
        internal const val SMART_ID_TIME_OUT = 10L // 10 seconds
        /**
         * 10 * 1000 = 10000, used as the postDelayed delay in milliseconds for the NFC login
         * block.
         */
        private const val BLOCK_SIGNIN_TIMEOUT = (10 * 1000).toLong()

        /**
         * Shared through the companion object, so each new instance overwrites it with the
         * application's analytics object.
         */
        private var analytics: Analytics? = null
    }

    private fun toSingle(result: NfcFlowResult): Single<NfcFlowResult> {
        return Single.just(result)
    }

    // ------------------- Flow States -------------------

    private sealed class RunningFlow {
        /**
         * The idle state: a valid tap by the default user starts a login or a card mode change
         * from here.
         */
        object Waiting : RunningFlow()
        object DeactivateStarted : RunningFlow()

        /**
         * Holds the PIN until the tag to enroll is read.
         */
        class EnrollmentStarted(val pinCode: String) : RunningFlow()
        /**
         * Holds the tag and the data being written to it, so write retries reuse the data and
         * success can check the tag id.
         */
        class EnrollmentInProgress(val tagId: NfcTagId, val tagInfo: NfcTagInfo) : RunningFlow()

        class LoginStarted(val tagId: NfcTagId, val tagInfo: NfcTagInfo) : RunningFlow()
        /**
         * newCounter is the value sent to the cloud; newParcelableCounter wraps the same UUID once
         * for the RFID counter writes and their retries.
         */
        class LoginInProgress(val tagId: NfcTagId, val tagInfo: NfcTagInfo, val newCounter: UUID, val decryptedKey: ByteArray) : RunningFlow() {
            val newParcelableCounter = ParcelUuid(newCounter)
        }

        class UpgradeCardProgress(val tagId: NfcTagId, val tagInfo: NfcTagInfo) : RunningFlow()
        /**
         * Carries the user fetched before the single-tap rewrite, so sign-in can go ahead once the
         * write is confirmed.
         */
        class UpgradeCardDone(val androidUser: AndroidUser) : RunningFlow()

        /**
         * Keeps the tag and its original data, whose counter is being written back after a failed
         * login.
         */
        class LoginFailedAfterCounterWritten(val tagId: NfcTagId, val tagInfo: NfcTagInfo) : RunningFlow()
    }
}
