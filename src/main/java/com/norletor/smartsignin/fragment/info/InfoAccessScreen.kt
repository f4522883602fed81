/*
 * A constraint-layout info panel that inflates its binding into itself and sets the handwriting
 * typeface on the message. Each animateInfo call fades in the message and devices image and runs
 * the board image's tilt-and-scale entrance.
 */
package com.norletor.smartsignin.fragment.info

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.norletor.commonframework.FontUtils
import com.norletor.smartsignin.databinding.AccessInfoLayoutBinding

class InfoAccessScreen @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), InfoScreen {
    private val viewBinding: AccessInfoLayoutBinding =
        AccessInfoLayoutBinding.inflate(LayoutInflater.from(context), this)

    init {
        val handwritingFont = FontUtils.getHandwritingTypeface()

        viewBinding.accessInfoMessage.typeface = handwritingFont
    }

    override fun animateInfo() {
        viewBinding.accessInfoMessage.animateText()
        viewBinding.accessInfoBoardImage.animateImage()
        // The devices image takes the fade-only text animation, so it appears without the board's
        // tilt, shift and scale.
        viewBinding.accessInfoDevicesImage.animateText()
    }
}
