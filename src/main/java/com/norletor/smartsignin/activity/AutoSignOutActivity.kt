package com.norletor.smartsignin.activity

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.norletor.commoncommandbar.CommonCommandBarManager
import com.norletor.commoncommandbar.ICommonCommandBar
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.fragment.TimerSignOutFragment

class AutoSignOutActivity : FragmentActivity(), TimerSignOutFragment.OnTimerCallback {
    private var mCommonCommandBar: ICommonCommandBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default user leaves before setContentView, so mCommonCommandBar stays null here;
        // onResume and onPause use safe calls for that reason.
        if (SMARTUserHandle.isDefaultUser()) {
            // Restrict this activity only for non-owner users
            finish()
            return
        }
        setContentView(R.layout.activity_sign_out)
        mCommonCommandBar = CommonCommandBarManager(this)
        setCCBAndHomeButtonVisibility(false)
        // A recreated activity gets its timer fragment back from the saved state.
        if (savedInstanceState == null) {
            val signOutFragment: Fragment = TimerSignOutFragment()
            Log.d(TAG, "beginTransaction")
            supportFragmentManager.beginTransaction()
                .add(R.id.activity_sign_out_container, signOutFragment)
                .commit()
        }
    }

    override fun onTimerElapsed() {
        Log.d(TAG, "onTimerElapsed")
        startAutoSignOut()
    }

    /**
     * Start automatic sign out
     */
    private fun startAutoSignOut() {
        val application = applicationContext as SmartSignInApp
        // When auto sign-out is not allowed, nothing signs out; the timer is restarted and this
        // screen closes instead.
        if (application.inactivityManager.isAutoSignOutAllowed()) {
            application.userManager.signOut()
        } else {
            // Auto out is not allowed now, so restart the auto sign out timer and return to the previous screen
            application.inactivityManager.restartAutoSignOutTimer(true)
            finish()
        }
    }

    /**
     * Update activity visibility with CCB and home button
     *
     * @param visible - boolean
     */
    private fun setCCBAndHomeButtonVisibility(visible: Boolean) {
        // Update CCB and home button visibility
        // One flag drives both the intent extra and the command bar, so the two never disagree.
        intent?.putExtra("com.android.systemui.channels.SHOW_PICKER", visible)
        mCommonCommandBar?.setBarVisibility(visible)
    }

    override fun onPause() {
        // Unregistered before super.onPause and registered after super.onResume, so the command
        // bar is only registered while this activity is resumed.
        mCommonCommandBar?.unregister()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mCommonCommandBar?.register(this, null)
    }

    companion object {
        private const val TAG = "AutoSignOutActivity"
    }
}
