/*
 * A relative-layout info panel whose message uses the handwriting typeface. On animateInfo the
 * message fades in while the board image runs the tilt-and-scale entrance.
 */
package com.norletor.smartsignin.fragment.info

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.norletor.commonframework.FontUtils
import com.norletor.smartsignin.databinding.CloudInfoLayoutBinding

class InfoCloudScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), InfoScreen {
    /**
     * attachToRoot is true, so the inflated layout becomes a child of this panel at construction.
     */
    private val viewBinding: CloudInfoLayoutBinding =
        CloudInfoLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        viewBinding.infoCloudMessage.typeface = FontUtils.getHandwritingTypeface()
    }

    override fun animateInfo() {
        viewBinding.infoCloudMessage.animateText()
        viewBinding.cloudInfoBoardImage.animateImage()
    }
}
