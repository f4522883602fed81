package com.norletor.smartsignin.utils

import android.graphics.Typeface
import com.norletor.commonframework.FontUtils

/**
 * Fonts of the board's look.
 */
object TypefaceProvider {
    /**
     * The board's handwriting font, or null where the platform has none.
     */
    fun getHandwritingTypeface(): Typeface? = FontUtils.getHandwritingTypeface()
}
