/*
 * Builds and holds the NFC sign-in services for one context; every member except the server clock
 * is created lazily on first access and then reused. The cloud service joins a region-resolved ID
 * endpoint with ID and board clients and the one-tap flag passed to the constructor. Several
 * members cast the application context to SmartSignInApp, so the app must run under that
 * application class.
 */
package com.norletor.smartsignin.nfc.services

import android.content.Context
import com.norletor.nfc.INfcRfidManager
import com.norletor.nfc.SmartAndroidNfcManager
import com.norletor.smartid.client.SmartIdBoardClient
import com.norletor.smartid.client.SmartIdDynamicClient
import com.norletor.smartregionapi.IRegionService
import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.clients.ServerClock
import com.norletor.smartsignin.lockscreen.LockScreenFlowManager
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.services.cloud.INfcCloudService
import com.norletor.smartsignin.nfc.services.cloud.NfcCloudService
import com.norletor.smartsignin.nfc.services.cloud.client.NfcClient
import com.norletor.smartsignin.nfc.services.inputapp.InputControl
import com.norletor.smartsignin.nfc.services.pin.IPinCodeService
import com.norletor.smartsignin.nfc.services.pin.PinCodeService
import com.norletor.smartsignin.utils.network.INetworkAvailability
import com.norletor.smartsignin.utils.network.NetworkAvailability
import timber.log.Timber

class ServiceProvider(private val context: Context, private val oneTap: Boolean) {

    /**
     * Picked once on first read by getNfcRfidManager; later reads return the same manager.
     */
    val rfidManager: INfcRfidManager by lazy { getNfcRfidManager(context) }

    val pinCodeService: IPinCodeService by lazy { PinCodeService(context) }

    val nfcCloudService: INfcCloudService by lazy {
        val regionService: IRegionService = SMARTRegionManager(context)
        val idClient = SmartIdDynamicClient(context)
        val boardClient = SmartIdBoardClient(context)
        NfcCloudService(
            NfcClient(regionService.getURL("id")!!),
            idClient,
            boardClient,
            oneTap
        )
    }

    val networkDetector: INetworkAvailability by lazy { NetworkAvailability(context) }

    /**
     * Returns the application's user manager rather than constructing one here.
     */
    val userManager: UserManager by lazy { (context.applicationContext as SmartSignInApp).userManager }

    val serverClock = ServerClock()

    val lockScreenFlowManager: LockScreenFlowManager by lazy { LockScreenFlowManager(context) }

    val inputControl: InputControl by lazy { InputControl(context) }

    private fun getNfcRfidManager(context: Context): INfcRfidManager {
        // The app's isNfcV2 flag selects the Android manager; otherwise the platform manager is
        // used.
        return if ((context.applicationContext as SmartSignInApp).isNfcV2) {
            Timber.i("Using Android Nfc Manager.")
            SmartAndroidNfcManager(context)
        } else {
            Timber.i("Using Platform Nfc Manager.")
            PlatformNfcManager(context)
        }
    }
}
