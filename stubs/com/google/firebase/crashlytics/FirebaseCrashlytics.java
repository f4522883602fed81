// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, its runtime is not served): takes what the app reports, sends nothing.
package com.google.firebase.crashlytics;

/**
 * Every method is empty here, whereas Crashlytics applies these settings and keeps the logs for
 * crash reports.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String id) {
    }

    public void log(String message) {
    }
}
