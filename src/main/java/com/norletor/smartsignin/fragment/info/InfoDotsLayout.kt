/*
 * Builds a centred horizontal row of white oval dots, one per page, and fades all but the current
 * one. setDotsCount rebuilds the row, while setPosition only changes alpha. A click reaches
 * whichever listener is set at that moment.
 */
package com.norletor.smartsignin.fragment.info

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * A row of page dots: the current page's dot is opaque, the others faded. Clicking a dot reports
 * its page.
 */
class InfoDotsLayout(context: Context) : LinearLayout(context) {
    private var dotClickListener: ((Int) -> Unit)? = null
    /**
     * 8 dp truncated to whole pixels, for example 12 px at density 1.5. It is also used as each
     * dot's margin on every side.
     */
    private val dotSize = (DOT_SIZE_DP * resources.displayMetrics.density).toInt()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setDotsCount(count: Int) {
        // Clearing first makes a repeat call replace the row; a count of 0 leaves it empty. New
        // dots start faded until setPosition runs.
        removeAllViews()
        for (position in 0 until count) {
            val dot = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                }
                alpha = FADED_ALPHA
                setOnClickListener { dotClickListener?.invoke(position) }
            }
            addView(dot, LayoutParams(dotSize, dotSize).apply { setMargins(dotSize, dotSize, dotSize, dotSize) })
        }
    }

    fun setDotClickListener(listener: (Int) -> Unit) {
        dotClickListener = listener
    }

    /**
     * A position without a dot (such as the sign-out page's last page) leaves every dot faded.
     */
    fun setPosition(position: Int) {
        for (index in 0 until childCount) {
            getChildAt(index).alpha = if (index == position) 1f else FADED_ALPHA
        }
    }

    companion object {
        private const val DOT_SIZE_DP = 8
        private const val FADED_ALPHA = 0.4f
    }
}
