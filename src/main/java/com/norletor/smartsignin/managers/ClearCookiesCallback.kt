/*
 * Bridges the browser control service's cookie-clearing callback into an RxJava Single: a
 * successful clear emits true, and a failed one ends the Single with an error.
 */
package com.norletor.smartsignin.managers

import com.norletor.chrome.aidl.IChromeControlCallback

import io.reactivex.SingleEmitter

import timber.log.Timber

class ClearCookiesCallback(
    private val singleEmitter: SingleEmitter<Boolean>): IChromeControlCallback.Stub() {
    override fun onClearCookiesComplete(isCookiesCleared: Boolean) {
        if (isCookiesCleared) {
            Timber.i("Browser cookies cleared.")
            singleEmitter.onSuccess(true)
        } else {
            Timber.e("Error clearing browser cache.")
            // The exception carries only a code string as its message, not a description of the
            // failure.
            singleEmitter.onError(Exception("SIGNAPP_1100"))
        }
    }
}
