/*
 * Forwards a user-data error to the manager's onUserDataError.
 */
package com.norletor.smartsignin.nfc.services

class UserDataErrorFunction(private val receiver: NfcFlowManager) : (Throwable) -> Unit{
    override fun invoke(error: Throwable) {
        receiver.onUserDataError(error)
    }
}
