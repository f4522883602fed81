/*
 * Forwards overlay window tokens to a system input-filter service. Construction looks up the
 * service binder, wraps it and registers a holder stub. addOverlay and removeOverlay pass tokens
 * through, and destroy unregisters that same holder, so it belongs after the last token call.
 */
package com.norletor.smartsignin.utils

import android.content.Context
import android.os.IBinder
import android.os.ISMARTInputFilter
import android.os.ISMARTOverlayWindowHolder
import android.util.Log

class OverlayMonitor(val context: Context) {

    /**
     * Each monitor keeps one holder instance, since unregistering needs the same object that was
     * registered.
     */
    private val overlayHolder = object : ISMARTOverlayWindowHolder.Stub() {}
    private val smartInputFilter: ISMARTInputFilter =
        ISMARTInputFilter.Stub.asInterface(context.getSystemService("SMARTInputFilter") as IBinder)

    init {
        Log.d(TAG, "init overlay monitor in SMARTSignin")
        smartInputFilter.registerOverlayWindowHolder(overlayHolder)
    }

    fun addOverlay(windowToken: IBinder) {
        Log.d(TAG, "addOverlay $windowToken")
        smartInputFilter.addOverlay(windowToken)
    }

    fun removeOverlay(windowToken: IBinder) {
        Log.d(TAG, "removeOverlay $windowToken")
        smartInputFilter.removeOverlay(windowToken)
    }

    fun destroy() {
        Log.d(TAG, "destroy overlay monitor in SMARTSignin")
        smartInputFilter.unregisterOverlayWindowHolder(overlayHolder)
    }

    companion object {
        private const val TAG = "SignInOverlayMonitor"
    }
}
