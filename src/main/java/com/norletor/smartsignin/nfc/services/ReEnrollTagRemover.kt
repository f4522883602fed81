/*
 * Deactivates one key id in the cloud with the user's access token, bounded by the manager's
 * timeout in seconds.
 */
package com.norletor.smartsignin.nfc.services

import android.util.Log

import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.smartsignin.nfc.services.cloud.AndroidUser

import io.reactivex.Single
import io.reactivex.SingleSource

import java.util.concurrent.TimeUnit

class ReEnrollTagRemover(
        private val manager: NfcFlowManager,
        private val user: AndroidUser,
        private val tagId: NfcTagId
) : (String) -> SingleSource<out Unit> {
    override fun invoke(keyId: String): SingleSource<Unit> {
        // Any error, including a timeout, is logged and then swallowed, so the result always emits
        // Unit and a failed removal never errors.
        return manager.cloudService.deactivateTag(keyId, Single.just(user.accessToken))
                .timeout(NfcFlowManager.SMART_ID_TIME_OUT, TimeUnit.SECONDS)
                .doOnComplete { Log.d("NfcFlowManager", "Removed card: $keyId") }
                .doOnError(TagRemovalErrorLogger(tagId))
                .onErrorComplete()
                .toSingleDefault(Unit)
    }
}
