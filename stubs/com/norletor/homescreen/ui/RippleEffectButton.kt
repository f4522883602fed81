// Stand-in for the home screen UI library's RippleEffectButton: an AppCompatButton that can show a shadow border.
package com.norletor.homescreen.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class RippleEffectButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    /** Raises the button with a shadow when [enable] is true, flat otherwise. */
    fun enableShadowBorder(enable: Boolean) {
        elevation = if (enable) 2 * resources.displayMetrics.density else 0f
    }
}
