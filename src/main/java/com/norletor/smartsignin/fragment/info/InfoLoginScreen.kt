/*
 * A relative-layout info panel showing a message in the handwriting typeface. On animateInfo it
 * fades in the message while the board image runs the tilt-and-scale entrance.
 */
package com.norletor.smartsignin.fragment.info

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.norletor.commonframework.FontUtils
import com.norletor.smartsignin.databinding.LoginInfoLayoutBinding

class InfoLoginScreen @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr), InfoScreen {

    /**
     * attachToRoot is true, so the inflated layout is added to this panel when the binding is
     * created.
     */
    private val viewBinding : LoginInfoLayoutBinding =
            LoginInfoLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        viewBinding.infoLoginMessage.typeface = FontUtils.getHandwritingTypeface()
    }

    override fun animateInfo() {
        viewBinding.infoLoginMessage.animateText()
        viewBinding.loginInfoBoardImage.animateImage()
    }
}
