/*
 * Stand-in for Firebase Crashlytics, which needs Firebase's initialisation, its Gradle plugin and
 * a manifest merger. Recorded exceptions go to the log instead of a crash-report service.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recorded exception", throwable);
    }
}
