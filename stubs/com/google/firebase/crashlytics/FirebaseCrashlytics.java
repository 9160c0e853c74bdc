// Stand-in for Firebase Crashlytics (not served here): keeps the log lines it is given; nothing
// is sent.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    public final List<String> logs = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    /** No crash report is kept or sent here, so there is none to delete. */
    public void deleteUnsentReports() {
    }
}
