package com.norletor.smartsignin.analytics

import com.norletor.userservice.UserEntitlement

/**
 * Analytics events the app records: sign-in and sign-out outcomes, NFC card enrolment and removal,
 * NFC sign-in, screen lock and unlock, PIN change, and setting or clearing the user's enabling
 * entitlement. Every tracking method takes the device's board id, and each failure method also
 * takes an error string.
 */
interface IAnalytics {
    fun trackSignInSuccess(userId: String, boardId: String)
    fun trackSignInFailed(boardId: String, error: String)
    fun trackSignOutSuccess(userId: String, boardId: String)
    fun trackSignOutFailed(userId: String, boardId: String, error: String)
    fun trackNfcCardEnrolled(userId: String, boardId: String)
    fun trackNfcEnrolFailed(userId: String, boardId: String, error: String)
    fun trackLockScreen(boardId: String)
    fun trackUnlockScreen(boardId: String)
    fun trackLockPinChange(userId: String, boardId: String)
    fun trackNfcSignInSuccess(userId: String, boardId: String)
    fun trackNfcSignInFailed(boardId: String, error: String)
    fun trackNfcLockScreen(userId: String, boardId: String)
    fun trackNfcUnlockScreen(userId: String, boardId: String)
    fun trackNfcCardUnenrolled(userId: String, boardId: String)
    fun registerEnablingEntitlement(userEntitlement: UserEntitlement)
    fun unregisterEnablingEntitlement()
}
