/*
 * Aborts whichever NFC flow the manager is running when connectivity is lost. It reads the
 * manager's current running-flow state and, on the UI thread, notifies listeners of the failure
 * matching that flow, shows the no-internet error and cancels the flow. When the network becomes
 * available, nothing happens.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.nfc.error.ErrorReporter
import com.norletor.smartsignin.utils.network.NetworkWatcher

class NetworkChangeCallback(private val manager: NfcFlowManager) : NetworkWatcher.NetworkCallback {

    override fun onNetworkChanged(available: Boolean) {
        if (!available) {
            // Flow states other than the three listed fall through the when with no effect.
            when (manager.runningFlowRef.get()) {
                is NfcFlowManager.RunningFlow.LoginInProgress -> {
                    manager.runOnUi {
                        // Checked when the UI block runs: a login whose tag write already
                        // succeeded is left alone; otherwise analytics gets a fallback board id
                        // when none is cached.
                        if (!manager.isLoginTagWrittenOk) {
                            NfcFlowManager.analytics?.trackNfcSignInFailed(manager.cachedBoardId?:"no_board_id", SignInAppError.SIGNAPP_0613.toString())
                            manager.notifyListeners(NfcFlowResult.LOGIN_FAILURE)
                            ErrorReporter.showNoInternetWithNfcErrorCode(manager.context)
                            manager.cancelRunningFlow()
                        }
                    }
                }
                is NfcFlowManager.RunningFlow.EnrollmentInProgress -> {
                    manager.runOnUi {
                        manager.notifyListeners(NfcFlowResult.DEACTIVATE_FAILURE)
                        ErrorReporter.showNoInternetWithNfcErrorCode(manager.context)
                        manager.cancelRunningFlow()
                    }
                }
                is NfcFlowManager.RunningFlow.EnrollmentStarted -> {
                    manager.runOnUi {
                        manager.notifyListeners(NfcFlowResult.ENROLLMENT_FAILURE)
                        ErrorReporter.showNoInternetWithNfcErrorCode(manager.context)
                        manager.cancelRunningFlow()
                    }
                }
            }
        }
    }
}
