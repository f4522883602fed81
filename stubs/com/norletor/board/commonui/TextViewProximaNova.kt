// Stand-in for the board common UI library's TextViewProximaNova: a TextView in the library's regular face.
package com.norletor.board.commonui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class TextViewProximaNova @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs)
