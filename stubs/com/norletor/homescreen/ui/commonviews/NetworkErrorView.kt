// Stand-in for the home screen UI library's NetworkErrorView: a banner with a message and Ignore / Fix buttons.
package com.norletor.homescreen.ui.commonviews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class NetworkErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface NetworkErrorCallback {
        fun onIgnoreButtonClicked()
        fun onFixButtonClicked()
    }

    private var callback: NetworkErrorCallback? = null
    private val messageView = TextView(context)
    private val ignoreButton = Button(context)
    private val fixButton = Button(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0xB2))
        messageView.setTextColor(Color.BLACK)
        addView(messageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(ignoreButton)
        addView(fixButton)
        ignoreButton.setOnClickListener { callback?.onIgnoreButtonClicked() }
        fixButton.setOnClickListener { callback?.onFixButtonClicked() }
    }

    fun setCallback(callback: NetworkErrorCallback?) {
        this.callback = callback
    }

    fun setMessage(message: String, ignoreButtonText: String, fixButtonText: String) {
        messageView.text = message
        ignoreButton.text = ignoreButtonText
        fixButton.text = fixButtonText
    }
}
