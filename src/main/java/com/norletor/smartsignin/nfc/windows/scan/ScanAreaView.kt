/*
 * Shows a full-screen overlay that asks the user to tap an NFC tag or card and reacts to each
 * result of an NFC flow. The companion's factories set the screen mode and, if given, a PIN or
 * decrypted key. On attach the view registers its result listener with the drawer controller's
 * flow manager and starts the flow that matches the mode, using the stored PIN or key. Each result
 * restarts a 50,000 ms auto-close timer, updates the label and arrow, and may show a notification
 * and close all windows. Detaching cancels pending callbacks, removes the listener and cancels the
 * running flow.
 */
package com.norletor.smartsignin.nfc.windows.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.nfc.core.AttachableView
import com.norletor.smartsignin.nfc.notifications.NfcTagEnrolmentNotification
import com.norletor.smartsignin.nfc.notifications.PinResetNotification
import com.norletor.smartsignin.nfc.notifications.TagDeactivationNotification
import com.norletor.smartsignin.nfc.notifications.UpgradeCardNotification
import com.norletor.smartsignin.nfc.services.NfcFlowResult
import com.norletor.smartsignin.nfc.windows.AttachableConstraintLayout
import com.norletor.smartsignin.nfc.windows.scan.ScanAreaView.ScreenMode.*
import com.norletor.smartsignin.utils.TypefaceProvider

/**
 * showTapHereText only sets the label's starting visibility; the first flow result makes the label
 * visible again.
 */
class ScanAreaView(context: Context, showTapHereText: Boolean = true) :
    AttachableConstraintLayout(context) {

    /**
     * Both flags are read once, on first use, by casting the application context, so the view only
     * works inside SmartSignInApp; V2 picks the layout in init, while V1 decides whether the
     * dashed outline is drawn and which touch bounds are used.
     */
    private val showNfcUiV1 by lazy { (context.applicationContext as SmartSignInApp).isNfcV1 }
    private val showNfcUiV2 by lazy { (context.applicationContext as SmartSignInApp).isNfcV2 }

    enum class ScreenMode {
        NFC_SETUP, NFC_LOGIN, NFC_ENROLL, NFC_RE_ENROLL, NFC_DEACTIVATE, UPDATE_CARD
    }

    /**
     * The property initializer does not run the setter; the label text changes on the assignments
     * in init and in the factories.
     */
    private var screenMode: ScreenMode = NFC_SETUP

    set(value) {
        field = value

        when (value) {
            NFC_SETUP -> scanAreaLabel.setText(R.string.sign_in_to_set_up_nfc_tag)
            NFC_LOGIN, NFC_DEACTIVATE, NFC_ENROLL, NFC_RE_ENROLL, UPDATE_CARD -> scanAreaLabel.setText(R.string.tap_nfc_tag_here)
        }
    }

    /**
     * Assigned only when the V2 layout is not inflated, and read only on the V1 paths in
     * dispatchDraw and setCloseListener.
     */
    private lateinit var scanAreaView: View
    private val scanAreaLabel: TextView
    /**
     * Nullable because the inflated layout may have no pointArrowImg view; every access uses a
     * safe call.
     */
    private val scanAreaArrow: View?

    companion object {
        private const val TAG = "ScanAreaView"
        // In milliseconds, so the window closes after 50 seconds without a flow result.
        private const val AUTOMATIC_HIDE_VIEW_TIMEOUT_MS = 50000L

        // Uses the constructor default, so the tap-here label starts visible for PIN-based modes.
        private fun newScanAreaView(context: Context, mode: ScreenMode, enteredPin: String?): ScanAreaView {
            val view = ScanAreaView(context)
            view.screenMode = mode
            view.enteredPin = enteredPin

            return view
        }

        private fun newScanAreaView(context: Context, mode: ScreenMode, decryptedKey: ByteArray, showTapHereText: Boolean): ScanAreaView {
            val view = ScanAreaView(context, showTapHereText)
            view.screenMode = mode
            view.decryptedKey = decryptedKey

            return view
        }

        private fun newScanAreaView(context: Context, mode: ScreenMode, showTapHereText: Boolean): ScanAreaView {
            val view = ScanAreaView(context, showTapHereText)
            view.screenMode = mode

            return view
        }


        fun create(context: Context, mode: ScreenMode, enteredPin: String? = null): ScanAreaView {
            return newScanAreaView(context, mode, enteredPin)
        }

        fun create(context: Context, mode: ScreenMode, decryptedKey: ByteArray, showTapHereText:Boolean = true): ScanAreaView {
            return newScanAreaView(context, mode, decryptedKey, showTapHereText)
        }

        fun create(context: Context, mode: ScreenMode, showTapHereText:Boolean = true): ScanAreaView {
            return newScanAreaView(context, mode, showTapHereText)
        }
    }

    override val screenType: AttachableView.ScreenType = AttachableView.ScreenType.FULLSCREEN

    /**
     * The no-argument Handler binds to the looper of the creating thread, so timer and close
     * callbacks run on that thread.
     */
    private val uiHandler = Handler()
    private val path = Path()
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Resolved once here; dispatchDraw writes it into outlinePaint on every frame.
     */
    private val outlineColor = ContextCompat.getColor(context, R.color.colorBlack65)

    private var enteredPin: String? = null
    private var decryptedKey: ByteArray? = null

    init {
        if (showNfcUiV2) inflate(context, R.layout.scan_area_screen_v2, this)
        else {
            inflate(context, R.layout.scan_area_screen, this)
            scanAreaView = findViewById(R.id.scanAreaBackground)

            // Twelve pixels drawn, then twelve pixels skipped, starting at phase zero.
            val dashPath = floatArrayOf(12f, 12f)
            dashPaint.strokeWidth = 2f
            dashPaint.color = ContextCompat.getColor(context, R.color.colorSkyBlue)
            dashPaint.style = Paint.Style.STROKE
            dashPaint.strokeCap = Paint.Cap.ROUND
            dashPaint.strokeJoin = Paint.Join.ROUND

            dashPaint.pathEffect = DashPathEffect(dashPath, 0f)
        }

        scanAreaLabel = findViewById<TextView>(R.id.tvScanArea).apply {
            typeface = TypefaceProvider.getHandwritingTypeface()
        }

        // INVISIBLE keeps the label's layout space, so the rest of the layout does not shift when
        // the label appears later.
        scanAreaLabel.visibility = if (showTapHereText) View.VISIBLE else View.INVISIBLE

        scanAreaArrow = findViewById<View>(R.id.pointArrowImg)

        // Must follow the scanAreaLabel assignment, because the setter writes to the label; the
        // factories then assign the real mode.
        screenMode = NFC_SETUP
    }

    /**
     * The timer starts and the listener is registered before any flow starts, so results sent
     * straight away are still handled. NFC_SETUP falls through to the log branch, and UPDATE_CARD
     * starts no flow here.
     */
    override fun onAttach() {
        setAutoClosingTimeout()

        drawerController?.nfcFlowManager?.run {
            addListener(nfcLoginListener)

            when (screenMode) {
                // If no decrypted key was passed to the factory, all windows close instead of
                // starting a login.
                NFC_LOGIN -> doOnPinDecrypted { onPinEnteredForLogin(it) }

                NFC_DEACTIVATE -> deactivateTag()

                NFC_ENROLL -> {
                    // Only the enrolment modes let a touch outside the scan area close the window.
                    setCloseListener()
                    doOnPinValid { onPinEnteredForEnrollment(it) }
                }

                NFC_RE_ENROLL -> {
                    setCloseListener()
                    doOnPinValid { reEnroll(it) }
                }

                UPDATE_CARD -> {

                }

                else -> {
                    Log.d(TAG, "Flow not implemented yet!")
                }
            }
        }
    }

    override fun onDetach() {
        // Drops the pending timeout and any queued outside-touch close, so neither fires after the
        // view is gone.
        uiHandler.run { removeCallbacksAndMessages(null) }

        drawerController?.nfcFlowManager?.run {
            removeListener(nfcLoginListener)
            cancelRunningFlow()
        }

        setOnTouchListener(null)
    }

    /**
     * Each frame allocates a full-size bitmap, fills it with the overlay colour, draws it and
     * recycles it. The dashed outline comes next, and super is called last so the child views are
     * drawn above both layers.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // Draw colour overlay
        val background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).run {
            Canvas(this).apply {
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                outlinePaint.color = outlineColor
                outlinePaint.style = Paint.Style.FILL
                drawPaint(outlinePaint)
                // outlinePaint is shared, so the fill settings are undone before the same paint
                // draws the bitmap below.
                outlinePaint.xfermode = null
                outlinePaint.style = Paint.Style.STROKE
            }

            this
        }

        canvas.drawBitmap(background, 0f, 0f, outlinePaint)
        background.recycle()

        if (showNfcUiV1) {
            // Draw dash lines
            getViewBounds(scanAreaView).also { viewBounds ->
                path.reset()
                // The path runs from top-left down to bottom-left, across to bottom-right, up to
                // top-right and back to the start.
                path.moveTo(viewBounds.left, viewBounds.top)
                path.lineTo(viewBounds.left, viewBounds.bottom)
                path.lineTo(viewBounds.right, viewBounds.bottom)
                path.lineTo(viewBounds.right, viewBounds.top)
                path.lineTo(viewBounds.left, viewBounds.top)
                path.close()
            }

            canvas.drawPath(path, dashPaint)
        }

        super.dispatchDraw(canvas)
    }

    /**
     * Returns the view's rectangle in screen coordinates; a 300×200 view at screen position (100,
     * 400) gives RectF(100, 400, 400, 600).
     */
    private fun getViewBounds(view: View): RectF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        val x = location[0].toFloat()
        val y = location[1].toFloat()

        return RectF(x, y, x + view.width, y + view.height)
    }

    /**
     * Every result restarts the timer and shows both arrow and label first; the branches below
     * then change the text or hide the arrow again.
     */
    private val nfcLoginListener: (NfcFlowResult) -> Any = { flowResult ->
        Log.d(TAG, "Handling flow result: $flowResult")

        setAutoClosingTimeout()

        scanAreaArrow?.visibility = View.VISIBLE
        scanAreaLabel.visibility = View.VISIBLE

        when (flowResult) {
            NfcFlowResult.LOGIN_IN_PROGRESS -> {
                scanAreaLabel.text = context.getString(R.string.processing)
                scanAreaArrow?.visibility = View.INVISIBLE
            }

            NfcFlowResult.LOGIN_REQ_WRITE_DATA, NfcFlowResult.UPDATE_CARD_REQ_WRITE_DATA -> {
                scanAreaLabel.text = context.getString(R.string.tap_id_card_again)
            }

            NfcFlowResult.LOGIN_FAILED_AFTER_NEW_COUNTER_WRITTEN_REQ_WRITE_DATA -> {
                scanAreaLabel.text = context.getString(R.string.tap_your_nfc_tag_here)
            }

            NfcFlowResult.ENROLLMENT_REQ_WRITE_DATA, NfcFlowResult.DEACTIVATE_REQ_ERASE_DATA -> {
                scanAreaLabel.text = context.getString(R.string.tap_id_card_again_enroll)
            }

            NfcFlowResult.ENROLLMENT_IN_PROGRESS -> {
                scanAreaLabel.text = context.getString(R.string.processing_nfc)
            }

            // These results end the flow, so the whole window stack closes with no notification.
            NfcFlowResult.LOGIN_RECEIVED_USER_INFO, NfcFlowResult.LOGIN_FAILURE, NfcFlowResult.ENROLLMENT_FAILURE -> {
                // Hide window
                closeAllWindows()
            }

            NfcFlowResult.ENROLLED_SUCCESSFULLY -> {
                // The same success result serves both enrolment modes, so the current mode picks
                // between the PIN-changed and tag-added notices.
                if (screenMode == NFC_RE_ENROLL) PinResetNotification.notifyPinChanged(context)
                else NfcTagEnrolmentNotification.showTagWasAdded(context)
                closeAllWindows()
            }

            // Only logged; the window stays open until another result arrives or the timer fires.
            NfcFlowResult.LOGGED_IN_SUCCESSFULLY -> {
                Log.i(TAG, "Successful login event received.")
            }

            NfcFlowResult.DEACTIVATE_NOTHING, NfcFlowResult.DEACTIVATE_FAILURE -> {
                closeAllWindows()
            }

            NfcFlowResult.UPDATE_COUNTER_RETRY -> {
                scanAreaLabel.text = context.getString(R.string.update_counter_fail_retry)
            }

            // Closes before notifying, the reverse of the deactivation branch below.
            NfcFlowResult.UPDATE_CARD_SUCCESS -> {
                closeAllWindows()
                UpgradeCardNotification.show(context)
            }

            NfcFlowResult.DEACTIVATED_SUCCESSFULLY -> {
                TagDeactivationNotification.showTagDeleted(context)
                closeAllWindows()
            }

            else -> Log.d(TAG, "Case: $flowResult not implemented yet")
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending task on uiHandler, including a queued
     * outside-touch close. A result at 10 s therefore moves the close to 60 s.
     */
    private fun setAutoClosingTimeout() {
        Log.d(TAG, "Set window auto closing timeout for $AUTOMATIC_HIDE_VIEW_TIMEOUT_MS sec.")
        uiHandler.removeCallbacksAndMessages(null)
        uiHandler.postDelayed({
            drawerController?.nfcFlowManager?.showNfcScanTimeoutError()
            handleAutoCloseWindow()
        }, AUTOMATIC_HIDE_VIEW_TIMEOUT_MS)
    }

    private fun handleAutoCloseWindow() {
        Log.d(TAG, "Auto closing timeout has past. No user interactions detected. Closing window by timeout.")
        closeAllWindows()
    }

    /**
     * The listener returns false, so touches still reach child views. The close is posted so it
     * runs after touch dispatch finishes. With the V2 UI the bounds cover this whole view, so a
     * touch it receives falls inside them.
     */
    private fun setCloseListener() {
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val viewBounds = if (showNfcUiV1) getViewBounds(scanAreaView) else RectF(0f, 0f, width.toFloat(), height.toFloat())

                    if (!viewBounds.contains(event.x, event.y)) {
                        uiHandler.post {
                            drawerController?.nfcFlowManager?.clickOutsideNfcScanError()
                            closeWindowListener?.invoke()
                        }
                    }
                }
            }

            false
        }
    }

    /**
     * Only checks the stored PIN for null; if it is missing, all windows close instead of running
     * the action.
     */
    private fun doOnPinValid(action: (String) -> Any) = enteredPin?.let { action(it) } ?: closeAllWindows()

    /**
     * If no key is stored, all windows close instead of running the action.
     */
    private fun doOnPinDecrypted(action: (ByteArray) -> Any) = decryptedKey?.let { action(it) } ?: closeAllWindows()
}
