/*
 * Collects app diagnostics through Firebase: analytics events, Crashlytics log lines, and log
 * documents added to a Firestore collection. The constructor stores the context and user id once
 * in static fields. run() then gets the Firebase instances, sets remote config defaults and starts
 * a fetch whose completion goes to ConfigFetchListener. Until run() has set them, the analytics,
 * crash and Firestore paths find null fields and do nothing. Firestore writes also depend on the
 * remote flag fire_store_log_enabled.
 */
package app.logging;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.util.StringHelper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class AppLogger implements Runnable {
    /**
     * Static state shared by all methods, set by the constructor (context, user id) and by run()
     * (Firebase handles), so the static methods need no instance.
     */
    public static Context appContext;
    public static AppLogger instance;
    public static FirebaseAnalytics analytics;
    public static FirebaseRemoteConfig remoteConfig;
    public static FirebaseCrashlytics crashlytics;
    public static FirebaseFirestore firestore;
    public static String userId;

    public static void logEvent(String eventName, Bundle bundle) {
        if (analytics != null) {
            analytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Joins Build fields one per line, ending with SDK_INT and BASE_OS; if reading a field throws,
     * "With Error" is appended after whatever text was already built.
     */
    public static String getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Build.BOARD);
            sb.append("\n");
            sb.append(Build.BRAND);
            sb.append("\n");
            sb.append(Build.ID);
            sb.append("\n");
            sb.append(Build.TAGS);
            sb.append("\n");
            sb.append(Build.DEVICE);
            sb.append("\n");
            sb.append(Build.FINGERPRINT);
            sb.append("\n");
            sb.append(Build.DISPLAY);
            sb.append("\n");
            sb.append(Build.HARDWARE);
            sb.append("\n");
            sb.append(Build.MANUFACTURER);
            sb.append("\n");
            sb.append(Build.MODEL);
            sb.append("\n");
            sb.append(Build.USER);
            sb.append("\n");
            sb.append(Build.HOST);
            sb.append("\n");
            sb.append(Build.VERSION.SDK_INT);
            sb.append("\n");
            sb.append(Build.VERSION.BASE_OS);
        } catch (Exception ignored) {
            sb.append("With Error");
        }
        return sb.toString();
    }

    public static void logDebug(String event) {
        // Passes the same string as all three arguments.
        StringHelper.putStringAndSend(event, event, event);
    }

    public static void recordCrashLog(String message) {
        if (crashlytics != null) {
            // The Firestore copy is sent before the Crashlytics line, and only when crashlytics is
            // set, so calls made before run() drop both.
            sendLogToFirestore(message);
            crashlytics.log(StringHelper.concat("CRASH_ANALYTICS_LOG_TAG: ", message));
        }
    }

    public static void sendLogToFirestore(String message) {
        if (firestore != null) {
            try {
                HashMap hashMap = new HashMap();
                // Concatenating with "" stores the text "null" rather than a null value when
                // message or userId is null.
                hashMap.put("log_message", ("" + message));
                hashMap.put("device_info", getDeviceInfo());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd-MM-yyyy HH:mm:ss z", Locale.US);
                // Formatting in UTC with the US locale keeps day and month names and the time
                // independent of device settings.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                hashMap.put("date_time", simpleDateFormat.format(Calendar.getInstance().getTime()));
                hashMap.put("userid", ("" + userId));
                try {
                    // Written only when the remote flag is true (run() defaults it to true) and
                    // the message does not contain both "AdView" and ".loadAd"; a message with
                    // just one of them is still written. Any exception here, such as one from a
                    // null message, is caught and nothing is written.
                    if (remoteConfig.getBoolean("fire_store_log_enabled") && (!message.contains("AdView") || !message.contains(".loadAd"))) {
                        // Each call adds a new document with a generated id.
                        Task<DocumentReference> task = firestore.collection("myvaultlogsprod").add(hashMap);
                        OnSuccessListener<DocumentReference> successListener = new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference result) {
                                System.out.println("");
                            }
                        };
                        // Both listeners run on the main thread and only print an empty line.
                        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, successListener);
                        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exc) {
                                System.out.println("");
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void run() {
        // Needs appContext and userId from the constructor; setting these fields is what enables
        // the static logging methods.
        analytics = FirebaseAnalytics.getInstance(appContext);
        analytics.setUserId(userId);
        analytics.setUserProperty("userid", userId);
        crashlytics = FirebaseCrashlytics.getInstance();
        firestore = FirebaseFirestore.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // A 120-second minimum interval limits how often fetchAndActivate contacts the server.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(120L).build();
        remoteConfig.setConfigSettingsAsync(settings);
        HashMap hashMap = new HashMap();
        // Defaults apply until a fetch activates server values: ad logging off, Firestore logging
        // on.
        hashMap.put("adds_log_enabled", false);
        hashMap.put("fire_store_log_enabled", true);
        remoteConfig.setDefaultsAsync(hashMap);
        // Discards crash reports still queued from earlier sessions.
        crashlytics.deleteUnsentReports();
        try {
            remoteConfig.fetchAndActivate().addOnCompleteListener(new ConfigFetchListener(this));
        } catch (Exception ignored) {
        }
        logDebug("USER_ID_UNIQUE");
    }

    /**
     * Double-checked locking means only the first instance stores its context, user id and itself.
     * Later instances change no static state, but their run() still resets the Firebase fields
     * using the first user id.
     */
    public AppLogger(Context context, String userId) {
        // Only the first instance stores the context and user id
        if (instance == null) {
            synchronized (AppLogger.class) {
                if (instance == null) {
                    appContext = context;
                    AppLogger.userId = userId;
                    instance = this;
                }
            }
        }
    }
}
