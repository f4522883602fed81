/*
 * Each callback reads the reference at the moment it is called and forwards only while the
 * listener is alive. Once the listener has been collected, the call silently does nothing.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartsignin.error.SignInAuthorizationException
import java.lang.ref.WeakReference

/**
 * Forwards the callbacks to a listener held weakly, so the sign-in client does not keep its owner
 * alive. The owner must keep the listener itself; once it is collected, callbacks are dropped.
 */
class WeakSmartIdListener(listener: ISmartIdListener) : ISmartIdListener {
    /**
     * The only link to the listener; nothing in this class holds it strongly.
     */
    private val listenerRef = WeakReference(listener)

    override fun onAuthorizing() {
        listenerRef.get()?.onAuthorizing()
    }

    override fun onAuthorizationSuccess() {
        listenerRef.get()?.onAuthorizationSuccess()
    }

    override fun onAuthorizationFailed(error: SignInAuthorizationException) {
        listenerRef.get()?.onAuthorizationFailed(error)
    }

    override fun onAuthorizationCanceled() {
        listenerRef.get()?.onAuthorizationCanceled()
    }
}
