/*
 * Runs a one-minute sign-out countdown for a fragment. bind acquires a screen wake lock, stores
 * the view and starts a timer. Each tick of the timer pushes formatted minute and second text, and
 * its finish calls startSignOut. unBind releases the wake lock and clears the view, and it
 * releases the lock 5 seconds late if sign-out has begun. unBind does not stop the timer; only
 * cancelTimer does.
 */
package com.norletor.smartsignin.presenter

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.norletor.commonframework.SMARTUpdateService
import com.norletor.smartsignin.R
import com.norletor.smartsignin.fragment.ITimerSignOutFragment
import com.norletor.smartsignin.fragment.TimerSignOutFragment

class TimerSignOutPresenter {

    companion object {
        private const val TAG = "TimerSignOutPresenter"

        private const val TIMER_TICK = 1000
        private const val DEFAULT_COUNTDOWN_TIMER: Long = (60 * 1000).toLong()
    }

    private var timer: CountDownTimer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var view: ITimerSignOutFragment? = null
    private var screenWakeLock: SMARTUpdateService.WakeLock? = null
    /**
     * Set by startSignOut and read by unBind to choose between delayed and immediate wake lock
     * release.
     */
    private var startSignOut = false

    fun bind(view: TimerSignOutFragment) {
        Log.d(TAG, "bind presenter")
        // create may return null, in which case no lock is held and unBind has nothing to release.
        screenWakeLock = SMARTUpdateService.create(view.context)?.newWakeLock(
            511, TAG)
        screenWakeLock?.setHeldState(true)
        this.view = view
        // Counts down 60 seconds in one-second ticks. If unBind has already cleared the view,
        // ticks update nothing and onFinish only sets the flag.
        timer = object : CountDownTimer(DEFAULT_COUNTDOWN_TIMER, TIMER_TICK.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                if (this@TimerSignOutPresenter.view == null) return
                // Integer division truncates, so 59,400 ms left gives second 59 and minute 0. With
                // a 60-second total, minute is always 0 here.
                val second = (millisUntilFinished / 1000).toInt() % 60
                val minute = (millisUntilFinished / (1000 * 60) % 60).toInt()
                view.updateTimerText(
                    String.format(
                        view.getString(R.string.sign_out_timer_message),
                        minute,
                        second))
            }

            override fun onFinish() {
                startSignOut()
            }
        }.start()
    }

    fun unBind() {
        Log.d(TAG, "unbind presenter")
        screenWakeLock?.let {
            // The field is cleared before release, so a second unBind call finds null and does
            // nothing.
            screenWakeLock = null
            if (startSignOut) {
                // once sign out has started, wait 5 seconds before releasing the screen wake lock
                handler.postDelayed({
                    it.setHeldState(false)
                }, 5000)
            } else {
                it.setHeldState(false)
            }
        }
        view = null
    }

    fun startSignOut() {
        startSignOut = true
        view?.startSignOut()
    }

    fun cancelTimer() {
        // Stops further ticks and onFinish, so a cancelled countdown never triggers startSignOut
        // by itself.
        timer?.cancel()
        timer = null
    }
}
