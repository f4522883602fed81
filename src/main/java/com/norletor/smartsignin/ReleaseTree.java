/*
 * Passes every Timber log call on to the DebugTree output and, when crash reporting was switched
 * on at construction, also copies error, warning, debug and assert messages into the Crashlytics
 * log.
 */
package com.norletor.smartsignin;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class ReleaseTree extends Timber.DebugTree {

    private boolean crashReportEnabled;

    public ReleaseTree(boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        super.log(priority, tag, message, t);

        if (!crashReportEnabled) {
            return;
        }

        // Log into crashlytics only errors, warnings, debug and assert messages
        if (priority == Log.ERROR || priority == Log.WARN || priority == Log.DEBUG || priority == Log.ASSERT) {
            // Formats the entry as priority/tag: message, so Log.ERROR with tag Auth gives 6/Auth:
            // failed; the throwable is not included.
            FirebaseCrashlytics.getInstance().log(String.format("%d/%s: %s", priority, tag, message));
        }
    }
}
