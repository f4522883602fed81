/*
 * Logs a fixed error line when the board account Id lookup fails, without the Throwable's details.
 */
package com.norletor.smartsignin.managers

import timber.log.Timber

internal object BoardAccountIdErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e("Unable to get board account Id")
    }
}
