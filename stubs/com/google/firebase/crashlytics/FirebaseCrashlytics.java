// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, its runtime is not served): records what the app reports, sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;
    private String userId;
    private final List<String> logs = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** Kept only while collection is enabled, as the real SDK drops logs it will not send. */
    public synchronized void log(String message) {
        if (collectionEnabled) {
            logs.add(message);
        }
    }
}
