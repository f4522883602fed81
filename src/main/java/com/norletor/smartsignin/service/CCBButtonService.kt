/*
 * Runs as a background service that puts a user-panel button on the common command bar, keeps its
 * avatar picture current, and shows or hides a full-screen progress window on request. onCreate
 * sets everything up: it connects to the user service, works out whether personalization is
 * enabled, adds the button, loads the avatar now or once the network comes up, and registers the
 * tap, package and broadcast listeners. The avatar path runs through updateUser, which picks a
 * cached bitmap, rescales a cached original, or fetches one from the user service, and ends in
 * updateAvatar pushing the RemoteViews to the bar. Other components drive the progress window
 * through the companion helpers, which start this service with intent extras that onStartCommand
 * passes to handleProgressVisibility.
 */
package com.norletor.smartsignin.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SMARTContext
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.UserHandle
import android.util.Log
import android.widget.RemoteViews

import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ICommonCommandBar
import com.norletor.commoncommandbar.ICommonCommandBarListener
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener
import com.norletor.commoncommandbar.buttons.ButtonInfo
import com.norletor.commoncommandbar.buttons.enums.ButtonState
import com.norletor.commonframework.ModuleType
import com.norletor.commonframework.SMARTPersistenceSettings
import com.norletor.commonframework.SMARTPersistenceStorage
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.beta.BetaFeatureHelper
import com.norletor.smartsignin.R
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.utils.Utils
import com.norletor.smartsignin.utils.network.NetUtil
import com.norletor.smartsignin.utils.network.NetworkWatcher
import com.norletor.smartsignin.utils.scaleBitmap
import com.norletor.userservice.IUserInfoListener
import com.norletor.userservice.IUserService
import com.norletor.wallpapers.api.WallpaperApi
import com.norletor.wallpapers.api.Which

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CCBButtonService : Service() {

    /**
     * Created on the first show or hide request, so a service that never gets one builds no
     * window.
     */
    private val signInProgress: ProgressWindow by lazy { ProgressWindow(this) }

    private lateinit var commonCommandBar: ICommonCommandBar

    /**
     * Set by updateEnableValue and read by showButton to decide whether the package listener gets
     * registered.
     */
    private var personalizationEnabled = false
    /**
     * Last state pushed to the bar, so the package listener only calls toggleUserButton when it
     * changes.
     */
    private var highlighted = false

    private lateinit var buttonRemoteViews: RemoteViews

    private lateinit var appPackageName: String

    private var userServiceConnection: UserServiceConnection? = null

    /**
     * Stays null if the connection gave no observable; updateUser then falls back to the default
     * avatar.
     */
    private var userServiceObservable: Observable<IUserService>? = null

    /**
     * Holds the single avatar load in flight; updateAvatarSingle disposes it before starting a new
     * one.
     */
    private var disposable: Disposable? = null

    private val commonCommandBarListener = ICommonCommandBarListener { event ->
        when (event.buttonId) {
            "button_user_panel" -> {
                // In the normal state a tap opens MainActivity; from any other state, such as
                // toggled while this app is in front, it goes to the home screen instead.
                if (event.state == ButtonState.BUTTON_STATE_NORMAL) {
                    val intent = Intent(applicationContext, MainActivity::class.java).apply {
                        // NEW_TASK is needed because the activity is started from a service
                        // context, not from an activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                } else {
                    Utils.showHomeScreen(this)
                }
            }
        }
    }

    private val packageListener = ICommonCommandBarPackageListener { currentPackageName ->
        val isCurrentPackageEqualAppPackage = currentPackageName == appPackageName
        // Example: if the foreground package changes from another app to this one, highlighted
        // goes from false to true and the button is toggled once; further events for the same
        // package change nothing.
        if (highlighted != isCurrentPackageEqualAppPackage) {
            highlighted = isCurrentPackageEqualAppPackage
            toggleUserButton(highlighted)
        }
    }

    /**
     * Single-shot watcher: on the first connected callback it loads the user and stops listening,
     * so later network changes don't reload the avatar.
     */
    val networkWatcher: NetworkWatcher by lazy {
        NetworkWatcher(this, object : NetworkWatcher.NetworkCallback {
            override fun onNetworkChanged(isConnected: Boolean) {
                if (isConnected) {
                    updateUser()
                    networkWatcher.stopListening()
                }
            }
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The user-service observable has to exist before updateUser runs below, or the fetch
        // branch would see null and show the default avatar.
        userServiceConnection = UserServiceConnection(applicationContext)
        userServiceObservable = userServiceConnection?.connect()

        appPackageName = application.packageName
        // The IQ-mode observer is registered before the first read so later changes recompute the
        // enabled flag and re-run showButton.
        setupNoIq()
        updateEnableValue()
        // buttonRemoteViews and commonCommandBar are lateinit and must be set before updateUser,
        // because updateAvatar uses both.
        buttonRemoteViews = RemoteViews(packageName, R.layout.ccb_button_view)
        commonCommandBar = CommonCommandBarManager(applicationContext)
        val userPanelButton = ButtonInfo.ButtonInfoBuilder("button_user_panel")
                .withRemoteViews(buttonRemoteViews)
                .build()
        commonCommandBar.addButton(userPanelButton)
        commonCommandBar.setButtonState("button_user_panel", ButtonState.BUTTON_STATE_NORMAL)
        // With no network yet, the avatar load waits for networkWatcher to report a connection.
        if (NetUtil.isAnyProtocolAvailable(applicationContext)) {
            updateUser()
        } else {
            networkWatcher.startListening()
        }

        // Called after updateEnableValue, so personalizationEnabled already decides whether the
        // package listener is added.
        showButton(true)
        registerReceiver()
    }

    private fun registerReceiver() {
        // Listens for the show/hide broadcast; AcetateUpReceiver turns it into button visibility.
        val intentFilter = IntentFilter().also {
            it.addAction(ACETATE_ACTION)
        }
        val acetateUpReceiver = AcetateUpReceiver()
        registerReceiver(acetateUpReceiver, intentFilter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle: Bundle? = intent?.extras
        // Only intents that carry the visibility extra touch the window, so a sticky restart with
        // a null intent does nothing.
        if (intent != null && intent.hasExtra(KEY_PROGRESS_WINDOW_VISIBILITY)) {
            handleProgressVisibility(bundle)
        }
        // START_STICKY makes the system recreate the service after it is killed, which re-runs
        // onCreate and puts the button back.
        return Service.START_STICKY
    }

    private fun handleProgressVisibility(extras: Bundle?) {
        // The window shows only when the extra is explicitly true; a missing bundle or false hides
        // it.
        if (extras?.getBoolean(KEY_PROGRESS_WINDOW_VISIBILITY, false) == true) {
            val msg = extras.getString(KEY_PROGRESS_WINDOW_MSG)
            // With no background URI in the extras, the blurred wallpaper is looked up here in the
            // service.
            val uri: Uri = extras.getParcelable(KEY_PROGRESS_WINDOW_BG)
                    ?: WallpaperApi.getApi(application).getWallpaper(Which.BLURRED)
            val delay = extras.getLong(KEY_PROGRESS_WINDOW_DELAY, 0L)
            signInProgress.show(msg, uri, delay)
        } else {
            // delay is null when there are no extras at all, and that case hides at once.
            val delay = extras?.getLong(KEY_PROGRESS_WINDOW_DELAY, 0L)
            if (delay != null && delay > 0) {
                // A positive delay postpones the hide on the main looper; for example, 60000 keeps
                // the window up for one more minute.
                Handler(Looper.getMainLooper()).postDelayed({
                    signInProgress.hide(true)
                }, delay)
            } else {
                signInProgress.hide(true)
            }
        }
    }

    private fun updateAvatarSingle(originalBitmapSingle: Single<Bitmap>) {
        // Disposing the previous subscription means only the latest load can update the button.
        disposable?.dispose()
        disposable = originalBitmapSingle
            .map {
                // The unscaled bitmap is cached so a later updateUser can rescale it without
                // fetching again.
                UserManager.userCache.originalProfileImage = it
                it
            }
            .map {
                // no saving  of original image
                scaleBitmap(it)
            }
            .map { scaledImage ->
                UserManager.userCache.smallProfileImage = scaledImage
                scaledImage
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Reads the scaled bitmap back from the cache, which the previous map step has
                // just filled.
                updateAvatar(UserManager.userCache.smallProfileImage)
            }, Consumer { throwable ->
                if (throwable.message == "Empty user picture") {
                    Log.d(TAG, throwable.message!!)
                } else {
                    Log.e(TAG, throwable.toString())
                }
                // On any failure the button falls back to the bundled default avatar.
                updateAvatar()
            })
    }

    fun updateUser() {
        // The owner user always gets the default avatar and never triggers a fetch.
        if (SMARTUserHandle.isOwnerUser()) {
            updateAvatar()
        } else {
            // Cheapest first: the cached scaled bitmap, then the cached original to rescale, and
            // only then a remote fetch.
            if (UserManager.userCache.smallProfileImage != null) {
                updateAvatar(UserManager.userCache.smallProfileImage)
            } else if (UserManager.userCache.originalProfileImage != null) {
                updateAvatarSingle(
                    Single.fromCallable {
                        UserManager.userCache.originalProfileImage
                    }
                )
            } else {
                userServiceObservable?.let { observable ->
                    val getProfilePictureSingle = observable.firstOrError()
                        .flatMap { userService ->
                            Single.create<Bitmap> { emitter ->
                                userService.getUserInfo(object : IUserInfoListener.Stub() {
                                    override fun onUserSuccess(
                                        userId: String?,
                                        displayName: String?,
                                        givenName: String?,
                                        familyName: String?,
                                        avatar: String?,
                                        email: String?
                                    ) {
                                        // A null avatar is reported with the exact message that
                                        // updateAvatarSingle checks to log it at debug level.
                                        if (avatar == null) {
                                            emitter.onError(Throwable("Empty user picture"))
                                        } else {
                                            try {
                                                val bitmap = Utils.loadBitmapImageFromUrl(avatar)
                                                if (bitmap != null) {
                                                    emitter.onSuccess(bitmap)
                                                } else {
                                                    emitter.onError(Throwable("Unable to parse avatar into a bitmap"))
                                                }
                                            } catch (e: Exception) {
                                                emitter.onError(Throwable("Unable to load avatar into a bitmap"))
                                            }
                                        }
                                    }

                                    override fun onUserFailed(errorMessage: String?) {
                                        // An error is emitted only while the Single is still
                                        // subscribed.
                                        if (!emitter.isDisposed) {
                                            emitter.onError(Throwable(errorMessage ?: "Unable to get user picture"))
                                        }
                                    }
                                })
                            }
                        }
                    updateAvatarSingle(getProfilePictureSingle)
                } ?: run {
                    updateAvatar()
                }
            }
        }
    }

    /**
     * Scales to the avatar width and height from the dimension resources and adds a border in the
     * sign-in avatar color and border width; this five-argument call goes to the imported
     * top-level scaleBitmap.
     */
    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val avatarImageWidth = applicationContext.resources.getDimension(
                R.dimen.ccb_avatar_image_width)
        val avatarImageHeight = applicationContext.resources.getDimension(
            R.dimen.ccb_avatar_image_height)
        return scaleBitmap(
                bitmap,
                avatarImageWidth,
                avatarImageHeight,
                Utils.getColorCompat(applicationContext, R.color.signIn_avatar_border),
                applicationContext.resources.getDimension(R.dimen.avatar_border_width))!!
    }

    private fun updateAvatar(avatar: Bitmap? = null) {
        // A null avatar, the default argument, means the bundled avatar_nonegg drawable.
        val finalAvatarBitmap: Bitmap = if (avatar != null) {
            avatar
        } else {
            BitmapFactory.decodeResource(applicationContext.resources, R.drawable.avatar_nonegg)
        }

        // setBitmap calls the ImageView's setImageBitmap method by name, and the changed views
        // only show once they are sent to the bar on the next line.
        buttonRemoteViews.setBitmap(R.id.user_avatar_img, "setImageBitmap", finalAvatarBitmap)
        commonCommandBar.setButtonRemoteViews("button_user_panel", buttonRemoteViews)
    }

    private fun showButton(isVisible: Boolean) {
        if (isVisible) {
            // The tap listener is always registered; the package listener only when
            // personalization is enabled.
            commonCommandBar.registerPersistent(applicationContext, commonCommandBarListener)
            if (personalizationEnabled) {
                commonCommandBar.registerPersistent(applicationContext, packageListener)
            }
        } else {
            // Hiding removes every persistent listener, the tap listener included, not only the
            // package listener.
            commonCommandBar.unregisterPersistentListeners(applicationContext)
        }
    }

    private fun toggleUserButton(isToggled: Boolean) {
        // Toggled marks this app as the one in front; normal is the default look.
        val buttonState: ButtonState = if (isToggled) ButtonState.BUTTON_STATE_TOGGLED
        else ButtonState.BUTTON_STATE_NORMAL
        commonCommandBar.setButtonState("button_user_panel", buttonState)
    }

    private fun updateEnableValue() {
        val storage = SMARTPersistenceStorage.create(applicationContext)
        // Example: an Enterprise module with the beta flag off gives false whatever the IQ
        // setting; a non-Enterprise module with IQ enabled gives true.
        personalizationEnabled = (storage.moduleType != ModuleType.Enterprise
                || BetaFeatureHelper.isFeatureEnabled(this, ENT_PERSONALIZATION_FEATURE_KEY))
                && SMARTPersistenceSettings(applicationContext).isIqEnabled
    }

    private fun setupNoIq() {
        // Only the IQ-mode URI itself is watched, not its descendants.
        applicationContext.contentResolver.registerContentObserver(
            SMARTPersistenceSettings.getIqModeUri(),
            false,
            object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    updateEnableValue()
                    // IQ being switched off makes personalization false and unregisters all
                    // persistent listeners; switching it on registers them again.
                    showButton(personalizationEnabled)
                }
            }
        )
    }

    inner class AcetateUpReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null) {
                val isShowing = intent.getBooleanExtra(ACETATE_INTENT_EXTRA, false)
                val isFreezeFrame = intent.getBooleanExtra(ACETATE_INTENT_EXTRA_FREEZE_FRAME, false)
                // The button is hidden only when both extras are true, for example showing during
                // a freeze frame; showing alone, or a broadcast without the extras, leaves it
                // visible.
                commonCommandBar.setButtonVisibility("button_user_panel", !isShowing || !isFreezeFrame)
            }
        }
    }

    companion object {
        private const val ENT_PERSONALIZATION_FEATURE_KEY = "ent_personalization"
        private const val KEY_PROGRESS_WINDOW_VISIBILITY = "KEY_PROGRESS_WINDOW_VISIBILITY"
        private const val KEY_PROGRESS_WINDOW_MSG = "KEY_PROGRESS_WINDOW_MSG"
        private const val KEY_PROGRESS_WINDOW_BG = "KEY_PROGRESS_WINDOW_BG"
        private const val KEY_PROGRESS_WINDOW_DELAY = "KEY_PROGRESS_WINDOW_DELAY"
        private const val TAG = "CCBButtonService"
        private const val ACETATE_ACTION = "norletor.intent.action.ACETATE_SHOWHIDE"
        private const val ACETATE_INTENT_EXTRA = "isShowing"
        private const val ACETATE_INTENT_EXTRA_FREEZE_FRAME = "isOnFreezeFrame"

        @JvmStatic
        fun showSignInProgress(context: Context, userHandle: UserHandle? = null) {
            // The third argument is a String, so this resolves to the overload that looks up the
            // blurred wallpaper in the caller's context.
            showProgressWindow(context,
                true,
                context.getString(R.string.progress_signin),
                getWindowDelay(true),
                userHandle)
        }

        @JvmStatic
        fun showSignOutProgress(context: Context, userHandle: UserHandle? = null) {
            // The explicit named uri = null selects the overload that skips the wallpaper lookup,
            // so the service uses its own blurred-wallpaper fallback.
            showProgressWindow(context,
                true,
                uri = null,
                delay = getWindowDelay(false),
                userHandle = userHandle,
                msg = context.getString(R.string.progress_signout))
        }

        @JvmStatic
        fun showSetupIqBoardProgress(context: Context, userHandle: UserHandle? = null) {
            showProgressWindow(context,
                true,
                context.getString(R.string.preparing_smart_iq),
                getWindowDelay(false),
                userHandle)
        }

        @JvmStatic
        fun hideProgressWindow(context: Context,
                               userHandle: UserHandle? = null, delay: Long = 0L) {
            // Sends visibility false; the service hides the window after delay milliseconds, or at
            // once when delay is 0.
            showProgressWindow(context, false, delay = delay, userHandle = userHandle)
        }

        private fun showProgressWindow(context: Context,
                                       isProgressShown: Boolean,
                                       msg: String? = null,
                                       delay: Long = 0L,
                                       userHandle: UserHandle? = null) {
            // The blurred wallpaper URI is resolved here and passed to the service as the
            // background extra.
            val intentWallPaper = WallpaperApi.getApi(context).getWallpaper(Which.BLURRED)
            showProgressWindow(context, isProgressShown, intentWallPaper, msg, delay, userHandle)
        }

        private fun showProgressWindow(context: Context,
                                       isProgressShown: Boolean,
                                       uri: Uri? = null,
                                       msg: String? = null,
                                       delay: Long = 0L,
                                       userHandle: UserHandle? = null) {
            val intent = Intent(context, CCBButtonService::class.java).apply {
                putExtra(KEY_PROGRESS_WINDOW_BG, uri)
                putExtra(KEY_PROGRESS_WINDOW_MSG, msg)
                putExtra(KEY_PROGRESS_WINDOW_VISIBILITY, isProgressShown)
                putExtra(KEY_PROGRESS_WINDOW_DELAY, delay)
            }
            // With no user handle the service starts for the calling user; otherwise it is started
            // for the given user through SMARTContext.
            if (userHandle == null)
                context.startService(intent)
            else
                SMARTContext.startServiceAsUser(context, intent, userHandle)
        }

        private fun getWindowDelay(isSignIn: Boolean): Long {
            // Returns 60 * 1000 = 60000 ms for both true and false.
            return 60L * 1000
        }
    }
}
