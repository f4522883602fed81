/*
 * Shows a sign-out prompt with a countdown, driven by a TimerSignOutPresenter that is created once
 * in onCreate. The presenter is bound in onResume, and on both pause and stop it cancels the timer
 * and is unbound, so the countdown only runs while the fragment is in the foreground. Through the
 * ITimerSignOutFragment methods the fragment updates the timer text, forwards the sign-out to the
 * host activity's OnTimerCallback, or finishes the activity. Yes asks the presenter to sign out,
 * and the cancel button stops the timer and finishes the activity.
 */
package com.norletor.smartsignin.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norletor.smartsignin.R
import com.norletor.smartsignin.presenter.TimerSignOutPresenter
import com.norletor.smartsignin.utils.Utils

class TimerSignOutFragment : Fragment(), ITimerSignOutFragment, View.OnClickListener {

    companion object {
        private const val TAG = "TimerSignOutFragment"
    }

    interface OnTimerCallback {
        fun onTimerElapsed()
    }

    private var callback: OnTimerCallback? = null

    private var presenter: TimerSignOutPresenter? = null
    private var timerTextView: TextView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "on activity created")
        // The host activity must implement OnTimerCallback or this cast throws; a null activity
        // leaves callback null.
        callback = activity as OnTimerCallback?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = TimerSignOutPresenter()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(
                R.layout.fragment_timer_sign_out, container, false
        )

        // With attachToRoot true, inflate returns the root passed in, so myPrompt is the
        // LinearLayout container holding the prompt, and the lookups below search inside it.
        val myPrompt: View =
                inflater.inflate(
                        R.layout.new_modal_prompt_view,
                        view.findViewById(R.id.linear_layout_container) as LinearLayout, true
                )

        // The cast requires the container's parent to be a RelativeLayout; the rule centres the
        // container in it.
        var myPromptViewParams = myPrompt.layoutParams as RelativeLayout.LayoutParams
        myPromptViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        myPrompt.layoutParams = myPromptViewParams
        val promptTitleTextView = myPrompt.findViewById(R.id.prompt_body_text) as TextView

        promptTitleTextView.setTextColor(Utils.getColorCompat(requireContext(), R.color.white))

        promptTitleTextView.setText(R.string.sign_out_dialog_title)
        val modalPromptButtonYes = myPrompt.findViewById(R.id.prompt_button_yes) as Button
        modalPromptButtonYes.text = resources.getString(R.string.yes)
        modalPromptButtonYes.setOnClickListener(this)

        // The cancel button gives the negative answer, labelled with R.string.no, while the
        // separate no button is hidden.
        val modalPromptButtonCancel = myPrompt.findViewById(R.id.prompt_button_cancel) as Button
        modalPromptButtonCancel.setOnClickListener(this)
        modalPromptButtonCancel.text = resources.getString(R.string.no)

        var modalPromptButtonNo = myPrompt.findViewById(R.id.prompt_button_no) as Button
        modalPromptButtonNo.visibility = View.GONE

        timerTextView = view.findViewById(R.id.timer_text)

        return view
    }

    override fun onResume() {
        super.onResume()

        presenter?.bind(this)
    }

    override fun onPause() {
        super.onPause()

        presenter?.cancelTimer()
        presenter?.unBind()
    }

    override fun onStop() {
        super.onStop()

        presenter?.cancelTimer()
        presenter?.unBind()
    }

    override fun updateTimerText(time: String) {
        timerTextView?.text = time
    }

    override fun startSignOut() {
        Log.d(TAG, "start sign out")
        // Does nothing if no callback was set.
        callback?.onTimerElapsed()
    }

    override fun close() {
        activity?.finish()
    }

    /**
     * Clicks from views with any other id are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.prompt_button_yes -> {
                Log.d(TAG, "Button clicked yes")
                presenter?.startSignOut()
            }
            R.id.prompt_button_cancel -> {
                Log.d(TAG, "button clicked cancel")
                presenter?.cancelTimer()
                activity?.finish()
            }
        }
    }
}
