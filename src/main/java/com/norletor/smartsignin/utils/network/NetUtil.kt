/*
 * Helpers that read connection state from the system ConnectivityManager and open a Wi-Fi settings
 * screen. isAnyProtocolAvailable checks Wi-Fi and Ethernet separately through per-type NetworkInfo
 * lookups. isConnectedToInternet looks only at the active network and turns any exception into
 * false. The object holds no state, so calls need no particular order.
 */
package com.norletor.smartsignin.utils.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import timber.log.Timber

object NetUtil {
    const val SETTINGS_PACKAGE: String = "com.norletor.commonsettings"
    const val SETTINGS_CATEGORY: String = "com.norletor.category.SETTINGS"

    fun isAnyProtocolAvailable(context: Context): Boolean {
        val (isWiFi: Boolean, isEthernet: Boolean) = getWiFiEthernetStatus(context)
        return (isWiFi || isEthernet)
    }

    fun openWifiScreen(context: Context) {
        // Nothing happens if the settings package has no launch intent; otherwise that intent gets
        // the Wi-Fi settings action and category, then is started.
        context.packageManager.getLaunchIntentForPackage(SETTINGS_PACKAGE)?.apply {
            action = "android.settings.WIFI_SETTINGS"
            addCategory(SETTINGS_CATEGORY)
            context.startActivity(this)
        }
    }


    /**
     * Returns Wi-Fi status first and Ethernet second; each is true only when that type's
     * NetworkInfo reports connected.
     */
    private fun getWiFiEthernetStatus(context: Context): Pair<Boolean, Boolean> {
        val connectivityManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager

        val isWiFi: Boolean =
            getConnectionStatusByNetworkType(connectivityManager, ConnectivityManager.TYPE_WIFI)
        val isEthernet: Boolean =
            getConnectionStatusByNetworkType(connectivityManager, ConnectivityManager.TYPE_ETHERNET)
        return Pair(first = isWiFi, second = isEthernet)
    }

    private fun getConnectionStatusByNetworkType(
        cm: ConnectivityManager,
        type: Int
    ): Boolean {
        val info: NetworkInfo? = cm.getNetworkInfo(type)
        // A missing NetworkInfo for the type counts as not connected.
        return (info != null && info.isConnected)
    }

    fun isConnectedToInternet(context: Context): Boolean {
        try {
            val connectivityManager: ConnectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        } catch (e: Exception) {
            Timber.e(e, "Exception getting network status.")
            return false
        }
    }

}
