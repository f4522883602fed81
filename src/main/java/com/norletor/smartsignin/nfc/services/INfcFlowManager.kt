package com.norletor.smartsignin.nfc.services

import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.services.cloud.INfcCloudService
import com.norletor.smartsignin.pojo.User
import io.reactivex.Single

/**
 * Common logic for NFC tags handling across multiple screens
 */
interface INfcFlowManager {

    /** Whether the user has an NFC tag **/
    val userHasNfcTag: Boolean

    /** Get the tag manager with all required NFC APIs **/
    val nfcRfidManager: com.norletor.nfc.INfcRfidManager

    /** Get user manager class **/
    val userManager: UserManager

    /**
     * Nullable, so callers must handle the case where no profile is present.
     */
    val userProfile: User?

    val nfcCloudService: INfcCloudService

    /**
     * State that toggleClickedOutsideScan sets: whether the last click fell outside the NFC dialog
     * area.
     */
    var clickedOutsideScan: Boolean

    /**
     * Set up a new listener for NFC flow results
     */
    fun addListener(listener: (result: NfcFlowResult) -> Any)

    /**
     * Remove a listener for NFC flow results
     */
    fun removeListener(listener: (result: NfcFlowResult) -> Any)

    fun showNfcScanTimeoutError()

    /**
     * May return null, so callers must check the result before using it as a key.
     */
    fun decryptPin(pinCode: String): ByteArray?

    /**
     * Set the flag that checks if the click occurred inside or outside the NFC dialog fragment area
     */
    fun toggleClickedOutsideScan(clicked: Boolean)

    fun clickOutsideNfcScanError()

    fun reEnroll(pinCode: String)

    /**
     * Entry point for an NFC flow where a tag might be enrolled / deactivated
     */
    fun onPinEnteredForEnrollment(pinCode: String)

    /**
     * Entry point for an NFC flow at login
     */
    fun onPinEnteredForLogin(decryptedKey: ByteArray)

    /**
     * Cancel a running flow and clear it up
     */
    fun cancelRunningFlow()

    /**
     * Try to upgrade a card if not supporting the required modes
     */
    fun handleUpgradeCard()

    /**
     * Trigger card upgrade once PIN has been matched
     */
    fun handleUpgradCardPinValid(key: ByteArray, pin: String)

    /**
     * Release the resources held by the flow manager
     */
    fun destroy()

    /**
     * Each subscriber gets either exactly one Boolean or an error, never a stream of values.
     */
    fun refreshUserHasNfcTagSingle(): Single<Boolean>

    fun deactivateTag()

}
