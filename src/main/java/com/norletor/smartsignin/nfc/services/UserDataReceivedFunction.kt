/*
 * Function wrapper that hands each received User to the manager's onUserDataReceived.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.smartsignin.pojo.User

class UserDataReceivedFunction(private val receiver: NfcFlowManager) : (User) -> Unit{
    override fun invoke(user: User) {
        receiver.onUserDataReceived(user)
    }
}
