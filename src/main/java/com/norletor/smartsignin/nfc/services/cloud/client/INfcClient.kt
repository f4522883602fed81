package com.norletor.smartsignin.nfc.services.cloud.client

import com.norletor.smartsignin.clients.ISmartIdApi

/**
 * A way to wrap the API abstractions and the additional fields
 * that are used in NfcClient.
 */
interface INfcClient {
    /**
     * The underlying Rfid API
     */
    val nfcApi: INfcApi

    /**
     * The underlying SmartId API
     */
    val smartIdApi: ISmartIdApi

    /**
     * The authority of the Url being used.
     */
    val authority: String

    /**
     * The Url of the instance which is used to get
     * the authority.
     */
    val url: String
}
