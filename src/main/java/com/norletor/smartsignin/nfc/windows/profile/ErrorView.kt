/*
 * A self-inflating error banner: showError fills a formatted code-and-trace line and a message,
 * then makes the view visible, and the optional got-it button hides it again.
 */
package com.norletor.smartsignin.nfc.windows.profile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.norletor.smartsignin.R

class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val errorText: TextView
    private val errorDescription: TextView
    private val gotItButton: Button?

    init {
        LayoutInflater.from(context).inflate(R.layout.error, this, true)
        errorText = findViewById(R.id.errorText)
        errorDescription = findViewById(R.id.errorDescription)
        gotItButton = findViewById(R.id.gotIt)
        // The button is looked up as nullable, so with no got-it button in the layout nothing here
        // can dismiss the banner.
        gotItButton?.setOnClickListener { this.visibility = GONE }
    }

    fun showError(code: String, message: String, traceId: String) {
        errorText.text = context.getString(R.string.error_trace_format_str, code, traceId)
        errorDescription.text = message
        visibility = View.VISIBLE
    }
}
