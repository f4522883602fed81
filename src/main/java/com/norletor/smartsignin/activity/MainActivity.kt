package com.norletor.smartsignin.activity

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.beta.BetaFeatureHelper
import com.norletor.homescreen.ui.commonviews.NetworkErrorView
import com.norletor.silentclient.SilentAction
import com.norletor.smartsignin.CHROME_CONTROL_CLASS_NAME
import com.norletor.smartsignin.CHROME_PACKAGE_NAME
import com.norletor.smartsignin.FEATURE_FLAG_QR_SIGN_IN
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.databinding.ActivityMainBinding
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.fragment.NetworkProblemFragment
import com.norletor.smartsignin.fragment.SignInFragment
import com.norletor.smartsignin.fragment.SignInMainFragment
import com.norletor.smartsignin.fragment.UserFragment
import com.norletor.smartsignin.managers.IUserManagerListener
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.error.ErrorReporter
import com.norletor.smartsignin.service.UserService
import com.norletor.smartsignin.utils.ServiceConnector
import com.norletor.smartsignin.utils.network.NetUtil
import com.norletor.smartsignin.utils.network.NetworkWatcher
import com.norletor.wallpapers.api.WallpaperApi
import com.norletor.wallpapers.api.Which
import io.reactivex.disposables.CompositeDisposable

class MainActivity : FragmentActivity() {

    private val TAG = "MainActivity"
    private lateinit var mainActivityBinding: ActivityMainBinding
    private lateinit var handler : Handler
    private var rootView : ImageView? = null
    private val disposables = CompositeDisposable()

    // Created lazily on first use
    private val networkWatcher: NetworkWatcher by lazy {
        NetworkWatcher(this, object : NetworkWatcher.NetworkCallback {
            override fun onNetworkChanged(isAvailable: Boolean) {
                if (isAvailable) {
                    if (getCurrentFragment() is NetworkProblemFragment) {
                        // Handler() was created in onCreate on the main thread, so the fragment
                        // transaction runs there.
                        handler.post {
                            setUpFragments()
                        }
                    }

                    // Hide error
                    showNetworkError(false)
                }
            }
        })
    }

    /**
     * This is to manage the Sign Out, Sign In etc...
     * events from SMART Platform
     */
    private val userManagerListener: IUserManagerListener = object : IUserManagerListener {
        override fun onUserChanging() {
        }

        override fun onUserChangingCancelled() {
        }

        override fun onUserChanged() {
            // Manage the different user changes of SMART Platform
            if (SMARTUserHandle.isDefaultUser()) {
                // User is changed and current user is the default user. Close the sign in activity.
                finish()
            }
        }

        override fun onError(error: SignInAuthorizationException) {
            // In silent mode an authorization error closes the activity instead of showing the
            // sign-in page again.
            if (!trySilentClose()) {
                handler.post { setUpFragments() }
            }
        }
    }

    private var userManager: UserManager? = null
    private var fragment: Fragment? = null
    private var chromeService: ServiceConnector? = null

    interface OnBackPressed {
        /**
         * Override for custom behavior on Back button pressed
         *
         * @return true if back pressing is handled in custom behavior and false to use system
         * default behavior
         */
        fun onBackPressed(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Listen for fragment attachments
        supportFragmentManager.addFragmentOnAttachListener{ _, fragment ->
            onFragmentAttached(fragment)
        }

        mainActivityBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(mainActivityBinding.root)

        // Silent sign in/out mode
        silentInit(intent)

        // The Chrome control service is connected only for the owner; for other users
        // chromeService stays null, so onDestroy skips closing it.
        if (SMARTUserHandle.isOwnerUser()) {
            chromeService = ServiceConnector()
            chromeService?.initializeService(this, CHROME_PACKAGE_NAME, CHROME_CONTROL_CLASS_NAME)
        }

        // Download the Wallpaper for background
        val backgroundImage = findViewById<ImageView>(R.id.background_image)
        //Initilize the handler here to used accross the class.
        handler = Handler()

        // handler must already be assigned. The user manager listener's onError and the network
        // watcher both post on it, and reading the lateinit field earlier would throw.
        setUpUserManager()


        // Set up the wallpaper image
        setBackgroundWallpaper(backgroundImage!!)

        mainActivityBinding.networkErrorView.setCallback(object : NetworkErrorView.NetworkErrorCallback {
            override fun onIgnoreButtonClicked() {
                mainActivityBinding.networkErrorView.visibility = View.GONE
            }

            override fun onFixButtonClicked() {
                // Hide network error message before showing NetworkProblemFragment
                mainActivityBinding.networkErrorView.visibility = View.GONE
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.fragment_container, NetworkProblemFragment())
                    commitAllowingStateLoss()
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
        if (intent == null) {
            Log.d(TAG, "Intent is null")
        } else {
            Log.d(TAG, "Intent is not null")
        }

        // Without a user manager, the intent is still stored and fragments are still rebuilt; only
        // createClient is skipped.
        if (userManager == null) {
            Log.e(TAG, "User manager is null. Intent will not be processed")
        }

        intent?.apply {
            userManager?.createClient(this)
            setIntent(this)
        }

        setUpFragments()
        silentInit(this.intent)
    }

    override fun onStart() {
        super.onStart()

        startService(Intent(this, UserService::class.java))
    }

    override fun onResume() {
        super.onResume()

        val currentFragment = getCurrentFragment()
        val anyProtocolAvailable = NetUtil.isAnyProtocolAvailable(this)
        // A restored network while the problem screen is up brings back the normal sign-in
        // fragment.
        if (currentFragment is NetworkProblemFragment && anyProtocolAvailable) {
            setUpFragments()
        }

        // The watcher is created lazily on the first resume and only listens between onResume and
        // onPause.
        networkWatcher.startListening()
    }

    override fun onPause() {
        super.onPause()

        networkWatcher.stopListening()
    }

    override fun onDestroy() {
        userManager?.removeListener(userManagerListener)
        WallpaperApi.getApi(this).stopObserving()
        disposables.clear()

        val rootView = findViewById<ImageView>(R.id.background_image)
        rootView?.let {
            val drawable = it.drawable
            if (drawable is BitmapDrawable) {
                // The view is cleared right after recycling, so it never draws the recycled
                // bitmap.
                drawable.bitmap?.recycle()
            }
            it.setImageBitmap(null)
        }

        chromeService?.closeService(this)

        super.onDestroy()
    }

    private fun onFragmentAttached(fragment: Fragment) {
        setUpUserManager()

        when (fragment) {
            is SignInFragment -> fragment.userManager = userManager
            is UserFragment -> fragment.userManager = userManager
            is SignInMainFragment -> fragment.userManager = userManager
        }
    }

    internal fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    private fun setUpUserManager() {
        if (userManager != null) {
            return
        }

        val app = application as SmartSignInApp
        userManager = app.userManager?.apply {
            // Removing before adding keeps the listener from being registered twice if the shared
            // app manager still holds it from an earlier instance.
            this.removeListener(userManagerListener)
            this.addListener(userManagerListener)

            this.createClient()
        }

        // This runs whenever userManager was null on entry, including when app.userManager is
        // null.
        setUpFragments()
    }

    /**
     * Create and save fragments and replace the fragment currently visible to user
     */
    internal fun setUpFragments() {
        val newFragment: Fragment = when {
            SMARTUserHandle.isOwnerUser() -> {
                //Display QR SignIn code page, only if qr_signin beta feature is enabled
                if (isQRSignInEnabled()) {
                    SignInMainFragment()
                } else {
                    //Display Username and Password SignIn page
                    SignInFragment()
                }
            }
            else -> UserFragment()
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, newFragment)
            // Allows the commit even after state has been saved, because this also runs from
            // posted callbacks and onNewIntent. The cost is that the change may be lost on
            // restore.
            commitAllowingStateLoss()
        }

        // onActivityResult forwards to this saved field, not to whatever getCurrentFragment
        // returns.
        fragment = newFragment
    }

    /**
     * Set up background wallpaper image
     *
     * @param backgroundImage - ImageView
     */
    private fun setBackgroundWallpaper(backgroundImage: ImageView) {
        val wallpaperApi = WallpaperApi.getApi(this)
        wallpaperApi.requestCurrentWallpaper()
        wallpaperApi.sendWallpaperToScaler()
        wallpaperApi.startObserving()
        backgroundImage.setImageURI(wallpaperApi.getWallpaper(Which.ORIGINAL))
    }

    /**
     * Show or hide the network error view.
     */
    fun showNetworkError(show: Boolean = true) {
        handler.post {
            // errorMessage is hidden in both branches.
            mainActivityBinding.errorMessage.visibility = View.GONE
            if (show) {
                val errorMessage = resources.getString(R.string.error_no_internet)
                val ignoreButtonText = resources.getString(R.string.ignore_button_label)
                val fixItButtonText = resources.getString(R.string.fix_it_button_label)
                mainActivityBinding.networkErrorView.setMessage(errorMessage, ignoreButtonText, fixItButtonText)
                mainActivityBinding.networkErrorView.visibility = View.VISIBLE

                // Report the error
                ErrorReporter.showNoInternetWithSignInErrorCode(this)

                // Try silent sign out
                trySilentClose()
            } else {
                mainActivityBinding.networkErrorView.visibility = View.GONE
            }
        }
    }

    override fun onBackPressed() {
        // Delegate back button pressing to the current fragment
        val fragment = getCurrentFragment()
        // Fragments that don't implement OnBackPressed, or that return false, fall back to the
        // default back handling.
        if (fragment is OnBackPressed && fragment.onBackPressed()) {
            return
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Initiate silent sign in/out
     * @param startIntent
     */
    private fun silentInit(startIntent: Intent) {
        SilentAction.init(startIntent, SMARTUserHandle.isOwnerUser())
        updateWindowVisibility()
    }

    /**
     * Try to close the activity immediately (for silent sign out)
     *
     * @return true if the activity is closed, false otherwise
     */
    private fun trySilentClose(): Boolean {
        if (SilentAction.isSilentMode) {
            // finish() only requests closing, so callers must still stop their own work when this
            // returns true.
            finish()
            return true
        }

        return false
    }

    /**
     * Update the app window visibility according to silent and sign-in mode
     *
     */
    private fun updateWindowVisibility() {
        val isSilent = SilentAction.isSilentMode

        /*
         * Silent sign out: make the app window invisible so it looks like
         * not there for the user.
         * Note: Silent sign in isn't treated in this way because currently
         *       it works for QR sign in only, and the user has to open this
         *       app to see the QR code.
         */
        if (showSignInPage()) {
            // When the sign-in page is not shown, visibility is left as it was.
            mainActivityBinding.rootLayout.visibility = if (isSilent) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Determine if sign-in page is to be shown.
     *
     * Show sign-in page unless all three of below are met:
     * 1. QR sign-in is supported.
     * 2. It is in the process of sign-in (not sign-out).
     * 3. At least one of network connections is available.
     */
    private fun showSignInPage():
            Boolean = !isQRSignInEnabled() || !SilentAction.isSignInMode || !NetUtil.isAnyProtocolAvailable(this)

    /**
     * Invoke onActivityResult() of the currently active fragment
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the two sign-in fragments receive results; UserFragment does not.
        fragment?.run {
            when (this) {
                is SignInFragment -> this.onActivityResult(requestCode, resultCode, data)
                is SignInMainFragment -> this.onActivityResult(requestCode, resultCode, data)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Determine if QR sign-in feature is enabled.
     *
     * @return true if QR sign-in feature is enabled.
     */
    private fun isQRSignInEnabled(): Boolean = BetaFeatureHelper.isFeatureEnabled(this, FEATURE_FLAG_QR_SIGN_IN)
}
