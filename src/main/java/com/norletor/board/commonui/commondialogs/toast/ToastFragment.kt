/*
 * Shows a bottom-anchored, dismissible message bar with a text, one button and a colored left
 * stripe, built as a DialogFragment. newInstance packs the message, button text, stripe color and
 * bottom margin into arguments, and onViewCreated reads them back to fill the layout. showToast
 * stores the listener, shows the dialog and posts an auto-dismiss after the given delay on a
 * shared Handler. The button, a tap on the view, a back-key release and the timeout all go through
 * trigListener, which reports whether the button was the cause and then dismisses.
 */
package com.norletor.board.commonui.commondialogs.toast

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.constraintlayout.widget.ConstraintLayout

import com.norletor.board.commonui.CommonDialogsButton
import com.norletor.board.commonui.R
import com.norletor.board.commonui.TextViewProximaNovaSBold

class ToastFragment : DialogFragment() {
  /**
   * Shared by showToast and onDestroyView so the pending auto-dismiss can be cancelled; the
   * no-argument Handler binds to the Looper of the thread that constructs the fragment.
   */
  private val handler = Handler()
  /**
   * Set only by showToast and cleared in onDestroyView, so later events reach no listener.
   */
  private var listener: ToastEventListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.ToastTheme)
  }

  override fun onCreateDialog(bundle: Bundle?): Dialog {
    val dialog = super.onCreateDialog(bundle)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    val window = dialog.window
    if (window != null) {
      // A zero dim amount with FLAG_DIM_BEHIND leaves the screen behind undimmed, and
      // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
      window.attributes.dimAmount = 0f
      window.attributes.flags = (window.attributes.flags
          or WindowManager.LayoutParams.FLAG_DIM_BEHIND
          or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
      window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
      window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      window.requestFeature(Window.FEATURE_NO_TITLE)
    }
    // Returns true, so every key event is consumed; a back press counts as a button press and is
    // reported only on ACTION_UP, so the down and up events do not fire it twice.
    dialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, keyEvent: KeyEvent? ->
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (keyEvent!!.action == KeyEvent.ACTION_UP) {
          trigListener(true)
        }
      }
      true
    }
    return dialog
  }

  override fun onCreateView(
      layoutInflater: LayoutInflater,
      viewGroup: ViewGroup?,
      bundle: Bundle?
  ): View {
    return layoutInflater.inflate(R.layout.toast_fragment, viewGroup, false)
  }

  override fun onViewCreated(view: View, bundle: Bundle?) {
    super.onViewCreated(view, bundle)
    // A tap anywhere on the root view reports false, the same result as the timeout.
    view.setOnClickListener {
      trigListener(false)
    }

    // Only the bottom margin is replaced, defaulting to 0 when absent; the other margins keep
    // their layout values.
    val layoutParams =
        (view.findViewById<View>(R.id.toastLayout).layoutParams as ConstraintLayout.LayoutParams)
    layoutParams.setMargins(
        layoutParams.leftMargin,
        layoutParams.topMargin,
        layoutParams.rightMargin,
        arguments.getInt(EXTRA_BOTTOM_MARGIN, 0)
    )
    view.findViewById<ConstraintLayout>(R.id.toastLayout)
        .layoutParams = layoutParams
    view.findViewById<TextViewProximaNovaSBold>(R.id.toastMessage)
        .text = arguments.getString(EXTRA_MESSAGE_TEXT)
    view.findViewById<CommonDialogsButton>(R.id.toastButton)
        .text = arguments.getString(EXTRA_BUTTON_TEXT)
    view.findViewById<CommonDialogsButton>(R.id.toastButton)
        .setOnClickListener {
          trigListener(true)
        }

    val radius = activity.resources
        .getDimensionPixelOffset(R.dimen.toast_corner_radius).toFloat()
    val shape = GradientDrawable()
    shape.shape = GradientDrawable.RECTANGLE
    // cornerRadii takes x/y pairs in top-left, top-right, bottom-right, bottom-left order, so only
    // the two left corners are rounded.
    shape.cornerRadii = floatArrayOf(radius, radius, 0.0f, 0.0f, 0.0f, 0.0f, radius, radius)
    // The value stored under this key is passed straight to setColor as a color int, not resolved
    // as a resource.
    shape.setColor(arguments.getInt(EXTRA_STRIPE_COLOR_RES_ID))
    view.findViewById<View>(R.id.toastWarningStrip)
        .background = shape
  }

  override fun onDestroyView() {
    // Drops the pending auto-dismiss so it cannot fire after the view is gone.
    handler.removeCallbacksAndMessages(null)
    listener = null
    super.onDestroyView()
  }

  /**
   * Clears any earlier timer before posting, so only the newest timeout stays pending; delay is in
   * milliseconds, so DEFAULT_DURATION of 5000 gives five seconds.
   */
  fun showToast(activity: Activity, listener: ToastEventListener?, delay: Long) {
    this.listener = listener
    handler.removeCallbacksAndMessages(null)
    show(activity.fragmentManager, ToastFragment::class.java.name)
    handler.postDelayed({
      trigListener(false)
    }, delay)
  }

  /**
   * Notifies before dismissing; dismissAllowingStateLoss lets the timed dismiss run even after the
   * activity has saved its state.
   */
  private fun trigListener(isButtonClicked: Boolean) {
    listener?.onClick(isButtonClicked)
    dismissAllowingStateLoss()
  }

  interface ToastEventListener {
    fun onClick(isButtonClicked: Boolean)
  }

  companion object {
    //	 message, button text, warning color, bottom margin
    @JvmStatic
    fun newInstance(
      message: String,
      buttonText: String,
      colorId: Int,
      bottomMargin: Int
    ): ToastFragment {
      val fragment = ToastFragment()
      val bundle = Bundle()
      bundle.putString(EXTRA_MESSAGE_TEXT, message)
      bundle.putString(EXTRA_BUTTON_TEXT, buttonText)
      bundle.putInt(EXTRA_BOTTOM_MARGIN, bottomMargin)
      bundle.putInt(EXTRA_STRIPE_COLOR_RES_ID, colorId)
      fragment.arguments = bundle
      return fragment
    }

    const val DEFAULT_DURATION = 5_000
    private const val EXTRA_BOTTOM_MARGIN = "EXTRA_BOTTOM_MARGIN"
    private const val EXTRA_BUTTON_TEXT = "EXTRA_BUTTON_TEXT"
    private const val EXTRA_MESSAGE_TEXT = "EXTRA_MESSAGE_TEXT"
    private const val EXTRA_STRIPE_COLOR_RES_ID = "EXTRA_STRIPE_COLOR_RES_ID"
  }
}
