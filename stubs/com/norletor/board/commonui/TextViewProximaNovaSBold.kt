// Stand-in for the board common UI library's TextViewProximaNovaSBold: a TextView in a semi-bold face.
package com.norletor.board.commonui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

class TextViewProximaNovaSBold @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    init {
        setTypeface(typeface, Typeface.BOLD)
    }
}
