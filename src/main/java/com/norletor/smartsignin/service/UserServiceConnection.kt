package com.norletor.smartsignin.service

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.norletor.userservice.IUserService
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Helper class to connect/disconnect to the user service
 */
class UserServiceConnection(private val context: Context) : ServiceConnection {
  private var userServiceObservable: Observable<IUserService>? = null
  var isConnected = false
    private set
  private var emitter: ObservableEmitter<IUserService>? = null

  fun connect(): Observable<IUserService> {
    // Until onServiceConnected runs, isConnected is false, so a second call builds and binds a new
    // observable.
    if (isConnected) {
      return userServiceObservable!!
    }

    // replay(1).autoConnect() binds on the first subscription only and replays the last
    // IUserService to later subscribers.
    userServiceObservable =
      Observable
        .create { emitter ->
          this.emitter = emitter
          UserService.connect(context, this)
        }
        .replay(1).autoConnect()

    return userServiceObservable!!
  }

  fun disconnect() {
    // The emitter is set when the bind is made, so a bind is undone whether or not the service has
    // connected, and only once; connect() then builds a new observable.
    if (emitter != null) {
      UserService.disconnect(context, this)
      emitter = null
      isConnected = false
    }
  }

  /**
   * Connect to IUserService. Called when the system established a connection to the
   * service. At this point, we will have IUserService object, and can invoke methods on it
   *
   * @param name of the component for the service connection
   * @param service     The binder of the connected IUserService
   */
  override fun onServiceConnected(
    name: ComponentName,
    service: IBinder
  ) {
    // Set before emitting, so subscribers already see isConnected as true.
    isConnected = true
    emitter?.onNext(IUserService.Stub.asInterface(service))
  }

  /**
   * Disconnected from user service.
   *
   * @param name for the component for the service connection
   */
  override fun onServiceDisconnected(name: ComponentName) {
    // onError ends the stream for good, so the cached observable never emits again; with
    // isConnected false, connect() builds a new one.
    isConnected = false
    // User service disappeared, notify subscribers with an error
    emitter?.onError(Throwable("UserService disconnected"))
  }
}
