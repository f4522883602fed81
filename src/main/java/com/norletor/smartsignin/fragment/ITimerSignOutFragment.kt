/*
 * Contract for a screen that starts sign-out, shows a timer string and closes.
 */
package com.norletor.smartsignin.fragment

interface ITimerSignOutFragment {
    fun startSignOut()
    fun updateTimerText(time: String)
    fun close()
}
