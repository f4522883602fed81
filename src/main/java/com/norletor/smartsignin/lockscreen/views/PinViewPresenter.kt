/*
 * Shows a PIN entry view as a sidebar overlay window and takes it down again. Show and hide are
 * posted to a Handler on the constructing thread, so window changes run there in queue order.
 * Showing sets the blurred wallpaper as the background, adds the window and installs the command
 * bar, valid-PIN and outside-touch listeners. Hiding removes each of these. After a valid PIN, the
 * sidebar closes and pinSetCallback fires only if a PIN is now stored.
 */
package com.norletor.smartsignin.lockscreen.views

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ICommonCommandBar
import com.norletor.commoncommandbar.ICommonCommandBarListener
import com.norletor.commonframework.view.SMARTLayoutParams
import com.norletor.smartsignin.R
import com.norletor.smartsignin.nfc.ImageUtils
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import com.norletor.wallpapers.api.WallpaperApi
import com.norletor.wallpapers.api.Which

class PinViewPresenter(private val context: Context) {
    var pinSetCallback: (() -> Unit)? = null

    private val pinView: PinView = PinView.create(context, PinView.ScreenPinMode.ENTER_TO_CREATE)
    private val commonCommandBar: ICommonCommandBar = CommonCommandBarManager(context)
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Any command bar event closes the sidebar.
     */
    private val commonCommandBarListener = ICommonCommandBarListener { hidePinView() }

    private val sidebarWmParams = WindowManager.LayoutParams().apply {
        type = SMARTLayoutParams.TYPE_SMART_NFC_LOGIN
        // NOT_FOCUSABLE leaves key focus with the windows below, and NOT_TOUCH_MODAL lets outside
        // touches reach them. WATCH_OUTSIDE_TOUCH reports those touches as ACTION_OUTSIDE, which
        // the touch listener set in showPinView depends on.
        flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH

        format = PixelFormat.TRANSLUCENT
    }

    /**
     * Handler() binds to the current thread's Looper, so the presenter must be created on a thread
     * that has one.
     */
    private val uiHandler = Handler()
    /**
     * Set only inside the posted show and hide blocks, so it changes when those blocks run, not
     * when the call is made.
     */
    private var attached = false

    init {
        val r = context.resources
        val drawerPaddingX = r.getDimensionPixelOffset(R.dimen.drawer_padding_x)
        val drawerPaddingY = r.getDimensionPixelOffset(R.dimen.drawer_padding_y)

        // With TOP|START gravity, x and y are offsets from the top-left corner. For example,
        // paddings of 24 and 16 px place the window 24 px from the left and 16 px from the top.
        sidebarWmParams.gravity = Gravity.TOP or Gravity.START
        sidebarWmParams.apply {
            sidebarWmParams.x = drawerPaddingX
            sidebarWmParams.y = drawerPaddingY
            sidebarWmParams.width = r.getDimensionPixelOffset(R.dimen.drawer_width)
            // The sidebar spans the full height.
            sidebarWmParams.height = WindowManager.LayoutParams.MATCH_PARENT
        }
    }

    fun resetPinViewText() {
        pinView.resetText()
    }

    /**
     * Returns whether the block was queued, not whether the view was shown.
     */
    fun showPinView(screenMode: PinView.ScreenPinMode): Boolean {
        return uiHandler.post {
            val wallpaperUri = WallpaperApi.getApi(context).getWallpaper(Which.BLURRED)!!
            setSidebarBackgroundImage(wallpaperUri)

            runCatching {
                // addView throws if the view is already in a window, so any earlier placement is
                // removed first. The failure when the view is not attached is ignored.
                wm.removeViewImmediate(pinView)
            }

            pinView.visibility = View.VISIBLE
            wm.addView(pinView, sidebarWmParams)
            commonCommandBar.registerPersistent(context, commonCommandBarListener)
            pinView.screenPinMode = screenMode
            pinView.setValidPinCallback { handlePinValidity() }
            pinView.setOnTouchListener { _, e ->
                // Close the sidebar on touches outside of it.
                if(e.action == MotionEvent.ACTION_OUTSIDE){
                    hidePinView()
                }
                false
            }
            attached = true
        }
    }

    private fun hidePinView(): Boolean {
        return uiHandler.post {
            pinView.resetPin()
            pinView.setOnTouchListener(null)
            pinView.setValidPinCallback (null)
            commonCommandBar.unregisterPersistentListeners(context)
            wm.removeView(pinView)
            attached = false
        }
    }

    /**
     * hidePinView only queues the removal, so pinSetCallback runs before the sidebar is actually
     * taken down.
     */
    internal fun handlePinValidity() {
        hidePinView()

        if(PinCodeService(context).hasPin()){
            pinSetCallback?.invoke()
        }
    }

    private fun setSidebarBackgroundImage(imageUri: Uri) {
        // Load image.
        runCatching {
            val screenSize = getScreenSize()

            // Passes the resource height first and then the display width.
            ImageUtils.processImage(
                context,
                imageUri,
                screenSize.y,
                screenSize.x
            )
        }.onFailure {
            Log.e(TAG, "setWallpaper", it)
        }.getOrNull().let {
            pinView.setBackground(it)
        }
    }

    private fun getScreenSize(): Point {
        val size = Point()
        // Fills in the display's width and height in pixels; only the width is kept.
        wm.defaultDisplay.getSize(size)
        // The sidebar height is taken from resources instead of the display.
        size.y = context.resources.getDimensionPixelOffset(R.dimen.screen_height)
        return size
    }

    fun destroy() {
        pinView.destroy()
    }

    fun handleHomeButtonClick() {
        // Hides only after a show has run, so removeView is not called for a view that is not in a
        // window.
        if (this.attached)
            hidePinView()
    }
    private companion object {
        const val TAG = "PinViewPresenter"
    }
}
