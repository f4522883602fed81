/*
 * Runs the NFC sign-in drawer as a started service that callers drive entirely through intents.
 * onCreate builds the LayoutDrawer with the blurred wallpaper and starts wallpaper observation.
 * onStartCommand then routes each intent either to the NFC manager, when it carries a tag, or to
 * closing, opening or hiding drawer views. controller stays null when the service stops itself at
 * creation, so every later call through it is skipped. onDestroy stops observation and destroys
 * the drawer.
 */
package com.norletor.smartsignin.nfc.core

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.IBinder
import android.util.Log
import com.norletor.commonframework.CommonFrameworkUtils
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.nfc.SmartAndroidNfcManager
import com.norletor.smartsignin.nfc.activity.NfcActivity
import com.norletor.smartsignin.nfc.services.INfcFlowManager
import com.norletor.smartsignin.nfc.windows.addtag.AddTagView
import com.norletor.smartsignin.nfc.windows.pin.PinView
import com.norletor.smartsignin.nfc.windows.profile.ProfileView
import com.norletor.wallpapers.api.WallpaperApi
import com.norletor.wallpapers.api.WallpaperListener
import com.norletor.wallpapers.api.Which
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Notes on UiService:
 *
 * Use startService with an Intent to open or switch to a view, to hide the windows,
 * or to pass on a detected NFC tag.
 */
class UiService : Service(), WallpaperListener {

    private var controller: LayoutDrawer? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")


        // When this check passes, the service ends immediately and skips both drawer and wallpaper
        // setup.
        if (CommonFrameworkUtils.isNoIqEnabled(this)) {
            // don't run the service but stop it right when it's created.
            stopSelf()
            return
        }

        val currentWallpaper = WallpaperApi.getApi(this).getWallpaper(Which.BLURRED)

        controller = LayoutDrawer(applicationContext).apply {
            setSidebarBackgroundImage(currentWallpaper!!)
        }

        // Observation starts only when the service does not stop itself at creation, and onDestroy
        // stops it again.
        WallpaperApi.getApi(this).let {
            it.startObserving()
            it.requestCurrentWallpaper()
        }

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.d(TAG, "onStartCommand $intent")

        // A tag from NfcActivity takes priority; only intents without one are checked for hide or
        // a screen.
        val nfcTag = intent?.getParcelableExtra<Tag>(NfcActivity.NFC_TAG)

        if (nfcTag == null) {
            // Only an explicit hide=true closes windows and cancels the flow. hide=false, as sent
            // by startService(context, false), falls through to screen routing.
            if (intent != null && intent.hasExtra(EXTRA_HIDE) && intent.getBooleanExtra(EXTRA_HIDE, false)) {
                controller?.closeWindowsAndCancelFlow()
                return START_STICKY
            }
            when (getScreenType(intent)) {
                NfcUi.Screen.PROFILE -> addAndShowView(ProfileView.create(applicationContext))
                NfcUi.Screen.NFC_SETUP -> {
                    // For the default user, the NFC UI is queued for after login and AddTagView
                    // gets false; other users get true.
                    val isDefaultUser = SMARTUserHandle.isDefaultUser()
                    if (isDefaultUser) {
                        controller?.nfcFlowManager?.userManager?.showNfcUiAfterUserLogin()
                    }
                    addAndShowView(AddTagView.create(applicationContext, !isDefaultUser))
                }
                else -> controller?.let { drawer ->
                    val nfcFlowManager: INfcFlowManager = drawer.nfcFlowManager
                    // a non-default user is asked to create a pin once the profile has come in, else the drawer is hidden
                    if(!SMARTUserHandle.isDefaultUser() &&
                        nfcFlowManager.userManager.canShowNfcUiAfterUserLogin) {
                            Log.d(TAG, "User has no pin. Open for creation")
                            // The pin screen opens in CREATE mode once getCurrentUser emits on the
                            // main thread; an error hides the sidebar instead.
                            nfcFlowManager.userManager.getCurrentUser().observeOn(AndroidSchedulers.mainThread()).subscribe({
                            addAndShowView(
                                PinView.create(
                                    applicationContext,
                                    PinView.ScreenPinMode.CREATE
                                )
                            ) }, { drawer.hideSidebar() })
                        }else{
                        drawer.hideSidebar()
                    }
                }
            } // when

        }
        else {
            // NfcV.get returns null for tags without NfcV support, so those are ignored, as are
            // managers that are not SmartAndroidNfcManager.
            val nfcV = NfcV.get(nfcTag)
            if (nfcV != null) {
                Log.d(TAG, "Got nfcV tag.")
                val nfcManager = controller?.nfcFlowManager?.nfcRfidManager
                if (nfcManager is SmartAndroidNfcManager) {
                    nfcManager.onNfcVTagIntent(nfcV)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and then call
        // onStartCommand with a null intent.
        return START_STICKY
    }

    override fun onWallpaperChanged(originalWallpaper: Uri?, blurredWallpaper: Uri?) {
        // A null blurred Uri falls back to the API's default blurred wallpaper.
        val wallpaper = blurredWallpaper ?: WallpaperApi.getApi(this).getDefaultWallpaper(Which.BLURRED)
        Log.d(TAG, "onWallpaperChanged $wallpaper")
        controller?.setSidebarBackgroundImage(wallpaper!!)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Observation stops before the drawer is destroyed, the reverse of the setup order in
        // onCreate.
        WallpaperApi.getApi(this).stopObserving()
        controller?.destroy()
        super.onDestroy()
    }

    /**
     * The view is added before the sidebar is shown; with no controller, nothing happens.
     */
    private fun addAndShowView(attachableView: AttachableView) {
        controller?.run {
            addView(attachableView)
            showSidebar()
        }
    }

    private fun getScreenType(intent: Intent?): NfcUi.Screen? =
        NfcUi.getScreenTypeFromIntent(intent)


    companion object {

        private const val TAG = "UiService"
        private const val EXTRA_HIDE = "hide"
        private const val DEBUG_RUN = false

        // Builds an explicit intent from this app's package name and the class name, carrying only
        // the hide flag.
        fun startService(context: Context, hide: Boolean)
        {
            val intent = Intent()
            intent.component = ComponentName(context.applicationContext.packageName,
                UiService::class.qualifiedName!!)
            intent.putExtra(EXTRA_HIDE, hide)
            context.startService(intent)
        }
    }
}
