/*
 * Builds a black lock screen from a layout holding a PIN view, a lock button and a prompt, and
 * shows or hides the PIN view on taps. The prompt text is picked from the user and NFC feature
 * state. While the view is attached, an inner listener registers the view's on-screen bounds as a
 * no-touch region with the SMARTInputFilter system service. It adds the region on attach, resizes
 * it on every layout and removes it on detach, all through one shared handle. Callers supply the
 * valid-PIN callback and call destroy when done.
 */
package com.norletor.smartsignin.lockscreen.views

import android.content.Context
import android.graphics.Color
import android.graphics.Region
import android.os.IBinder
import android.os.ISMARTInputFilter
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.commonframework.input.NoTouchRegion
import com.norletor.commonframework.input.NoTouchRegionHandle
import com.norletor.commonframework.nfc.NfcUi
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import timber.log.Timber

class LockscreenView : ConstraintLayout {
    /**
     * Lazy, so the application is cast and read only when setLockScreenString reaches the
     * NFC-allowed branch for a non-default user.
     */
    private val showNfcUiV1: Boolean by lazy {
        (context.applicationContext as SmartSignInApp).isNfcV1
    }

    /**
     * A single object takes both attach-state and layout callbacks, so all of them share one
     * region handle.
     */
    private val viewStateChangeListener =
        ViewStateChangeListener()
    /**
     * Stays null when the service lookup finds nothing; every use goes through ?., so the region
     * calls then do nothing.
     */
    private var inputFilterService: ISMARTInputFilter? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {
        initView(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initView(context)
    }

    /**
     * Assigned during construction by initView, and promptView by setLockScreenString, so the
     * public methods can use these fields afterwards.
     */
    private lateinit var pinView: PinView
    private lateinit var lockButton: Button
    private lateinit var promptView: TextView


    /**
     * Shared by all three constructors. The layout must be inflated before findViewById, and the
     * service must be looked up before the listeners are added so that an attach can use it.
     */
    private fun initView(context: Context) {
        ConstraintLayout.inflate(context, R.layout.lockscreen_layout, this)
        setBackgroundColor(Color.BLACK)
        pinView = findViewById(R.id.pin_view)
        lockButton = findViewById(R.id.sidebar_lock_button)
        // A tap on the background only opens the PIN view and never closes it; only the lock
        // button toggles it both ways.
        setOnClickListener {
            if (pinView.visibility != View.VISIBLE) {
                showPinView(true)
            }
        }
        lockButton.setOnClickListener {
            togglePinView()
        }

        setLockScreenString()
        (context.getSystemService("SMARTInputFilter") as IBinder?)?.also {
            inputFilterService = ISMARTInputFilter.Stub.asInterface(it)
        }

        addOnAttachStateChangeListener(viewStateChangeListener)
        addOnLayoutChangeListener(viewStateChangeListener)
    }

    /**
     * Also assigns promptView, which is why initView calls it. The default user always gets the
     * PIN-only prompt. Other users get the tap-ID prompt, in V1 or V2 wording, only when NFC is
     * allowed, and the PIN-only prompt otherwise.
     */
    fun setLockScreenString() {
        promptView = findViewById(R.id.tap_id)
        promptView.text =
            if (SMARTUserHandle.isDefaultUser()) {
                context.getString(R.string.tap_to_enter_pin)
            } else {
                if (NfcUi.isFeatureAllowed(context)){
                    if (showNfcUiV1)
                        context.getString(R.string.tap_id_or_enter_pin)
                    else
                        context.getString(R.string.tap_id_or_enter_pin_v2)
                } else
                    context.getString(R.string.tap_to_enter_pin)
            }
    }

    fun showPinView(isShow: Boolean) {
        // resetPin runs on both show and hide, so every opening starts from a fresh PIN.
        pinView.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        pinView.resetPin()
    }

    private fun togglePinView() {
        if (pinView.visibility == View.VISIBLE) {
            showPinView(false)
        } else {
            showPinView(true)
        }
    }

    fun setValidPinCallback(callback: () -> Unit) {
        pinView.setValidPinCallback(callback)
    }

    fun resetPinViewText() {
        pinView.resetText()
    }

    fun destroy() {
        pinView.destroy()
    }

    /**
     * Class to handle calling SMARTInputFilter's view change api.
     */
    private inner class ViewStateChangeListener :
        View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        /**
         * Handle from addNoTouchRegion. Null means no region is registered, which stops a second
         * add and skips updates and removals.
         */
        private var noTouchRegionId: NoTouchRegionHandle? = null

        /**
         * The on-screen [NoTouchRegion] covered by this view.
         */
        private val viewRegion: NoTouchRegion
            get() {
                // The location is the view's top-left corner on screen, and the size comes from
                // the outer view's right minus left and bottom minus top. For example, a view at
                // (0, 48) of size 800x432 gives the region (0, 48) to (800, 480).
                val location = IntArray(2)
                getLocationOnScreen(location)
                val viewRegion =
                    Region(
                        location[0], location[1],
                        location[0] + right - left, location[1] + bottom - top
                    )
                return NoTouchRegion(
                    viewRegion
                )
            }

        private fun updateNoTouchRegion() {
            if (noTouchRegionId == null) {
                return
            }
            // Service errors are logged and swallowed, so a layout pass never throws from here.
            try {
                inputFilterService?.updateNoTouchRegion(noTouchRegionId, viewRegion)
            } catch (e: Exception) {
                Timber.e(e, "Exception updating no touch region.")
            }
        }

        override fun onViewAttachedToWindow(v: View) {
            // Returns early when a region already exists, so a repeated attach never registers a
            // second one.
            if (noTouchRegionId != null) {
                return
            }
            try {
                noTouchRegionId =
                    inputFilterService?.addNoTouchRegion(
                            v.windowToken,
                            context.packageName
                        )
            } catch (e: Exception) {
                Timber.e(e, "Exception adding no touch region.")
            }
            // Sizes the new region at once. If the add failed or returned null, the null check in
            // updateNoTouchRegion makes this a no-op.
            updateNoTouchRegion()
        }

        /**
         * Bounds are still zero when the view is attached before its first layout, so each layout
         * sizes the region to the view again.
         */
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            updateNoTouchRegion()
        }

        override fun onViewDetachedFromWindow(v: View) {
            if (noTouchRegionId == null) {
                return
            }
            try {
                inputFilterService?.removeNoTouchRegion(noTouchRegionId)
            } catch (e: Exception) {
                Timber.e(e, "Exception removing no touch region.")
            } finally {
                // Cleared even when removal throws, so the next attach registers a fresh region.
                noTouchRegionId = null
            }
        }
    }
}
