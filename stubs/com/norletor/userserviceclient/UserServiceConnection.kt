// Stand-in for the maker's userserviceclient library (not served): a client of this app's IUserService that publishes the signed-in user's entitlement.
package com.norletor.userserviceclient

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.norletor.userservice.IUserEntitlementListener
import com.norletor.userservice.IUserService
import com.norletor.userservice.UserEntitlement
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class UserServiceConnection private constructor(context: Context) : ServiceConnection {
    /** isError is set when the service reports a failure or goes away; entitlement is then empty. */
    class State(val entitlement: UserEntitlement, val isError: Boolean)

    private val subject = BehaviorSubject.create<State>()
    val entitlementSubject: Observable<State> get() = subject

    private val listener = object : IUserEntitlementListener.Stub() {
        override fun onUserEntitlementSuccess(userEntitlement: UserEntitlement) {
            subject.onNext(State(userEntitlement, false))
        }

        override fun onUserEntitlementFailed(statusCode: Int) {
            subject.onNext(State(UserEntitlement(), true))
        }
    }

    init {
        val intent = Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS)
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            subject.onNext(State(UserEntitlement(), true))
        }
    }

    /** The service answers a new listener at once when it holds an entitlement, else after its next fetch. */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        IUserService.Stub.asInterface(service).addUserEntitlementListener(listener)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        subject.onNext(State(UserEntitlement(), true))
    }

    companion object {
        private const val SERVICE_PACKAGE = "com.norletor.smartsignin"
        private const val SERVICE_CLASS = "com.norletor.smartsignin.service.UserService"
        private var instance: UserServiceConnection? = null

        @JvmStatic
        @Synchronized
        fun initUserServiceConnection(context: Context) {
            if (instance == null) {
                instance = UserServiceConnection(context.applicationContext)
            }
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): UserServiceConnection =
            instance ?: throw IllegalStateException("initUserServiceConnection was not called")
    }
}
