// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): no crash reports are collected or sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    private boolean collectionEnabled;

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Test hook: the collection flag last set. */
    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
