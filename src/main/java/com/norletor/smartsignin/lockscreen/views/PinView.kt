/*
 * Shows a full-screen PIN panel that either checks a typed PIN against the one held by the PIN
 * code service or collects a new PIN that must be typed twice before it is saved. Keyboard presses
 * feed the input field. Its change callback copies the text into enteredPin or confirmedPin,
 * depending on screenPinMode, and swaps the Cancel and Next buttons as the length and match rules
 * allow. Next moves a small state machine: the three create and reset modes move to CONFIRM, while
 * unlock and confirm end by invoking the callback set through setValidPinCallback. While attached,
 * the view fetches the user's name and avatar and registers its window with the overlay monitor,
 * skipping both for the default user.
 */
package com.norletor.smartsignin.lockscreen.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.homescreen.ui.RippleEffectButton
import com.norletor.smartid.client.SmartIdBoardClient
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.analytics.Analytics
import com.norletor.smartsignin.nfc.notifications.LockPinResetNotification
import com.norletor.smartsignin.nfc.notifications.LockPinSetupNotification
import com.norletor.smartsignin.nfc.services.pin.IPinCodeService
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import com.norletor.smartsignin.nfc.windows.pin.view.PinInputField
import com.norletor.smartsignin.nfc.windows.pin.view.PinKeyboard
import com.norletor.smartsignin.service.UserServiceConnection
import com.norletor.smartsignin.utils.OverlayMonitor
import com.norletor.smartsignin.utils.Utils
import com.norletor.smartsignin.utils.scaleBitmap
import com.norletor.userservice.IUserInfoListener
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers

class PinView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {


    /**
     * Current step of the flow. The default is stored directly without running the setter, because
     * the header views do not exist yet; the second init block runs the setter later. Assigning a
     * mode rewrites only the header texts and leaves the typed values and button visibility as
     * they are.
     */
    var screenPinMode: ScreenPinMode = ScreenPinMode.ENTER_TO_UNLOCK
        set(value) {
            field = value
            when (value) {
                ScreenPinMode.ENTER_TO_UNLOCK -> {
                    pinTitle.setText(R.string.lockscreen_pin_view_title)
                    pinDesc.setText(R.string.lockscreen_pin_view_description)
                }

                ScreenPinMode.ENTER_TO_RESET -> {
                    pinTitle.setText(R.string.create_new_pin_to_unlock)
                    pinDesc.setText(R.string.keep_your_data_safe)
                }

                ScreenPinMode.ENTER_TO_CREATE_TO_SETUP -> {
                    pinTitle.setText(R.string.create_pin_to_unlock)
                    pinDesc.setText(R.string.keep_your_data_safe)
                }

                ScreenPinMode.ENTER_TO_CREATE -> {
                    pinTitle.setText(R.string.create_pin_to_unlock)
                    pinDesc.setText(R.string.keep_your_data_safe)
                }

                ScreenPinMode.CONFIRM -> {
                    pinTitle.setText(R.string.confirm_your_pin)
                    pinDesc.setText(R.string.enter_pin_to_confirm)
                }
            }
            Log.d(TAG, "Pin screen mode is: $value")
        }

    /**
     * Holds the text typed in the entry modes. In CONFIRM it keeps the first entry, which is
     * compared against confirmedPin and then saved.
     */
    private var enteredPin = ""
    private var confirmedPin = ""
    /**
     * Single exit hook, invoked when unlocking succeeds, when a new PIN is saved, or when the user
     * backs out of a create, reset or confirm step.
     */
    private var validPinCallback: (() -> Unit)? = null
    /**
     * Mode left when moving to CONFIRM, which decides the notification posted after the save. It
     * stays null if CONFIRM was set directly.
     */
    var prevScreenPinMode: ScreenPinMode? = null

    /**
     * Holds the pending user-info request. Setting a new one disposes the previous one, so
     * repeated attaches never leave two loads running.
     */
    private val userInfoDisposable = SerialDisposable()

    private val imageTransformation =
        object : Transformation {
            // Draws the bitmap at the avatar dimension with a coloured border through scaleBitmap.
            // When a new bitmap comes back, the source is recycled, as Picasso expects of a
            // transformation that replaces its input. A null result or any exception hands back
            // the untouched source, so an unstyled avatar still shows.
            override fun transform(source: Bitmap): Bitmap {
                return try {
                    val borderColor = Utils.getColorCompat(context, R.color.signIn_avatar_border)
                    val radius = context.resources.getDimension(R.dimen.lockscreen_avatar_size)
                    val border =
                        context.resources.getDimension(R.dimen.avatar_border_width)
                    val avatar = scaleBitmap(source, radius, radius, borderColor, border)
                    avatar?.also { source.recycle() } ?: source
                } catch (e: Exception) {
                    Log.d(TAG, "Exception transforming image.", e)
                    source
                }
            }

            // Picasso folds this string into the cache key for transformed images, so a changed
            // drawing under the same key could be served from the cache.
            override fun key(): String {
                return "LockScreenAvatarTransformation"
            }
        }

    private val pinCodeService: IPinCodeService = PinCodeService(context)

    private val overlayMonitor = OverlayMonitor(context)

    init {
        startAnalyticsTracking()
        // Inflation must come before the findViewById property initializers further down, which
        // run after this block in declaration order.
        inflate(context, R.layout.lockscreen_pin, this)
        // The close button mirrors Cancel, except that it neither clears the typed PIN nor checks
        // for the default user.
        findViewById<View>(R.id.bCloseWindow).setOnClickListener {
            when (screenPinMode) {
                ScreenPinMode.ENTER_TO_UNLOCK -> {
                    visibility = INVISIBLE
                }

                ScreenPinMode.ENTER_TO_RESET ->
                    validPinCallback?.invoke()

                ScreenPinMode.ENTER_TO_CREATE_TO_SETUP ->
                    validPinCallback?.invoke()

                ScreenPinMode.ENTER_TO_CREATE -> {
                    validPinCallback?.invoke()
                }

                ScreenPinMode.CONFIRM -> {
                    validPinCallback?.invoke()
                }
            }
        }
    }

    /**
     * Holds only the board account-id subscription made in the third init block; destroy disposes
     * it.
     */
    private val disposables = SerialDisposable()

    private val smartIdBoardClient = SmartIdBoardClient(context)

    fun destroy() {
        disposables.dispose()
        overlayMonitor.destroy()
    }

    fun resetText() {
        // Reassigning the mode to itself reruns the setter to restore the header texts, and the
        // hint and button labels are then set back to their defaults.
        screenPinMode = screenPinMode
        pinInputField.updateLabel(resources.getString(R.string.min_4_symbols))
        cancelButton.text = resources.getString(R.string.cancel_btn)
        nextButton.text = resources.getString(R.string.next)

    }

    /**
     * Starts empty until loadAvatar fills in the user's display name.
     */
    private val userTitle: TextView = findViewById<TextView>(R.id.textView3).apply {
        text = ""
    }
    private val cancelButton = findViewById<RippleEffectButton>(R.id.bCancel)
    private val nextButton = findViewById<RippleEffectButton>(R.id.bNext)

    private val pinDesc = findViewById<TextView>(R.id.tvHeaderDesc)

    private val pinTitle = findViewById<TextView>(R.id.tvHeaderTitle)

    private val pinKeyboard = findViewById<PinKeyboard>(R.id.pinKeyboard)
    private val pinInputField = findViewById<PinInputField>(R.id.pinInputField)
    private val pinHeader = findViewById<View>(R.id.header)
    private var avatar = findViewById<ImageView>(R.id.avatar)

    init {
        pinHeader.setBackgroundColor(Color.TRANSPARENT)
        pinInputField.clear()
        // The keyboard only appends characters, and every edit reaches handlePinChanged, so all
        // validation happens in the change callback.
        pinInputField.onPinChanged = ::handlePinChanged
        pinKeyboard.pinButtonClickListener = ::handlePinButtonClick
        nextButton.setOnClickListener { handleNextButtonClick() }
        cancelButton.setOnClickListener { handleCancelButtonClick() }
        // Runs the setter now that the header views exist, so the unlock texts are shown.
        screenPinMode = ScreenPinMode.ENTER_TO_UNLOCK
    }

    private fun handlePinButtonClick(key: PinKeyboard.PinButtonKey) {
        // Keys are ignored once 12 characters are typed, so the field can never go past the valid
        // range.
        if (pinInputField.pin.length < MAX_PIN_LENGTH) {
            pinInputField.addChar(key.char)
        }
    }

    private fun handleCancelButtonClick() {
        clearEnteredPin()
        Log.d(TAG, "handleCancelButtonClick() $screenPinMode")
        // The default user is always just hidden. Other users in the create, reset or confirm
        // modes leave through the callback, which lets the caller decide what a cancelled setup
        // means.
        if (SMARTUserHandle.isDefaultUser()) {
            visibility = View.INVISIBLE
        } else {
            when (screenPinMode) {
                ScreenPinMode.ENTER_TO_UNLOCK -> {
                    visibility = View.INVISIBLE
                }

                ScreenPinMode.ENTER_TO_RESET ->
                    validPinCallback?.invoke()

                ScreenPinMode.ENTER_TO_CREATE_TO_SETUP ->
                    validPinCallback?.invoke()

                ScreenPinMode.ENTER_TO_CREATE -> {
                    validPinCallback?.invoke()
                }

                ScreenPinMode.CONFIRM -> {
                    validPinCallback?.invoke()
                }

            }
        }
    }

    /**
     * Compares the typed PIN with the stored one. For example, a saved 1234 and a typed 1243
     * return false and show incorrect_pin, while a null stored PIN shows the corrupted-PIN hint
     * instead. Exceptions from the service propagate to the caller.
     */
    private fun checkPinIsValid(): Boolean {
        val storedPin = pinCodeService.getSavedPin()
        val isValid = enteredPin == storedPin
        if (!isValid) {
            val errorMessage = if (storedPin != null)
                resources.getString(R.string.incorrect_pin)
            else
                resources.getString(R.string.corrupted_pin)
            pinInputField.hintLabel = errorMessage
        }
        return isValid
    }

    private fun handleNextButtonClick() {
        // The field is emptied first so the next step starts blank. The checks below read the
        // enteredPin field, not the field text.
        pinInputField.clear()
        Log.d(TAG, "handleNextButtonClick() $screenPinMode")
        when (screenPinMode) {
            ScreenPinMode.ENTER_TO_UNLOCK -> {
                try {
                    if (checkPinIsValid()) {
                        // For the default user the stored PIN is erased after a successful unlock,
                        // so that PIN works only once.
                        if (SMARTUserHandle.isDefaultUser()) {
                            pinCodeService.erasePin()
                        }
                        validPinCallback?.invoke()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception on decrypting the stored pin when unlocking screen.", e)
                    // Any failure while reading the stored PIN erases it and shows the corrupted
                    // hint, so the failing value is not kept.
                    pinCodeService.erasePin()
                    pinInputField.hintLabel = resources.getString(R.string.corrupted_pin)
                }
            }

            ScreenPinMode.ENTER_TO_RESET -> {
                // Remembering the entry mode lets CONFIRM choose the notification later. The first
                // PIN stays in enteredPin for the comparison in handlePinChanged.
                prevScreenPinMode = screenPinMode
                screenPinMode = ScreenPinMode.CONFIRM
            }

            ScreenPinMode.ENTER_TO_CREATE_TO_SETUP -> {
                prevScreenPinMode = screenPinMode
                screenPinMode = ScreenPinMode.CONFIRM
            }

            ScreenPinMode.ENTER_TO_CREATE -> {
                prevScreenPinMode = screenPinMode
                screenPinMode = ScreenPinMode.CONFIRM
            }

            ScreenPinMode.CONFIRM -> {
                // A failed save shows the error and stays on this screen; the notifications and
                // the callback below run only for a stored PIN.
                try {
                    pinCodeService.savePin(enteredPin)
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "Exception on encrypting and storing entered pin for locking screen.",
                        e
                    )
                    pinInputField.hintLabel = resources.getString(R.string.corrupted_pin)
                    return
                }
                // After setup, the setup notification is posted. After reset, the reset
                // notification is posted along with an analytics event that uses fallback ids when
                // the user or board id has not arrived. After plain create, nothing is posted.
                if (ScreenPinMode.ENTER_TO_CREATE_TO_SETUP == prevScreenPinMode)
                    LockPinSetupNotification.notifyPinChanged(context)
                else if (ScreenPinMode.ENTER_TO_RESET == prevScreenPinMode) {
                    LockPinResetNotification.notifyPinChanged(context)
                    analytics?.trackLockPinChange(cachedUserId ?: "no_user_id", cachedBoardId ?: "no_board_id")
                }
                validPinCallback?.invoke()
            }
        }
    }

    /**
     * Both are filled asynchronously, by loadAvatar and by the board account lookup, and stay null
     * until those calls succeed.
     */
    private var cachedUserId : String? = null
    private var cachedBoardId : String? = null

    private fun clearEnteredPin() {
        pinInputField.clear()
        enteredPin = ""
        confirmedPin = ""
    }

    /**
     * In the entry modes, Next appears once the length is 4 to 12. In CONFIRM it also needs the
     * second entry to equal the first: with enteredPin 1234, typing 123 or 1235 keeps Cancel
     * showing, while 1234 shows Next.
     */
    private fun handlePinChanged(pin: String) {
        when (screenPinMode) {
            ScreenPinMode.ENTER_TO_UNLOCK -> {
                enteredPin = pin
                if (pin.isPinValid()) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }

            ScreenPinMode.ENTER_TO_RESET -> {
                enteredPin = pin
                if (pin.isPinValid()) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }

            ScreenPinMode.ENTER_TO_CREATE_TO_SETUP -> {
                enteredPin = pin
                if (pin.isPinValid()) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }

            ScreenPinMode.ENTER_TO_CREATE -> {
                enteredPin = pin
                if (pin.isPinValid()) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }

            ScreenPinMode.CONFIRM -> {
                confirmedPin = pin
                if (pin.isPinValid() && enteredPin == confirmedPin) {
                    showNextButton()
                } else {
                    hideNextButton()
                }
            }
        }
    }

    /**
     * Cancel and Next share one slot, and exactly one of them is visible after either helper runs.
     */
    private fun showNextButton() {
        cancelButton.visibility = View.GONE
        nextButton.visibility = View.VISIBLE
    }

    private fun hideNextButton() {
        cancelButton.visibility = View.VISIBLE
        nextButton.visibility = View.GONE
    }

    fun resetPin() {
        clearEnteredPin()
        // The empty string drives the current mode's branch with length 0, which is invalid, so
        // Cancel is shown again.
        handlePinChanged("")
    }

    class UserInfo(val displayName: String?, val avatar: String?, val userId: String?)

    private val userServiceConnection = UserServiceConnection(context)
    /**
     * The connection starts when the view is constructed, not on attach, and loadAvatar takes the
     * first service it emits.
     */
    private var userServiceObservable = userServiceConnection.connect()

    init {
        /**
         * Stores the board account id from an io thread for the PIN-reset analytics event. A
         * failure is only logged, and the fallback id is used instead.
         */
        smartIdBoardClient.getAccountId().subscribeOn(Schedulers.io())
            .subscribe({
                cachedBoardId = it
            }, {
                Log.e(TAG, "Unable to get board account Id")
            })
            .apply { disposables.set(this)}
    }

    fun setValidPinCallback(listener: (() -> Unit)?) {
        validPinCallback = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The default user gets neither a profile fetch nor overlay registration. The same check
        // on detach keeps the removal paired with the add.
        if (!SMARTUserHandle.isDefaultUser()) {
            loadAvatar()
        }
        if (windowToken != null) {
            if (!SMARTUserHandle.isDefaultUser()) {
                overlayMonitor.addOverlay(windowToken)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Removal runs before super, matching the add on attach, and the pending user-info request
        // is then disposed so its result is not delivered to a detached view.
        if (windowToken != null) {
            if (!SMARTUserHandle.isDefaultUser()) {
                overlayMonitor.removeOverlay(windowToken)
            }
        }
        cancelLoadAvatar()
        super.onDetachedFromWindow()
    }

    private fun loadAvatar() {
        // Takes one user-service binding and fails if the connection completes without emitting.
        // It wraps the listener-based getUserInfo call in a Single and delivers the result on the
        // main thread, because the result updates views.
        val userInfoObservable = userServiceObservable.take(1).singleOrError()
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .flatMap { userService ->
                Single.create<UserInfo> { emitter ->
                    val onUserInfoListener = object : IUserInfoListener.Stub() {
                        override fun onUserSuccess(
                            userId: String?,
                            name: String?,
                            firstName: String?,
                            lastName: String?,
                            imageUrl: String?,
                            email: String?
                        ) {
                            // Only the name, image URL and user id are kept.
                            emitter.onSuccess(
                                UserInfo(
                                    name,
                                    imageUrl,
                                    userId
                                )
                            )
                        }

                        override fun onUserFailed(error: String?) {
                            // The error string, which may be null, becomes the message of the
                            // Throwable, and the subscriber only logs it.
                            emitter.onError(Throwable(error))
                        }
                    }
                    userService.getUserInfo(onUserInfoListener)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())

        val userInfoDisposable = userInfoObservable.subscribe(
            { userInfo ->
                try {
                    userTitle.text = userInfo.displayName
                    cachedUserId = userInfo.userId
                    // Picasso loads the avatar URL, applies imageTransformation, and places the
                    // result in the avatar view.
                    Picasso.get().load(userInfo.avatar)
                        .transform(imageTransformation).into(avatar)
                } catch (error: Exception) {
                    Log.d(TAG, "Exception loading avatar.", error)
                }
            },
            { error ->
                Log.d(TAG, "Exception getting user info.", error)
            })

        // The local value shadows the field, hence the explicit this. The assignment disposes any
        // earlier request.
        this.userInfoDisposable.set(userInfoDisposable)
    }

    private fun cancelLoadAvatar() {
        // Setting null disposes the running request without replacing it.
        userInfoDisposable.set(null)
    }

    private fun startAnalyticsTracking() {
        // The value is stored in the companion, so all instances share it and each new view
        // overwrites it. The cast fails unless the application is a SmartSignInApp.
        analytics = (context.applicationContext as SmartSignInApp).analyticsObject
    }


    /**
     * ENTER_TO_CREATE and ENTER_TO_CREATE_TO_SETUP behave the same except that no notification
     * follows a save begun in ENTER_TO_CREATE.
     */
    enum class ScreenPinMode {
        ENTER_TO_UNLOCK, ENTER_TO_CREATE, ENTER_TO_CREATE_TO_SETUP, CONFIRM, ENTER_TO_RESET
    }

    private fun String.isPinValid(): Boolean {
        // The bounds are inclusive: lengths 4 and 12 pass, and 3 fails.
        return this.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH
    }

    companion object {

        private var analytics: Analytics? = null

        private const val MIN_PIN_LENGTH = 4
        private const val MAX_PIN_LENGTH = 12

        /**
         * Runs the mode setter right after construction, so the header matches the requested mode.
         */
        fun create(context: Context, screen: ScreenPinMode): PinView {
            return PinView(context).apply {
                screenPinMode = screen
            }
        }

        private const val TAG = "PinView"
        private const val DEBUG = false
    }
}
