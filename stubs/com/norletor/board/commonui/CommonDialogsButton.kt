// Stand-in for the board common UI library's CommonDialogsButton: a clickable text button of the common dialogs.
package com.norletor.board.commonui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class CommonDialogsButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    init {
        isClickable = true
        isFocusable = true
    }
}
