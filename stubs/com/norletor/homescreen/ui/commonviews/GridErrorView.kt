// Stand-in for the home screen UI library's GridErrorView: an error area that callers only show or hide.
package com.norletor.homescreen.ui.commonviews

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class GridErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
