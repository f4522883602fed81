/*
 * Owns the full-screen translucent lock window. It adds and removes a LockscreenView through the
 * WindowManager, keeps the view's clock ticking while it is shown, and relays PIN-view requests to
 * that view. The isShowing flag guards both show and remove, so repeated calls are ignored;
 * LockScreenControl also reports this flag as the locked status. An account id fetched once at
 * construction is cached and attached to lock and unlock analytics events, with a placeholder used
 * until it arrives.
 */
package com.norletor.smartsignin.lockscreen

import android.content.Context
import android.graphics.PixelFormat
import android.icu.text.SimpleDateFormat
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log
import android.view.WindowManager
import android.widget.TextView

import com.norletor.commonframework.view.SMARTLayoutParams
import com.norletor.smartid.client.SmartIdBoardClient
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.analytics.Analytics
import com.norletor.smartsignin.lockscreen.views.LockscreenView

import io.reactivex.disposables.CompositeDisposable

import java.util.Date

class WindowControl(val context: Context) {

    private val TAG = "WindowControl"
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val fullscreenLayoutParams = createFullScreenLayoutParams()
    private val lockScreenView: LockscreenView = LockscreenView(context)
    /**
     * Set only after addView or removeView returns, so a call that throws leaves the flag
     * unchanged.
     */
    @Volatile var isShowing: Boolean = false
    private  var analytics : Analytics? = null
    private val TIME_PATTERN_24 = "HH:mm"
    private val TIME_PATTERN_AM_PM = "h:mm a"
    private val tickHandler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()
    private val smartIdBoardClient = SmartIdBoardClient(context)
    /**
     * Stays null until the account-id request emits. If that request fails it stays null, and
     * events carry the no_board_id placeholder.
     */
    private var cachedBoardId: String? = null

    init {
        startAnalyticsTracking()
        disposables.add(smartIdBoardClient.getAccountId().subscribe({
            cachedBoardId = it
        },
                {
                    Log.e(TAG, "Unable to get board account Id")
                }))
    }

    private fun createFullScreenLayoutParams(): WindowManager.LayoutParams {
        // Full screen, translucent overlay window.
        return WindowManager.LayoutParams(
                SMARTLayoutParams.TYPE_SMART_LOCKSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT)
    }

    fun showLockScreen() {
        if (isShowing) {
            // Ignore if already showing.
            return
        }

        // The text is set before addView, but the clock's first update lands 10 ms after this
        // call.
        setupClock()
        setLockScreenString()
        // Hide PIN View so upon unlocking, the pin state is hidden by default.
        hidePinView()

        windowManager.addView(lockScreenView, fullscreenLayoutParams)
        analytics?.trackLockScreen(cachedBoardId ?: "no_board_id")
        isShowing = true
    }

    fun removeLockScreen() {
        if (isShowing.not()) {
            // Ignore if already not showing.
            return
        }

        // Cancels the self-reposting clock task. Without this it would keep running after the view
        // is detached, and the next show would start a second chain.
        tickHandler.removeCallbacksAndMessages(null)
        windowManager.removeView(lockScreenView)
        analytics?.trackUnlockScreen(cachedBoardId ?: "no_board_id")
        isShowing = false
    }

    fun resetPinViewText() {
        lockScreenView.resetPinViewText()
    }

    fun hidePinView() {
        lockScreenView.showPinView(false)
    }

    fun setValidPinCallback(callback: () -> Unit) {
        lockScreenView.setValidPinCallback(callback)
    }

    fun showPinView() {
        lockScreenView.showPinView(true)
    }

    fun destroy() {
        // Disposing cancels a pending account-id request. The view's own destroy runs afterward,
        // and the window is not removed here.
        disposables.dispose()
        lockScreenView.destroy()
    }

    private fun setupClock() {

        val timePattern = if (DateFormat.is24HourFormat(context)) TIME_PATTERN_24 else TIME_PATTERN_AM_PM

        // timePattern is captured once per showLockScreen, so a change to the 12/24-hour setting
        // appears only on the next lock.
        val timerTask = object : Runnable {
            override fun run() {
                val timeView = lockScreenView.findViewById<TextView>(R.id.timer_time)
                timeView.text = SimpleDateFormat(timePattern).format(Date())
                val dateView = lockScreenView.findViewById<TextView>(R.id.timer_date)
                dateView.text = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(Date())
                // Reposts itself every 1000 ms on the main looper until removeLockScreen clears
                // the handler.
                tickHandler.postDelayed(this, 1000)
            }
        }
        tickHandler.postDelayed(timerTask, 10)
    }

    private fun setLockScreenString() {
        lockScreenView.setLockScreenString()
    }

    private fun startAnalyticsTracking() {
        analytics = (context.applicationContext as SmartSignInApp).analyticsObject
    }
}
