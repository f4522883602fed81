/*
 * Rotates info panels inside a frame layout, with a dots indicator in a separate tab layout for
 * picking one. startInfoAnimation resets state, installs the dots and shows position 0. setupInfo
 * fades out any current child, adds the chosen panel, runs its animateInfo, moves the dot and
 * posts the auto-switch task, which advances after 5 seconds and wraps to 0. infoFramePosition is
 * shared by these steps: -1 means nothing is shown. On the sign-out page the last panel stays out
 * of the cycle; showInfo shows it alone without dots.
 */
package com.norletor.smartsignin.fragment.info

import android.animation.Animator
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import timber.log.Timber

class InfoController(private val infoFrameLayout: FrameLayout, private val tabLayout: FrameLayout,
                     private val isSignoutPage: Boolean) {
    /**
     * Index order is the display order; positions from the dots and the timer index into this
     * list.
     */
    private var infoViewsArray: ArrayList<View> = ArrayList<View>()
    private var infoFramePosition = -1
    private val dotsLayout: InfoDotsLayout = InfoDotsLayout(context = infoFrameLayout.context)
    /**
     * The no-argument Handler binds to the constructing thread's looper, so switches run on that
     * thread.
     */
    private val infoViewsAutoSwitchHandler: Handler = Handler()
    private val autoSwitchTask: AutoSwitchTask = AutoSwitchTask(this)

    init {
        // On the sign-out page access sits last, so the cycle skips it; otherwise access comes
        // first.
        if (isSignoutPage) {
            infoViewsArray.add(InfoLoginScreen(
                    context = infoFrameLayout.context))
            infoViewsArray.add(InfoCloudScreen(
                    context = infoFrameLayout.context))
            infoViewsArray.add(InfoAccessScreen(
                    context = infoFrameLayout.context))
        } else {
            infoViewsArray.add(InfoAccessScreen(
                    context = infoFrameLayout.context))
            infoViewsArray.add(InfoLoginScreen(
                    context = infoFrameLayout.context))
            infoViewsArray.add(InfoCloudScreen(
                    context = infoFrameLayout.context))
        }
    }

    fun startInfoAnimation() {
        stopInfoAnimation()

        // add dots layout to be able controlled info
        dotsLayout.setDotsCount(if (isSignoutPage) infoViewsArray.size - 1 else infoViewsArray.size)
        dotsLayout.setDotClickListener { position ->
            if (position != infoFramePosition) {
                // Clearing the container first makes showInfo find no child, so a tapped panel
                // appears at once without the fade-out.
                infoFrameLayout.removeAllViews()
                setupInfo(position)
            }
        }
        tabLayout.removeAllViews()
        tabLayout.addView(dotsLayout)

        // stopInfoAnimation set the position to -1, so position 0 always passes setupInfo's check.
        setupInfo()
    }

    fun showInfo() {
        dotsLayout.visibility = View.GONE

        tabLayout.removeAllViews()
        // Both branches pick the access panel, which is last on the sign-out page and first
        // otherwise.
        val info = if (isSignoutPage) infoViewsArray[2] else infoViewsArray[0]
        fillInfoContainer(info)
    }

    fun stopInfoAnimation() {
        infoViewsAutoSwitchHandler.removeCallbacks(autoSwitchTask)
        infoFrameLayout.clearAnimation()
        // With -1, a later setupInfo shows its panel even when it is the index last displayed.
        infoFramePosition = -1
    }

    private fun setupInfo(position: Int = 0) {
        // Cancelled first so at most one switch is pending, whether the call comes from the timer
        // or a dot tap.
        infoViewsAutoSwitchHandler.removeCallbacks(autoSwitchTask)
        if (infoFramePosition != position) {
            this.infoFramePosition = position
            val currentView: View = infoViewsArray[position]
            showInfo(currentView)
        }
    }

    private fun showInfo(currentView: View) {
        if (infoFrameLayout.childCount > 0) {
            // Hide current view
            val oldView = infoFrameLayout.getChildAt(0)
            oldView.apply {
                clearAnimation()
                animate()
                    .setListener(object : AnimationCallback() {
                        override fun onAnimationEnd(animation: Animator) {
                            infoFrameLayout.removeAllViews()
                            // The same view object is reused from infoViewsArray, so its alpha
                            // must be restored before it can be shown again.
                            alpha = 1f

                            addInfoViewToContainer(currentView)
                        }
                    })
                    .alpha(0f)
                    .setDuration(FADE_OUT_DURATION)
            }
        } else {
            addInfoViewToContainer(currentView)
        }
    }

    private fun addInfoViewToContainer(currentView: View) {
        fillInfoContainer(currentView)
        try {
            // An OutOfMemoryError here is only logged, and the dot and timer are then not updated.
            animateInfoView(currentView)
        } catch (e: OutOfMemoryError) {
            Timber.e(e, "Out of memory animating info view.")
        }
    }

    private fun animateInfoView(currentView: View) {
        // Views that are not InfoScreen show without animation, but the dot and next switch still
        // update.
        val infoScreen = currentView as? InfoScreen
        infoScreen?.animateInfo()

        dotsLayout.setPosition(infoFramePosition)
        // Each displayed panel schedules the next switch, so the cycle runs until the task is
        // removed.
        infoViewsAutoSwitchHandler.postDelayed(autoSwitchTask, INFO_SWITCH_DURATION)
    }

    private fun fillInfoContainer(currentView: View) {
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.gravity = Gravity.BOTTOM

        infoFrameLayout.apply {
            // Removing first lets a panel already in this container be added again without a
            // parent conflict.
            removeView(currentView)
            addView(currentView, params)
        }
    }

    private class AutoSwitchTask(infoController: InfoController) : Runnable {
        /**
         * Weak reference so the pending runnable does not keep the controller alive.
         */
        private val weakInfoController = WeakReference(infoController)

        override fun run() {
            weakInfoController.get()?.let {
                val infoCount = if (it.isSignoutPage) it.infoViewsArray.size - 1
                else it.infoViewsArray.size
                // With infoCount 2: position 0 gives 1, position 1 wraps to 0.
                val position = if (it.infoFramePosition < infoCount - 1) it.infoFramePosition + 1 else 0
                it.setupInfo(position)
            }
        }
    }

    companion object {
        private const val INFO_SWITCH_DURATION = 5000L
        private const val FADE_OUT_DURATION = 350L
    }
}
