/*
 * Rewrites a tag's stored data with a changed flags value. It then moves the manager to the
 * upgrade-done state for the given user and notifies listeners.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.commonframework.nfc.api.NfcTagId
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags
import com.norletor.smartsignin.nfc.services.cloud.AndroidUser

class UpgradeCardWriter(
        private val tagInfo: NfcTagInfo,
        private val manager: NfcFlowManager,
        private val tagId: NfcTagId
) : (AndroidUser) -> Unit {

    override fun invoke(user: AndroidUser){
        // Every field is copied from the original tag info except the first flags argument, which
        // is set to 1; hardware flags are kept.
        val newTagInfo =
                NfcTagInfo.create(
                        NfcTagInfoFlags.create(
                                1,
                                tagInfo.flags.hardwareFlags),
                        tagInfo.version,
                        tagInfo.counter,
                        tagInfo.userId,
                        tagInfo.keyId,
                        tagInfo.key)

        manager.rfidService.write(tagId, newTagInfo, 30000)
        // The state is set before listeners are told, so a listener that reads runningFlowRef sees
        // UpgradeCardDone.
        manager.runningFlowRef.set(NfcFlowManager.RunningFlow.UpgradeCardDone(user))
        manager.notifyListeners(NfcFlowResult.UPDATE_CARD_REQ_WRITE_DATA)
    }
}
