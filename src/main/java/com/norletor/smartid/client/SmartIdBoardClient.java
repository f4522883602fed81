/*
 * Binds to a service in another package and exposes its AIDL calls as RxJava Single and
 * Completable results. The constructor starts the bind once. The ServiceConnection callbacks push
 * the current binder, or an empty reference on disconnect, into a BehaviorSubject, which replays
 * the latest value to each new subscriber. getService waits for the first non-empty reference, and
 * runOnGuestAccount turns the callback-style IAsyncListener into a Single on the io scheduler. A
 * failed bind puts the subject into an error state, so calls that wait through getService fail
 * with that error.
 */
package com.norletor.smartid.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.ISmartIdBoardClientService;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

public class SmartIdBoardClient implements SmartIdBoardClientOrProxy {
    private final Context context;
    /**
     * Wraps the binder in an AtomicReference because a Subject cannot emit null; an empty
     * reference marks a disconnected service. The subject has no value at all until the first
     * connection.
     */
    private final BehaviorSubject<AtomicReference<ISmartIdBoardClientService>> proxyServiceSubject = BehaviorSubject.create();

    public SmartIdBoardClient(Context context) {
        this(context, false);
    }

    /**
     * Create a new instance of {@link SmartIdBoardClient}.
     *
     * @param context A Context object with which {@link android.content.Context#bindService} can be called.
     * @param bindAsOwner true if we want to bind to the commandservice as the owner user. If false, it will be bound as
     *                    the current user.
     */
    public SmartIdBoardClient(Context context, boolean bindAsOwner) {
        this.context = context;
        // Explicit component intent: package and class name are both given, so only that one
        // service can match.
        Intent intent = new Intent().setClassName("com.norletor.commandservice", "com.norletor.smartid.client.SmartIdBoardClientService");
        ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    proxyServiceSubject.onNext(new AtomicReference<>(ISmartIdBoardClientService.Stub.asInterface(service)));
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Emits an empty reference instead of completing, so getService subscribers
                    // skip it and keep waiting for the next reconnection rather than failing.
                    proxyServiceSubject.onNext(new AtomicReference<>());
                }
            };

        boolean bindSuccess;
        if (bindAsOwner) {
            try {
                // UserHandle.OWNER and bindServiceAsUser are not public SDK API, so both are
                // reached by reflection. Any reflective failure (missing field or method, access,
                // invocation) is rethrown unchecked from the constructor by Exceptions.propagate.
                Field f = UserHandle.class.getDeclaredField("OWNER"); //NoSuchFieldException
                if (f == null) {
                    throw new RuntimeException("Unable to get userhandle");
                }
                f.setAccessible(true);
                UserHandle userHandle = (UserHandle) f.get(null);
                Method bindServiceAsUserMethod =
                        Context.class.getMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class, UserHandle.class);
                // invoke returns the boxed Boolean result of the bind; BIND_AUTO_CREATE starts the
                // service if it is not running.
                bindSuccess =
                        (Boolean) bindServiceAsUserMethod.invoke(context, intent, connection, Context.BIND_AUTO_CREATE, userHandle);
            } catch (Exception ex) {
                throw Exceptions.propagate(ex);
            }
        } else {
            bindSuccess = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        if (!bindSuccess) {
            // Errors the subject so pending and later getService subscribers fail instead of
            // waiting for a connection that was never requested.
            proxyServiceSubject.onError(new RuntimeException("Unable to bind to board client service"));
            Timber.e("Unable to bind to board client service");
        }
    }

    @Override
    public Single<String> refreshAccessToken(String refreshToken) {
        return runOnGuestAccount(
            (service, listener) -> {
                service.refreshAccessToken(refreshToken, listener);
            });
    }

    @Override
    public Single<String> getAccessToken() {
        return runOnGuestAccount(
            (service, listener) -> {
                service.getAccessToken(listener);
            });
    }

    @Override
    public Completable resetAccount() {
        // resetAccount is a plain binder call with no listener, so it is wrapped in fromAction on
        // the io scheduler; a RemoteException it throws becomes the Completable's error.
        return getService()
            .subscribeOn(Schedulers.io())
            .flatMapCompletable(
                service -> {
                    return Completable.fromAction(
                        () -> {
                            service.resetAccount();
                        });
                });
    }

    @Override
    public Single<String> getTokenSource() {
        return SmartIdClientOrProxyBase.getTokenSingle(this);
    }

    @Override
    public Single<String> getAccountId() {
        return runOnGuestAccount(
            (service, listener) -> {
                service.getAccountId(listener);
            });
    }

    @Override
    public Single<String> getKId() {
        return runOnGuestAccount(
            (service, listener) -> {
                service.getKId(listener);
            });
    }

    @Override
    public Single<String> getPrivateKey() {
        return runOnGuestAccount(
            (service, listener) -> {
                service.getPrivateKey(listener);
            });
    }

    @Override
    public Completable deleteAccount() {
        // Reuses the listener path and drops the string the service reports on success; an onError
        // from the service still fails the Completable.
        return runOnGuestAccount(
            (service, listener) -> {
                service.deleteAccount(listener);
            }).
            ignoreElement();
    }

    /**
     * Deletes the current authentication and deletes the guest account.
     */
    @Override
    public Completable invalidateAndDeleteAccount() {
        return getService()
            .subscribeOn(Schedulers.io())
            .flatMapCompletable(
                service -> {
                    return Completable.fromAction(service::invalidateAndDeleteAccount);
                });
    }

    @Override
    public SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        // These defaults are returned when no binder has arrived, after a disconnect, after a
        // failed bind (getValue is null once the subject has errored), or when the binder call
        // throws RemoteException.
        SmartIdClientOrProxy.DebugDisplayProperties props = new SmartIdClientOrProxy.DebugDisplayProperties("Unknown", "Unknown", 0L, 0L);
        // Reads the current value synchronously instead of subscribing, so this method never waits
        // for the connection.
        AtomicReference<ISmartIdBoardClientService> serviceRef = proxyServiceSubject.getValue();
        if (serviceRef == null) {
            return props;
        }
        ISmartIdBoardClientService service = serviceRef.get();
        if (service == null) {
            return props;
        }
        try {
            Bundle bundle = service.getDebugDisplayProperties();
            // Absent keys fall back to Bundle defaults: null for the strings and 0L for the times.
            props = new SmartIdClientOrProxy.DebugDisplayProperties(bundle.getString("token"),
                                                                    bundle.getString("accountId"),
                                                                    bundle.getLong("issueTime"),
                                                                    bundle.getLong("expireTime"));

        } catch (RemoteException e) {
            Timber.e(e);
        }
        return props;
    }

    /**
     * Yields the first live binder, skipping empty references. firstOrError can only fail from the
     * subject's error, because this class never completes the subject.
     */
    private Single<ISmartIdBoardClientService> getService() {
        return proxyServiceSubject
            .filter(
                serviceRef -> {
                    return serviceRef.get() != null;
                })
            .firstOrError().map(
                serviceRef -> {
                    return serviceRef.get();
                });
    }

    private Single<String> runOnGuestAccount(GuestAccountRunner func) {
        // subscribeOn(io) moves both the wait for the binder and the binder call off the caller's
        // thread.
        return getService()
            .subscribeOn(Schedulers.io())
            .flatMap(
                (ISmartIdBoardClientService service) -> {
                    return Single.create(
                        emitter -> {
                            // A RemoteException thrown by func.run escapes the Single.create
                            // callback and is delivered as the Single's error.
                            func.run(
                                    service,
                                    new IAsyncListener.Stub() {
                                        @Override
                                        public void onSuccess(String token) throws RemoteException {
                                            emitter.onSuccess(token);
                                        }

                                        @Override
                                        public void onError(String error) throws RemoteException {
                                            // The service's error text becomes the message of a
                                            // plain Throwable. tryOnError drops the error instead
                                            // of routing it to the global handler if the
                                            // subscriber has already disposed.
                                            emitter.tryOnError(new Throwable(error));
                                        }
                                    });
                        });
                });
    }

    @FunctionalInterface
    private interface GuestAccountRunner {
        /**
         * Declares RemoteException so the lambdas can call the AIDL methods directly without
         * catching.
         */
        void run(ISmartIdBoardClientService service, IAsyncListener listener) throws RemoteException;
    }

    @Override
    public void showSignBackIn(String traceToken) {
        SmartIdClientOrProxyBase.showSignBackIn(context, traceToken);
    }
}
