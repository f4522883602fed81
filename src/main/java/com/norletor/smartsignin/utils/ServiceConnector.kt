package com.norletor.smartsignin.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import java.util.Optional

class ServiceConnector {

    /** Subject used to return connection results to client code.  */
    private val binderSubject = BehaviorSubject.create<Optional<IBinder>>()
    private var serviceConnection: ServiceConnection? = null
    private var initialized = false
    private var closed = false

    /**
     * Initialize the service using the given context, package name, and class name.
     * @param context the application context.
     * @param servicePackage the service package name.
     * @param className the service class name.
     */
    fun initializeService(context: Context, servicePackage: String, className: String) {
        // Binds at most once. After closeService this does nothing, so a closed connector cannot
        // be reused.
        if (!initialized && !closed) {
            serviceConnection = object : ServiceConnection {
                /** The client is connected to the service, return the binder object in the subject.  */
                override fun onServiceConnected(className: ComponentName, service: IBinder) {
                    // BehaviorSubject replays the latest value, so subscribers that arrive after
                    // connection still receive the binder.
                    binderSubject.onNext(Optional.of(service))
                }

                /** The service disconnected, return an empty Optional object.  */
                override fun onServiceDisconnected(className: ComponentName) {
                    // The binding is kept, so if the service restarts, onServiceConnected fires
                    // again and emits a new binder.
                    binderSubject.onNext(Optional.empty())
                }
            }
            val intent = Intent().setComponent(ComponentName(servicePackage, className))
            context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
            initialized = true
        }
    }

    /**
     * Close the service connected to the client.
     * @param context the client context.
     */
    fun closeService(context: Context) {
        // Safe to call twice or before initializeService, because the unbind is skipped when no
        // connection exists.
        serviceConnection?.let {
            context.unbindService(it)
        }
        serviceConnection = null
        // Completing the subject ends every flowable from getServiceFlowable. Any later emission
        // is ignored.
        binderSubject.onComplete()
        closed = true
    }

    /**
     * Create a flowable to return the result of the binding operation.
     * @return a Flowable that returns the service binding result.
     */
    fun getServiceFlowable(): Flowable<Optional<IBinder>> {
        // LATEST keeps only the newest state for slow subscribers. Only the current binder
        // matters.
        return binderSubject.toFlowable(BackpressureStrategy.LATEST)
    }

}
