/*
 * Checks that NetworkWatcher, registered through Robolectric's ConnectivityManager shadow, turns a
 * lost network into onNetworkChanged(false) followed by onNetworkLost. It also checks that
 * stopListening unregisters its callback.
 */
package com.norletor.smartsignin.utils.network

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkWatcherTest {

    @Test
    fun reportsALostNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val events = ArrayList<String>()
        val watcher = NetworkWatcher(context, object : NetworkWatcher.NetworkCallback {
            override fun onNetworkChanged(isAvailable: Boolean) {
                events.add("changed $isAvailable")
            }

            override fun onNetworkLost() {
                events.add("lost")
            }
        })
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        watcher.startListening()
        // single() fails unless startListening registered exactly one callback.
        connectivity.networkCallbacks.single().onLost(ShadowNetwork.newInstance(1))
        // The order is fixed: the change report comes before the loss report.
        assertEquals(listOf("changed false", "lost"), events)

        watcher.stopListening()
        assertEquals(0, connectivity.networkCallbacks.size)
    }
}
