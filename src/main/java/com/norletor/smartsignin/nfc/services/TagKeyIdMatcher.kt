/*
 * Predicate that is true when a cloud key id equals the fixed RFID prefix plus this tag's keyId.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.commonframework.nfc.api.NfcTagInfo

class TagKeyIdMatcher(private val tagInfo: NfcTagInfo) : (String) -> Boolean {
    override fun invoke(keyId: String)
            = keyId == "board.norletor.com:RFID-" + tagInfo.keyId
}
