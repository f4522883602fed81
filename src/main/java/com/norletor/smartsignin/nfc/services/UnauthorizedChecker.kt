/*
 * Predicate that delegates to the isHttpUnauthorized extension on the throwable.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.smartsignin.utils.isHttpUnauthorized

object UnauthorizedChecker : (Throwable) -> Boolean {
    override fun invoke(value: Throwable): Boolean {
        return value.isHttpUnauthorized()
    }
}
