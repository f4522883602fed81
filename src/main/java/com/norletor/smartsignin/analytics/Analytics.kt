/*
 * Turns sign-in, sign-out, NFC, PIN and lock-screen events into named events with property maps,
 * and hands them to the injected tracker. Every event also gets a "TrackingToken" property, which
 * is the lowercase string form of the UUID given at construction. User ids are passed through
 * sha256 before they are sent, while board ids and error strings go out as given. Entitlement
 * registration and removal pass straight through to the tracker with no change.
 */
package com.norletor.smartsignin.analytics

import com.norletor.smartsignin.utils.sha256
import com.norletor.smartsignin.utils.toLowerCaseString
import com.norletor.userservice.UserEntitlement
import java.util.UUID

class Analytics(
    private val tracker: INamedEventTracker,
    trackingToken: UUID
) : IAnalytics {
    /**
     * Computed once from the constructor UUID and attached to every event that trackWithToken
     * sends.
     */
    private var token: String = trackingToken.toLowerCaseString()
    /**
     * Only the sha256 of the user id leaves this class, so the raw id never reaches the tracker.
     * The board id is sent unchanged as "Device Id".
     */
    override fun trackSignInSuccess(userId: String, boardId: String) {
        trackWithToken(
            "Sign In", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    /**
     * Sign-in failure events carry no user id, only the device and the error text.
     */
    override fun trackSignInFailed(boardId: String, error: String) {
        trackWithToken(
            "Sign In Failure", mapOf<String, String>(
                "Device Id" to boardId,
                "Error" to error
            )
        )
    }

    override fun trackSignOutSuccess(userId: String, boardId: String) {
        trackWithToken(
            "Sign Out", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    /**
     * Failure events keep the hashed user id and add the error string under "Error".
     */
    override fun trackSignOutFailed(userId: String, boardId: String, error: String) {
        trackWithToken(
            "Sign Out Failure", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId,
                "Error" to error
            )
        )
    }

    override fun trackNfcCardEnrolled(userId: String, boardId: String) {
        trackWithToken(
            "NFC Enrolled", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    override fun trackNfcEnrolFailed(userId: String, boardId: String, error: String) {
        trackWithToken(
            "NFC Enrolled Failure", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId,
                "Error" to error
            )
        )
    }

    /**
     * Lock and unlock events carry only the device id plus the token.
     */
    override fun trackLockScreen(boardId: String) {
        trackWithToken("Screen Locked", mapOf<String, String>("Device Id" to boardId))
    }

    override fun trackUnlockScreen(boardId: String) {
        trackWithToken("Screen Unlocked", mapOf<String, String>("Device Id" to boardId))
    }

    override fun trackLockPinChange(userId: String, boardId: String) {
        trackWithToken(
            "Lock Pin Changed", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    override fun trackNfcSignInSuccess(userId: String, boardId: String) {
        trackWithToken(
            "NFC Sign In", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    override fun trackNfcSignInFailed(boardId: String, error: String) {
        trackWithToken(
            "NFC Sign In Failure", mapOf<String, String>(
                "Device Id" to boardId,
                "Error" to error
            )
        )
    }

    override fun trackNfcLockScreen(userId: String, boardId: String) {
        trackWithToken(
            "NFC Screen Lock", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    override fun trackNfcUnlockScreen(userId: String, boardId: String) {
        trackWithToken(
            "NFC Screen Unlock", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    override fun trackNfcCardUnenrolled(userId: String, boardId: String) {
        trackWithToken(
            "NFC Unenrolled", mapOf<String, String>(
                "User Id" to userId.sha256(),
                "Device Id" to boardId
            )
        )
    }

    /**
     * The plus operator builds a new map in which the right side wins on duplicate keys, so a
     * caller's own "TrackingToken" entry would be replaced. For example, {"Device Id" to "b1"}
     * becomes {"Device Id" to "b1", "TrackingToken" to token}.
     */
    private fun trackWithToken(eventName: String, properties: Map<String, Any>) {
        tracker.track(
            eventName = eventName,
            properties = properties + mapOf("TrackingToken" to token),
        )
    }

    /**
     * This is forwarded as is. Any mapping of the entitlement happens in the tracker.
     */
    override fun registerEnablingEntitlement(userEntitlement: UserEntitlement) =
        tracker.registerEnablingEntitlement(userEntitlement)

    override fun unregisterEnablingEntitlement() =
        tracker.unregisterEnablingEntitlement()
}
