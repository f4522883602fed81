/*
 * Exposes the lock screen status through a bound ILockScreenStatus binder and pushes changes to
 * registered client callbacks. onCreate reads the initial status from LockScreenControl while
 * registering statusChangeCallback. Each later change goes through setStatus, which records it and
 * reports it to a snapshot of the clients. Every callback call runs on one dedicated thread
 * through serviceScope, so reports go out in launch order and outside the lock that guards the
 * callback set. Each client is wrapped in a ClientConnection linked to its binder's death, which
 * removes the client when its process dies.
 */
package com.norletor.smartsignin.lockscreen.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.norletor.lockscreen.ILockScreenStatus
import com.norletor.lockscreen.ILockScreenStatusCallback
import com.norletor.smartsignin.lockscreen.LockScreenControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import timber.log.Timber

class StatusService : Service() {

    /**
     * Written under the lock in setStatus but read by coroutines on the report thread, which is
     * why it is volatile.
     */
    @Volatile
    private var currentLockStatus = false
    /**
     * ClientConnection keeps identity equality, so this set alone doesn't prevent duplicates;
     * removeCallback's asBinder match does that.
     */
    private val callbacks = HashSet<ClientConnection>()
    private val serviceJob = Job()
    /**
     * One thread keeps reports serialized; it is closed in onDestroy.
     */
    private val reportDispatcher = newSingleThreadContext("ReportThread")
    private val serviceScope = CoroutineScope(reportDispatcher + serviceJob)
    private var lockScreenControl: LockScreenControl? = null

    private val binder = object : ILockScreenStatus.Stub() {
        override fun setStatusCallback(callback: ILockScreenStatusCallback?) {
            if (callback != null) {
                try {
                    // Setting the same client's callback again replaces its earlier registration.
                    removeCallback(callback)
                    val binder = callback.asBinder()
                    val clientConnection = ClientConnection(callback)
                    // If linkToDeath throws, for example because the client has already died, the
                    // connection is never added.
                    binder.linkToDeath(clientConnection, 0)
                    addStatusCallback(clientConnection)
                } catch (e: Exception) {
                    Timber.d(e, "Exception calling linkToDeath.")
                }
            }
        }

        override fun removeStatusCallback(callback: ILockScreenStatusCallback?) {
            callback?.let(::removeCallback)
        }
    }

    private val statusChangeCallback = object : LockScreenControl.IStatusChangeCallback {
        override fun onStatusChange(locked: Boolean) {
            setStatus(locked)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val control = LockScreenControl.getInstance(this)
        // The returned value seeds currentLockStatus, so setStatus reports only later changes.
        currentLockStatus = control.getLockScreenStatus(statusChangeCallback)
        lockScreenControl = control
    }

    override fun onDestroy() {
        // Cancelling first stops pending reports before the dispatcher thread is closed.
        serviceJob.cancel()
        lockScreenControl?.clearLockScreenStatusCallback()
        reportDispatcher.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = binder

    @Synchronized
    private fun removeCallback(callback: ILockScreenStatusCallback) {
        for (clientConnection in callbacks) {
            // Matches on asBinder because different proxy objects for the same remote callback
            // share one binder. Breaking right after the removal keeps the loop from iterating a
            // modified set.
            if (clientConnection.callback.asBinder() == callback.asBinder()) {
                val binder = callback.asBinder()
                try {
                    binder.unlinkToDeath(clientConnection, 0)
                } catch (e: Exception) {
                    Timber.d(e, "Exception unlink death.")
                }
                callbacks.remove(clientConnection)
                break
            }
        }
    }

    @Synchronized
    private fun addStatusCallback(clientConnection: ClientConnection) {
        callbacks.add(clientConnection)
        // A new client gets the current status right away instead of waiting for the next change.
        serviceScope.launch {
            reportStatus(currentLockStatus, clientConnection.callback)
        }
    }

    @Synchronized
    private fun setStatus(locked: Boolean) {
        // Repeated values are dropped: false then false reports nothing, while false then true
        // reports true once.
        if (currentLockStatus != locked) {
            currentLockStatus = locked
            // The copy lets the coroutine iterate while later calls change callbacks under the
            // lock.
            val immutableCallbacks = HashSet<ClientConnection>(callbacks)
            serviceScope.launch {
                reportStatus(locked, immutableCallbacks)
            }
        }
    }

    @Synchronized
    private fun handleBinderDeath(connection: ClientConnection) {
        // Called from binderDied, so a dead client stops receiving reports without having to
        // unregister.
        callbacks.remove(connection)
    }

    private fun reportStatus(status: Boolean, callback: ILockScreenStatusCallback) {
        try {
            callback.onLockScreenStatusChange(status)
        } catch (e: Exception) {
            Timber.d(e, "Exception reporting lockscreen status.")
        }
    }

    /**
     * Each client's failure is logged on its own, so one dead client doesn't stop delivery to the
     * rest.
     */
    private fun reportStatus(status: Boolean, listeners: HashSet<ClientConnection>) {
        for (clientConnection in listeners) {
            try {
                clientConnection.callback.onLockScreenStatusChange(status)
            } catch (e: Exception) {
                Timber.d(e, "Exception reporting lockscreen status.")
            }
        }
    }

    private inner class ClientConnection (
        val callback: ILockScreenStatusCallback
    ) : IBinder.DeathRecipient {
        override fun binderDied() {
            this@StatusService.handleBinderDeath(this)
        }
    }
}
