/*
 * Wraps NetUtil's internet check; isNotConnected is its exact negation, so the two always agree.
 */
package com.norletor.smartsignin.utils.network

import android.content.Context

class NetworkAvailability(private val context: Context) : INetworkAvailability {
    override fun isConnected(): Boolean = NetUtil.isConnectedToInternet(context)

    override fun isNotConnected(): Boolean = !isConnected()
}
