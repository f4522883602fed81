/*
 * Logs the Throwable's toString at error level.
 */
package com.norletor.smartsignin.managers

import timber.log.Timber

internal object UserManagerErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error.toString())
    }
}
