/*
 * Wraps a default-network callback with a flag, so start and stop can be called repeatedly while
 * registration happens at most once. Both methods are synchronized on the watcher, which keeps the
 * flag and the registration in step across threads.
 */
package com.norletor.smartsignin.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/**
 * Tells the callback, on the main thread, when the default network comes or goes.
 */
class NetworkWatcher(context: Context, private val callback: NetworkCallback) {

    /**
     * Implementers override the events they need.
     */
    interface NetworkCallback {
        /**
         * Default bodies make both events optional to implement.
         */
        fun onNetworkChanged(isAvailable: Boolean) {}
        fun onNetworkLost() {}
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var listening = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            callback.onNetworkChanged(true)
        }

        // A lost network gives two calls, in this order: onNetworkChanged(false), then
        // onNetworkLost.
        override fun onLost(network: Network) {
            callback.onNetworkChanged(false)
            callback.onNetworkLost()
        }
    }

    /**
     * Does nothing while already listening.
     */
    @Synchronized
    fun startListening() {
        if (!listening) {
            // The main-looper Handler is what delivers the callbacks on the main thread.
            connectivityManager.registerDefaultNetworkCallback(networkCallback, Handler(Looper.getMainLooper()))
            listening = true
        }
    }

    /**
     * Does nothing while not listening.
     */
    @Synchronized
    fun stopListening() {
        if (listening) {
            listening = false
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }
}
