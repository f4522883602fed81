/*
 * Manages two overlay windows for the NFC sign-in UI: a sidebar window that is added once and then
 * shown or hidden by visibility, and a fullscreen FrameLayout window that is added for each
 * fullscreen view and removed again on detach. NFC flow results from the flow manager and command
 * bar button events decide which AttachableView is attached and to which window. Every attachment
 * is posted through drawerHandler, so it runs on the looper of the thread that built the drawer.
 * ScalerSettings watches the board product id and shrinks the sidebar height when needed. While
 * the sidebar is shown, its window token is registered with OverlayMonitor, and destroy must be
 * called to unregister all listeners and remove both windows.
 */
package com.norletor.smartsignin.nfc.core

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ICommonCommandBar
import com.norletor.commoncommandbar.ICommonCommandBarListener
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener
import com.norletor.commonframework.SMARTBoardSettings
import com.norletor.commonframework.view.SMARTLayoutParams
import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.ImageUtils
import com.norletor.smartsignin.nfc.services.INfcFlowManager
import com.norletor.smartsignin.nfc.services.NfcFlowManager
import com.norletor.smartsignin.nfc.services.NfcFlowResult
import com.norletor.smartsignin.nfc.windows.nfc.CardUpdateView
import com.norletor.smartsignin.nfc.windows.nfc.UpdatingCardView
import com.norletor.smartsignin.nfc.windows.pin.PinView
import com.norletor.smartsignin.nfc.windows.scan.ScanAreaView
import com.norletor.smartsignin.utils.OverlayMonitor

/**
 * Class that is responsible for drawing & managing the layouts.
 * There are two main layouts: sidebar & fullscreen layout.
 * Sidebar layout is WM view that contains sidebar container view.
 * Fullscreen layout is WM view that contains all of the child views.
 */
class LayoutDrawer(private val context: Context) : DrawerController {
    /**
     * NFC flow manager, created lazily.
     */
    override val nfcFlowManager: INfcFlowManager by lazy { NfcFlowManager(context) }

    // Common Command Bar manager.
    private val commonCommandBar : ICommonCommandBar = CommonCommandBarManager(context)
    // CCB clicked event listener.
    private val commonCommandBarListener = ICommonCommandBarListener { commonCommandBarClickedEvent ->
        if (commonCommandBarClickedEvent.buttonId == "button_notifications") {
            // The notifications button closes the fullscreen window and hides the sidebar, but
            // only when the sidebar is currently visible, so a hidden sidebar is left untouched.
            if (isSidebarVisible()) {
                fullscreenLayoutDetach()
                hideSidebar()
            }
        } else if (commonCommandBarClickedEvent.buttonId == "button_id_none") {
            // The "button_id_none" event cancels the running flow before closing both windows.
            closeWindowsAndCancelFlow()
        }
    }

    // Current foreground app package name.
    private var currentAppPackage: String? = null

    /**
     * Function that listens to nfc login flow listener & updates UI based on that params.
     *
     * @param {NfcFlowResult} flowResult that holds current nfcFlowResult result.
     */
    private val nfcLoginListener: (NfcFlowResult) -> Unit = { flowResult: NfcFlowResult ->
        if (isNfcLoginAllowed()) {
            // When the foreground app is one of the two blocked packages, this whole block is
            // skipped, so those flow results are dropped rather than deferred.
            when (flowResult) {
                NfcFlowResult.LOGIN_REQ_ENTER_PIN -> {
                    // addView posts again, so inside this block showSidebar runs first and the new
                    // view is attached on a later message from the same handler.
                    drawerHandler.post {
                        addView(PinView.create(context, PinView.ScreenPinMode.ENTER_TO_LOGIN))
                        showSidebar()
                    }
                }
                NfcFlowResult.UPDATE_CARD_ENTER_PIN -> {
                    drawerHandler.post {
                        addView(PinView.create(
                            context,
                            PinView.ScreenPinMode.ENTER_TO_LOGIN_UPGRADE_CARD
                        ))
                        showSidebar()
                    }
                }
                NfcFlowResult.UPDATE_CARD_REQ_UPDATE -> {
                    drawerHandler.post {
                        addView(CardUpdateView(context))
                        showSidebar()
                    }
                }
                NfcFlowResult.UPDATE_CARD_REQ_UPDATE2 -> {
                    drawerHandler.post {
                        addView(CardUpdateView(context, true))
                        showSidebar()
                    }
                }
                // Unlike the PIN and card update cases, showSidebar is not called here, so sidebar
                // visibility stays as it is.
                NfcFlowResult.UPDATE_CARD_UPDATING -> {
                    drawerHandler.post {
                        addView(UpdatingCardView(context))
                    }
                }
                NfcFlowResult.UPDATE_CARD_REQ_WRITE_DATA -> {
                    drawerHandler.post {
                        addView(ScanAreaView.create(
                            context, ScanAreaView.ScreenMode.UPDATE_CARD, true))
                    }
                }
                // These results are not posted; both windows are closed directly on whichever
                // thread invoked the listener.
                NfcFlowResult.UPDATE_CARD_SUCCESS, NfcFlowResult.LOGIN_FAILURE -> {
                    hideFullscreenWindow()
                    hideSidebar()
                }
                else -> {
                    // Every result not matched above is only logged and changes no UI.
                    Log.e("NfcLoginListener", "Unexpected flowResult: $flowResult")
                }
            }
        }
    }

    /**
     * A Handler created without a Looper binds to the constructing thread's Looper, which is the
     * thread every queued attachment runs on.
     */
    private val drawerHandler = Handler()

    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager // WindowManager service.
    /**
     * Both windows start with the same type and flags and are then shaped differently in init.
     */
    private val sidebarWmParams = createDefaultWindowManagerLayoutParams() // Default layout params: sidebar layout.
    private val fullscreenWmParams = createDefaultWindowManagerLayoutParams() // Default layout params: fullscreen layout.
    private val fullscreenLayout: ViewGroup = FrameLayout(context)
    /**
     * Inflated with a null root, which is why its layout params are set explicitly in init.
     */
    private val sidebarLayout: ViewGroup = LayoutInflater.from(context).inflate(R.layout.layout_drawer, null) as ViewGroup
    private val sidebarContainer: ViewGroup = sidebarLayout.findViewById(R.id.container)
    private val sidebarWallpaper: ImageView = sidebarLayout.findViewById(R.id.background)
    private val scalerSettings: ScalerSettings = ScalerSettings(context)
    private val overlayMonitor = OverlayMonitor(context)

    /**
     * The sidebar window must be added before updateWindowHeight, because updateViewLayout
     * requires a view that is already attached. The NFC listener is registered last so that no
     * result can arrive before the windows exist.
     */
    init {
        // Register for CCB button events and foreground package changes.
        commonCommandBar.registerPersistent(context, commonCommandBarListener)
        commonCommandBar.registerPersistent(context, ICommonCommandBarPackageListener { currentPackage ->
            currentAppPackage = currentPackage
        })
        val resources = context.resources
        val x = resources.getDimensionPixelOffset(R.dimen.drawer_padding_x)
        val y = resources.getDimensionPixelOffset(R.dimen.drawer_padding_y)

        sidebarWmParams.apply {
            gravity = Gravity.TOP or Gravity.START
            // The fullscreen window gets the same padding offset as the sidebar even though it
            // matches the parent in size.
            this.x = x
            this.y = y
            width = resources.getDimensionPixelOffset(R.dimen.drawer_width)
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        fullscreenWmParams.apply {
            gravity = Gravity.TOP or Gravity.START
            this.x = x
            this.y = y
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        sidebarLayout.layoutParams = createDefaultViewGroupLayoutParams()
        fullscreenLayout.layoutParams = createDefaultViewGroupLayoutParams()

        wm.addView(sidebarLayout, sidebarWmParams)
        // Adjust the sidebar window height to the screen.
        updateWindowHeight()

        // Runs updateWindowHeight again whenever the board product id setting changes.
        scalerSettings.subscribe(this::updateWindowHeight)

        // Hide the sidebar when the user touches outside of it.
        sidebarLayout.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_OUTSIDE) {
                hideSidebar()
            }
            false
        }

        // The window stays added to WindowManager but starts out GONE.
        hideSidebar()
        nfcFlowManager.addListener(nfcLoginListener)
    }

    override fun addView(view: AttachableView) {
        // This check throws on the caller's thread, while the duplicate check below throws later,
        // inside the posted block.
        if (view !is View) {
            throw IllegalArgumentException("Class that implements the AttachableView isn't subtype of Android View!")
        }

        drawerHandler.post {
            val parent = when(view.screenType) {
                AttachableView.ScreenType.SIDEBAR -> {
                    // The duplicate check runs before the container is cleared, so adding the same
                    // view twice throws instead of reattaching it.
                    throwIfAlreadyAdded(sidebarContainer, view)

                    // Before attaching a new sidebar view we need to tear down fullscreenLayout &
                    // detach all of the sidebarLayout views.
                    detachAllViews(sidebarContainer)
                    // Attaching a sidebar view also tears down any fullscreen window.
                    fullscreenLayoutDetach()
                    view.closeWindowListener = { hideSidebar() }
                    sidebarContainer
                }

                AttachableView.ScreenType.FULLSCREEN -> {
                    throwIfAlreadyAdded(fullscreenLayout, view)

                    // Before attaching a new fullscreen view we need to remove all of the children.
                    fullscreenLayoutDetach()
                    // The preceding detach removes the window if it was added, so fullscreenLayout
                    // is not added twice.
                    wm.addView(fullscreenLayout, fullscreenWmParams)
                    // Closing a fullscreen view removes its window. If the flow manager recorded a
                    // click outside the scan area, the sidebar is also hidden with its views
                    // detached, and the flag is cleared.
                    view.closeWindowListener = {
                        fullscreenLayoutDetach()
                        if (nfcFlowManager.clickedOutsideScan) {
                            hideSidebar(true)
                            nfcFlowManager.toggleClickedOutsideScan(false)
                        }
                    }
                    fullscreenLayout
                }
            }

            // The controller and onAttach are set before the view joins its parent, so onAttach
            // runs while the view is not yet in the hierarchy.
            view.drawerController = this
            if (DEBUG) Log.d(TAG, "onAttach $view ${view.screenType}")
            view.onAttach()
            parent.addView(view)
            // Bring the layout to front.
            parent.bringToFront()
        }
    }

    override fun showSidebar() {
        Log.d("LayoutDrawer", "showSidebar")

        sidebarLayout.visibility = View.VISIBLE

        // Add overlay window to OverlayMonitor.
        val windowToken: IBinder? = sidebarLayout.windowToken
        if (windowToken != null) {
            overlayMonitor.addOverlay(windowToken)
        } else {
            Log.e("LayoutDrawer", "Sidebar windowToken is NULL -> can't add overlay window")
        }
    }

    /**
     * With detachView false, the container keeps its views, and they reappear on the next
     * showSidebar.
     */
    override fun hideSidebar(detachView: Boolean) {
        Log.d("LayoutDrawer", "hideSidebar")

        // Remove overlay window from OverlayMonitor.
        val windowToken: IBinder? = sidebarContainer.windowToken
        // The token comes from sidebarContainer, which lives in the same window as sidebarLayout
        // and so has the same token that showSidebar registered.
        if (windowToken != null) {
            overlayMonitor.removeOverlay(windowToken)
        } else {
            Log.e("LayoutDrawer", "Sidebar windowToken is NULL -> can't remove overlay window")
        }

        if (detachView) {
            detachAllViews(sidebarContainer)
        }
        // Hides the layout instead of removing so
        // the layout doesn't have to be re-created.
        sidebarLayout.visibility = View.GONE
    }

    override fun hideFullscreenWindow() {
        fullscreenLayoutDetach()
    }

    // Set sidebar background image.
    fun setSidebarBackgroundImage(imageUri: Uri) {
        // Width comes from the display and height from the screen_height dimen; processImage
        // receives height before width. Any failure leaves the drawable null, which clears the
        // wallpaper.
        val drawable = runCatching {
            val size = getScreenSize()
            ImageUtils.processImage(context, imageUri, size.y, size.x)
        }.onFailure {
            Log.e("LayoutDrawer", "setWallpaper", it)
        }.getOrNull()
        sidebarWallpaper.setImageDrawable(drawable)
        sidebarLayout.invalidate()
    }

    fun destroy() {
        // The lazy manager already exists at this point because init accessed it.
        nfcFlowManager.destroy()
        scalerSettings.unsubscribe()
        commonCommandBar.unregisterPersistentListeners(context)
        overlayMonitor.destroy()

        // Listeners are unregistered and queued view additions dropped first, so nothing can re-add
        // views while the layouts are being removed.
        drawerHandler.removeCallbacksAndMessages(null)
        // The fullscreen window is removed before the sidebar window; removal errors are
        // swallowed, so calling this on windows that are not attached is harmless.
        fullscreenLayoutDetach()
        sidebarLayoutDetach()
        Log.d("LayoutDrawer", "onDestroy")
    }

    fun closeWindowsAndCancelFlow() {
        // The flow is cancelled before the windows close.
        nfcFlowManager.cancelRunningFlow()
        hideFullscreenWindow()
        hideSidebar()
    }
    private fun isSidebarVisible() = sidebarLayout.visibility == View.VISIBLE

    private fun detachAllViews(group: ViewGroup) {
        // Iterating from the last index down keeps removeViewAt from shifting children that have
        // not been visited yet. Children that are not AttachableView are removed without detach
        // callbacks.
        for (i in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(i)
            if (child is AttachableView) {
                if (DEBUG) Log.d(TAG, "onDetach $child")
                child.onDetach()
                child.closeWindowListener = null
                child.drawerController = null
            }
            group.removeViewAt(i)
        }
    }

    private fun throwIfAlreadyAdded(group: ViewGroup, view: View) {
        // Only direct children of the group are checked.
        for (i in 0 until group.childCount) {
            if (group.getChildAt(i) == view) {
                throw IllegalArgumentException("$view is already added to LayoutDrawer!")
            }
        }
    }

    /**
     * Also called from the command bar and NFC listeners and from fullscreen close listeners.
     */
    internal fun fullscreenLayoutDetach() {
        detachAllViews(fullscreenLayout)
        removeLayoutFromWindow(fullscreenLayout)
    }

    private fun sidebarLayoutDetach() {
        detachAllViews(sidebarContainer)
        sidebarLayout.setOnTouchListener(null)
        removeLayoutFromWindow(sidebarLayout)
    }

    private fun removeLayoutFromWindow(group: ViewGroup) {
        try {
            // removeViewImmediate throws for a view that is not attached; swallowing the exception
            // makes every detach path safe to repeat.
            wm.removeViewImmediate(group)
        } catch (e: Exception) {}
    }

    private fun createDefaultWindowManagerLayoutParams(): WindowManager.LayoutParams {
        // Not focusable keeps key input away from these windows, and not touch modal lets touches
        // outside them reach the windows behind.
        return WindowManager.LayoutParams(
            SMARTLayoutParams.TYPE_SMART_NFC_LOGIN,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
    }

    private fun createDefaultViewGroupLayoutParams() : ViewGroup.LayoutParams {
        return ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private fun getScreenSize(): Point {
        val size = Point()
        wm.defaultDisplay.getSize(size)
        // The display height is replaced by the screen_height dimen, so only the width reflects
        // the real display.
        size.y = context.resources.getDimensionPixelOffset(R.dimen.screen_height)
        return size
    }

    internal fun updateWindowHeight() {
        // E65 / GEN5 phase 2 case: reduce the window height by the channel picker height.
        val bottomPadding: Int = if (scalerSettings.needResize()) {
            context.resources.getDimensionPixelOffset(R.dimen.channel_picker_height)
        } else {
            0
        }

        sidebarWmParams.height = getScreenSize().y - bottomPadding
        // destroy unsubscribes ScalerSettings before removing the sidebar, so this is not reached
        // for a removed window.
        wm.updateViewLayout(sidebarLayout, sidebarWmParams)
        sidebarLayout.requestLayout()
    }

    private fun isNfcLoginAllowed(): Boolean {
        // A null package, meaning none has been reported yet, allows login.
        return currentAppPackage != ACETATE_PACKAGE &&
                currentAppPackage != CURTAIN_PACKAGE
    }

    /**
     * Class that is used to determine if special scaler issues needs to be taken care of.
     * Special Scaler is needed for E65 & GEN5PH2.
     */
    private class ScalerSettings(context: Context) : SMARTBoardSettings.OnSettingChangedListener() {
        companion object {
            /**
             * needResize compares boardPid against these two product ids.
             */
            private const val ID_E65 = 146
            private const val ID_GEN5_PHASE2 = 148
        }

        /**
         * create may return null. In that case needResize returns false, and subscribe and
         * unsubscribe do nothing.
         */
        private val settings: SMARTBoardSettings? = SMARTBoardSettings.create(context)
        private var listener: (() -> Unit)? = null

        /**
         * Determines if scaler needs to be resized.
         * @return True - contains special scaler issue, False - does not contain special scaler issue.
         */
        fun needResize(): Boolean {
            if (settings == null) {
                Log.d("LayoutDrawer", "SMARTBoardSettings not found")
                return false
            }

            var smartBoardPid = settings.boardPid

            // The product id is read again on every call rather than cached.
            return smartBoardPid == ID_E65 || smartBoardPid == ID_GEN5_PHASE2
        }

        fun subscribe(listener: () -> Unit) {
            if (settings == null) return

            this.listener = listener
            settings.subscribe(this)
        }

        fun unsubscribe() {
            if (settings == null) return

            listener = null
            settings.unsubscribe(this)
        }

        override fun onSettingChanged(key: String, value: Any) {
            // Only the product id key triggers the callback. The value is ignored, because
            // needResize reads boardPid itself.
            if ("SMART_SYSINFO_BOARD_PRODUCT_ID" == key) {
                listener?.invoke()
            }
        }
    }

    private companion object {
        private const val TAG = "LayoutDrawer"
        /**
         * Only userdebug builds log the onAttach and onDetach calls.
         */
        private val DEBUG = Build.TYPE == "userdebug"
        /**
         * While either package is in the foreground, NFC flow results are ignored.
         */
        private const val ACETATE_PACKAGE = "com.norletor.smartink"
        private const val CURTAIN_PACKAGE = "com.norletor.smartcurtain"
    }
}
