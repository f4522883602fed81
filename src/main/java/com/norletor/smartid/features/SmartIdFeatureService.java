/*
 * Serves feature queries to bound clients through the ISmartIdFeatureService binder, passing each
 * call to one lazily created SmartIdFeatureClientImplementation and reporting results to remote
 * listeners as strings. Every binder method first calls init, which reads the user-setup secure
 * setting and, only once it equals COMPLETED, starts this service and latches isInited; before
 * that, callers get "Service init failed" and the client is not created. Values arrive as
 * Boolean.toString text and errors as the exception's toString. Observations hand back a remote
 * dispose handle that ends the local subscription.
 */
package com.norletor.smartid.features;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.norletor.smartid.IAsyncDisposableListener;
import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.IDisposeListener;
import com.norletor.smartid.ISmartIdFeatureService;

import io.reactivex.disposables.Disposable;

public class SmartIdFeatureService extends Service {

    private static final String TAG = "SmartIdFeatureService";

    private static final String USER_SETUP_COMPLETE = "user_setup_complete";
    private static final int COMPLETED = 1;
    private static final int UNCOMPLETED = 0;

    private volatile boolean isInited = false;

    public static final Intent SERVICE_INTENT = new Intent()
            .setClassName("com.norletor.smartregion", SmartIdFeatureService.class.getName());

    private volatile SmartIdFeatureClient smartIdFeatureClient;

    /**
     * Synchronized so that concurrent binder threads create one client; the client's constructor
     * schedules a periodic pull, so a second instance would schedule a second one.
     */
    private synchronized SmartIdFeatureClient getSmartIdFeatureClient() {
        if (this.smartIdFeatureClient == null) {
            this.smartIdFeatureClient = new SmartIdFeatureClientImplementation(getApplicationContext());
        }
        return this.smartIdFeatureClient;
    }

    /**
     * A failed setting read returns false without latching, and an incomplete setup leaves
     * isInited false, so each later binder call checks again until setup is done.
     */
    private synchronized boolean init(Context context) {
        if (!this.isInited) {
            int setupStatus;
            try {
                setupStatus = Settings.Secure.getInt(context.getContentResolver(), USER_SETUP_COMPLETE, UNCOMPLETED);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
            if (setupStatus == COMPLETED) {
                // ID setup completed => Let's init service
                Log.d(TAG, "Service init");
                // onStartCommand answers START_STICKY, so once started here the service is
                // restarted by the system after being killed rather than living only while bound.
                startService(SERVICE_INTENT);
                this.isInited = true;
            } else {
                // ID setup incomplete => Have to wait and try again
                Log.w(TAG, "Try to access ID features before setup completed");
            }
        }
        return this.isInited;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service sticky start");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ISmartIdFeatureService.Stub() {

            @Override
            public void pullFeatures(IAsyncListener listener) throws RemoteException {
                // A null listener makes the call a no-op; init is not even attempted.
                if (listener != null) {

                    if (!init(getApplicationContext())) {
                        listener.onError("Service init failed");
                        return;
                    }

                    // The subscription is not kept, so a pull cannot be cancelled; completion is
                    // reported with an empty string.
                    getSmartIdFeatureClient().pullFeatures()
                            .subscribe(
                                    () -> listener.onSuccess(""),
                                    ex -> listener.onError(ex.toString())
                            );
                }
            }

            @Override
            public void getFeatureEnabled(String featureName, IAsyncListener listener) throws RemoteException {
                if (listener != null) {

                    if (!init(getApplicationContext())) {
                        listener.onError("Service init failed");
                        return;
                    }

                    // For example, an enabled feature yields "true", while a name missing from the
                    // cache reaches the listener as the toString of a NoSuchElementException.
                    getSmartIdFeatureClient().getFeatureEnabled(featureName)
                            .subscribe(
                                    (isFeatureEnabled) -> listener.onSuccess(isFeatureEnabled.toString()),
                                    ex -> listener.onError(ex.toString())
                            );
                }
            }

            @Override
            public void observeFeatureEnabled(String featureName, IAsyncDisposableListener listener) throws RemoteException {
                if (listener != null) {

                    if (!init(getApplicationContext())) {
                        listener.onError("Service init failed");
                        return;
                    }

                    // Subscribing happens before the dispose handle is sent, so a cached value may
                    // reach the listener before onDisposeListenerSetup.
                    final Disposable featureDisposable = getSmartIdFeatureClient().observeFeatureEnabled(featureName)
                            .subscribe(
                                    (isFeatureEnabled) -> listener.onSuccess(isFeatureEnabled.toString()),
                                    ex -> listener.onError(ex.toString())
                            );
                    listener.onDisposeListenerSetup(
                            new IDisposeListener.Stub() {
                                @Override
                                public void onDispose() throws RemoteException {
                                    // Disposing runs the client's doOnDispose, which unsubscribes
                                    // its cache listener.
                                    featureDisposable.dispose();
                                }
                            }
                    );
                }
            }
        };
    }

}
