/*
 * Builds the profile panel shown in the drawer: each attach fills name, email and avatar from the
 * flow manager's user profile and, when the NFC feature is allowed and the device is online, asks
 * the flow manager whether the user has an NFC tag before showing the NFC buttons. The tag refresh
 * and any avatar download run off the main thread and report back on it through one
 * CompositeDisposable that onDetach disposes. The avatar goes through UserManager.userCache: a
 * cached scaled image first, then a cached original, then a download. Button clicks push another
 * view onto drawerController or close the window.
 */
package com.norletor.smartsignin.nfc.windows.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.smartsignin.R
import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.error.SignInErrorMessageMap
import com.norletor.smartsignin.lockscreen.service.LockScreenService
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.core.DrawerController
import com.norletor.smartsignin.nfc.error.NfcException
import com.norletor.smartsignin.nfc.services.INfcFlowManager
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout
import com.norletor.smartsignin.nfc.windows.addtag.AddTagView
import com.norletor.smartsignin.nfc.windows.pin.PinView
import com.norletor.smartsignin.nfc.windows.removetag.RemoveTagView
import com.norletor.smartsignin.pojo.User
import com.norletor.smartsignin.utils.Utils
import com.norletor.smartsignin.utils.network.NetUtil
import com.norletor.smartsignin.utils.scaleBitmap
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

class ProfileView(context: Context) : AttachableConstraintLayout(context) {

    /**
     * Holds the tag-refresh and avatar subscriptions; once onDetach disposes it, the avatar
     * callbacks stop touching the view.
     */
    private val disposables = CompositeDisposable()
    /**
     * Read once at construction; it decides both whether the NFC button listeners are attached and
     * whether onAttach runs the tag refresh.
     */
    private val isNfcEnabled: Boolean = NfcUi.isFeatureAllowed(context)

    private val userName: TextView
    private val userEmail: TextView
    private val userAvatar: ImageView
    private val setupOrResetLockPinBtn: Button
    private val setupNfcOrResetNfcPinBtn: Button
    private val errorView: ErrorView
    private val removeNfcTagBtn: Button

    init {
        ConstraintLayout.inflate(context, R.layout.profile_screen, this)
        userName = findViewById(R.id.tvUserName)
        userEmail = findViewById(R.id.tvUserEmail)
        userAvatar = findViewById(R.id.ivUserAvatar)
        setupOrResetLockPinBtn = findViewById(R.id.bSetupOrResetLockPin)
        setupNfcOrResetNfcPinBtn = findViewById(R.id.bSetupNfcOrResetNfcPin)
        errorView = findViewById(R.id.error_view)
        removeNfcTagBtn = findViewById(R.id.bRemoveNfcTag)
        findViewById<TextView>(R.id.tvHeaderTitle).setText(R.string.profile)
        val pinCodeHandler = PinCodeService(context)
        // The label is fixed at construction; the click handler asks hasPin again at click time,
        // so its reset-or-setup choice does not depend on this label.
        if (pinCodeHandler.hasPin()) {
            setupOrResetLockPinBtn.setText(R.string.reset_lock_pin_code)
        } else {
            setupOrResetLockPinBtn.setText(R.string.setup_lock_pin_code)
        }
        findViewById<View>(R.id.bCloseWindow).setOnClickListener {
            closeWindowListener?.invoke()
        }
        findViewById<View>(R.id.bEditProfile).setOnClickListener {
            handleEditProfileButtonClick()
        }
        setupOrResetLockPinBtn.setOnClickListener { handleSetupOrResetLockPinButtonClick() }
        if (isNfcEnabled) {
            setupNfcOrResetNfcPinBtn.setOnClickListener { handleSetupNfcOrResetNfcPinButtonClick() }
            removeNfcTagBtn.setOnClickListener { handleRemoveNfcTagButtonClick() }
        }
        findViewById<View>(R.id.bBack).setOnClickListener { handleBackButtonClick() }
    }

    override fun onAttach() {
        // Both NFC buttons start hidden on every attach and only setButtonsVisibility shows them,
        // so a failed or timed-out refresh leaves them hidden behind the error banner.
        setupNfcOrResetNfcPinBtn.visibility = View.INVISIBLE
        removeNfcTagBtn.visibility = View.INVISIBLE
        errorView.visibility = View.GONE
        // With no drawer controller or flow manager nothing is filled in and the NFC buttons stay
        // hidden.
        drawerController?.nfcFlowManager?.let { nfcFlowManager: INfcFlowManager ->
            updateUserProfileInfo(nfcFlowManager.userProfile)
            if (isNfcEnabled) {
                if (NetUtil.isConnectedToInternet(context)) {
                    // The refresh runs on the io scheduler, gives up after REFRESH_TIME_OUT
                    // seconds and delivers its result on the main thread, where views can be
                    // changed.
                    val disposable = nfcFlowManager.refreshUserHasNfcTagSingle()
                        .subscribeOn(Schedulers.io())
                        .timeout(REFRESH_TIME_OUT, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { hasNfcTag ->
                                setButtonsVisibility(hasNfcTag)
                            },
                            { t ->
                                Log.d(TAG, "Error checking if user has nfc tag.", t)
                                // Connection-type failures, an NfcException with SIGNAPP_0613 or
                                // any error caused by an IOException, show the same SIGNAPP_0200
                                // as the offline branch; everything else, including the timeout's
                                // exception, which carries no IOException cause, shows
                                // SIGNAPP_0624.
                                if ((t is NfcException && t.code == SignInAppError.SIGNAPP_0613) || t.cause is IOException) {
                                    showError(SignInAppError.SIGNAPP_0200)
                                } else {
                                    showError(SignInAppError.SIGNAPP_0624)
                                }
                            })
                    disposables.add(disposable)
                } else {
                    showError(SignInAppError.SIGNAPP_0200)
                }
                // This does not wait for the refresh above, so it logs whatever flag the flow
                // manager holds at subscription time.
                Log.d(TAG, "Check whether this account has keys: " + nfcFlowManager.userHasNfcTag)
            } else {
                setupNfcOrResetNfcPinBtn.visibility = View.INVISIBLE
                removeNfcTagBtn.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The setup/reset button is shown whenever the refresh succeeds; true relabels it for PIN
     * reset and shows remove-tag, false relabels it for card setup and keeps remove-tag hidden.
     */
    private fun setButtonsVisibility(hasNfcTag: Boolean) {
        setupNfcOrResetNfcPinBtn.visibility = View.VISIBLE
        if (hasNfcTag) {
            setupNfcOrResetNfcPinBtn.setText(R.string.reset_pin_code)
            removeNfcTagBtn.visibility = View.VISIBLE
        } else {
            setupNfcOrResetNfcPinBtn.setText(R.string.setup_id_card)
            removeNfcTagBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * The enum's name serves as the code in the banner's formatted line, and the message comes
     * from the string resource SignInErrorMessageMap returns for that error.
     */
    private fun showError(error: SignInAppError) {
        val resourceId = SignInErrorMessageMap.getErrorString(error)
        val errorMessage = context.getString(resourceId)
        errorView.showError(error.name, errorMessage, "")
    }

    override fun onDetach() {
        // Cancels any pending refresh or avatar load so their callbacks do not run against a
        // detached view.
        disposables.dispose()
    }

    /**
     * The window closes even when a link in the controller chain is null and no profile screen
     * opens.
     */
    private fun handleEditProfileButtonClick() {
        drawerController
            ?.nfcFlowManager
            ?.userManager
            ?.openAccountProfile()
        closeWindowListener?.invoke()
    }

    /**
     * hasPin is read at click time, so the lock screen opens in reset mode only when a PIN exists
     * now.
     */
    private fun handleSetupOrResetLockPinButtonClick() {
        val pinCodeHandler = PinCodeService(context)
        val resetPin = pinCodeHandler.hasPin()
        LockScreenService.startLockScreenServiceForPinInput(context, resetPin)
        closeWindowListener?.invoke()
    }

    /**
     * Branches on the flow manager's userHasNfcTag flag rather than the value last passed to
     * setButtonsVisibility: with a tag it opens the PIN view in RESET mode, otherwise the add-tag
     * view.
     */
    private fun handleSetupNfcOrResetNfcPinButtonClick() {
        drawerController?.let { drawerController: DrawerController ->
            val nfcFlowManager = drawerController.nfcFlowManager
            if (nfcFlowManager.userHasNfcTag) {
                val pinView = PinView.create(context, PinView.ScreenPinMode.RESET)
                drawerController.addView(pinView)
            } else {
                val addTagView = AddTagView.create(context, true)
                drawerController.addView(addTagView)
            }
        }
    }

    private fun handleRemoveNfcTagButtonClick() {
        drawerController?.addView(RemoveTagView.create(context))
    }

    /**
     * Closes this window first, then opens the notification center.
     */
    private fun handleBackButtonClick() {
        closeWindowListener?.invoke()
        Utils.showNotificationCenter(context, true)
    }

    /**
     * Called on the main thread by the avatar subscription; the isDisposed check keeps a result
     * arriving after detach from writing the cache or the view.
     */
    internal fun onUserAvatarLoaded(scaledProfileImageBitmap: Bitmap?) {
        Log.d(TAG, "onUserAvatarLoaded")
        if (!disposables.isDisposed) {
            setUserProfileImage(scaledProfileImageBitmap)
        }
    }

    /**
     * A failed load falls back to the default avatar, which also clears the cached scaled image.
     */
    internal fun onUserAvatarLoadingError(throwable: Throwable) {
        Log.e(TAG, "onUserAvatarLoadingError", throwable)
        if (!disposables.isDisposed) {
            setUserProfileImage(null)
        }
    }

    /**
     * A null user blanks both texts and shows the default avatar; a user without an avatarUri also
     * gets the default avatar.
     */
    private fun updateUserProfileInfo(user: User?) {
        if (user == null) {
            userName.text = ""
            userEmail.text = ""
        } else {
            userName.text = user.name
            userEmail.text = user.email
        }
        if (user == null || user.avatarUri == null) {
            setUserProfileImage(null)
        } else {
            // A cached scaled image is shown directly; only without one is the image loaded or
            // rescaled asynchronously.
            val userCache = UserManager.userCache
            val bigProfileImage = userCache.bigProfileImage
            if (bigProfileImage == null) {
                loadUserProfileImageAsync(user)
            } else {
                setUserProfileImage(bigProfileImage)
            }
        }
    }

    private fun loadUserProfileImageAsync(user: User) {
        val userCache = UserManager.userCache
        val originalProfileImage = userCache.originalProfileImage
        // A cached original bitmap is reused as is; only when it is missing is the avatar URL
        // fetched, inside fromCallable so the fetch runs on the io scheduler.
        val single: Single<Bitmap?> =
            when (originalProfileImage) {
                null -> Single.fromCallable {
                    val avatarAbsoluteUrl = user.avatarUri.toString()
                    Utils.loadBitmapImageFromUrl(avatarAbsoluteUrl)
                }
                else -> Single.just(originalProfileImage)
            }
        val disposable = single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { bitmap ->
                UserManager.userCache.originalProfileImage = bitmap
                scaleUserProfileImage(bitmap)
            }
            .subscribe(::onUserAvatarLoaded, ::onUserAvatarLoadingError)
        disposables.add(disposable)
    }

    /**
     * Writes the shown bitmap into the cache as bigProfileImage, so a null here also clears the
     * cached scaled image and the next attach reloads it for a user with an avatar.
     */
    private fun setUserProfileImage(bitmap: Bitmap?) {
        val userCache = UserManager.userCache
        userCache.bigProfileImage = bitmap
        if (bitmap == null) {
            userAvatar.setImageResource(R.drawable.avatar_nonegg)
        } else {
            userAvatar.setImageBitmap(bitmap)
        }
    }

    private fun scaleUserProfileImage(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        // getDimension returns the border width in pixels, and the target size is the avatar
        // view's layout width and height, so the result matches the view's declared size.
        val dimension = resources.getDimension(R.dimen.avatar_border_width)
        val borderColor = ContextCompat.getColor(context, R.color.signIn_avatar_border)
        val layoutParams = userAvatar.layoutParams
        return scaleBitmap(bitmap, layoutParams.width.toFloat(), layoutParams.height.toFloat(), borderColor, dimension)
    }

    companion object {

        /**
         * Seconds, paired with TimeUnit.SECONDS in the tag refresh timeout.
         */
        private const val REFRESH_TIME_OUT: Long = 3
        private const val TAG: String = "ProfileView"
        fun create(context: Context): ProfileView {
            return ProfileView(context)
        }
    }
}
