package com.norletor.smartsignin.service

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.norletor.smartsignin.R
import com.norletor.smartsignin.utils.TypefaceProvider
import timber.log.Timber

/**
 * Class used to show a global progress window.
 */
class ProgressWindow(
  private val context: Context
) {
  private var rootView: View? = null
  private val uiHandler: Handler = Handler(Looper.getMainLooper())

  // While greater than zero, non-forced hide() calls are ignored.
  private var minHideDelay = 0L

  /**
   * Show a progress window. If a progress window is already displayed, it will be hidden.
   *
   * @param msg Message to display inside the progress window.
   * @param bgUri Background URI used for the main image.
   * @param delay Time after which the window hides itself; while positive, non-forced hide
   * requests are ignored.
   */
  fun show(msg: String?, bgUri: Uri, delay: Long) {
    // Only one window is tracked, so the old one is force-removed before rootView is overwritten.
    if (rootView != null) {
      hide(true)
    }

    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val params = WindowManager.LayoutParams(
      // System window type
      2017,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
      PixelFormat.TRANSLUCENT
    )
    params.gravity = Gravity.CENTER
    params.x = 0
    params.y = 0

    val inflater = LayoutInflater.from(context)
    val parentView = inflater.inflate(R.layout.root_progress_layout, null)

    val parentLayoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      1f
    )

    parentView.layoutParams = parentLayoutParams

    val bgImg: ImageView = parentView.findViewById(R.id.backgroundImage)
    bgImg.setImageURI(bgUri)

    val progressText: TextView = parentView.findViewById(R.id.progressText)
    progressText.text = msg
    progressText.typeface = TypefaceProvider.getHandwritingTypeface()

    // Any positive delay makes hide(false) a no-op; only hide(true) removes the window, including
    // the timed hide posted below.
    minHideDelay = delay

    // Ensure duration greater than zero
    var animationDuration = delay
    // A zero or negative delay falls back to PROGRESS_DURATION_MS for both the animation and the
    // auto-hide, e.g. delay 0 gives 10000 ms.
    if (delay <= 0) {
      animationDuration = PROGRESS_DURATION_MS
    }

    // Simulate progress by animating the progress bar
    val progressBar: ProgressBar = parentView.findViewById(R.id.progressBar)
    // The "progress" property is animated by name from 0 to 500, fast at first and then slowing.
    val animation: ObjectAnimator =
      ObjectAnimator.ofInt(progressBar, "progress", 0, 500)
    animation.duration = animationDuration
    animation.interpolator = DecelerateInterpolator()
    animation.start()

    wm.addView(parentView, params)
    rootView = parentView

    // Clears a timer left by an earlier show, so it cannot hide this new window early.
    uiHandler.removeCallbacksAndMessages(null)
    uiHandler.postDelayed({
      hide(true)
    }, animationDuration)
  }

  /**
   * Hide the window.
   *
   * @param force forced hide (ignore any minimum hide duration)
   */
  fun hide(force: Boolean) {
    // Removal errors are only logged, and rootView is cleared in all cases so the next show starts
    // fresh.
    if (force || minHideDelay <= 0) {
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      rootView?.let {
        try {
          // The pending auto-hide is cancelled first, so it cannot fire against a later window.
          uiHandler.removeCallbacksAndMessages(null)
          wm.removeViewImmediate(it)
        } catch (e: Exception) {
          Timber.e(e, "Error has occurred!")
        } finally {
          rootView = null
        }
      }
    }
  }

  companion object {
    private const val PROGRESS_DURATION_MS = 10000L
  }
}
