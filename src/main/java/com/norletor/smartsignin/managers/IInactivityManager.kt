/*
 * Contract for the inactivity sign-out timer; close releases its registrations.
 */
package com.norletor.smartsignin.managers

import java.io.Closeable

interface IInactivityManager : Closeable {
    fun restartAutoSignOutTimer(force: Boolean)

    fun isAutoSignOutAllowed(): Boolean

    override fun close()
}
