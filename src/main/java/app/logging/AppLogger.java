package app.logging;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.util.StringHelper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;

import d.c.b.b.i.h.h_2;
import d.c.b.b.i.h.o;
import d.c.b.b.o.f0;
import d.c.b.b.o.f_2;
import d.c.b.b.o.i_2;
import d.c.b.b.o.k_2;
import d.c.d.c_2;
import d.c.d.d0.g_2;
import d.c.d.d0.l;
import d.c.d.d0.p;
import d.c.d.o.e_2;
import d.c.d.o.f.f.q;
import d.c.d.o.f.f.r;
import d.c.d.o.f.f.w;
import d.c.d.u.j_2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLogger implements Runnable {
    public static Context appContext;
    public static AppLogger instance;
    public static FirebaseAnalytics analytics;
    public static g_2 remoteConfig;
    public static d.c.d.o.e_2 crashlytics;
    public static FirebaseFirestore firestore;
    public static String userId;

    public static void logEvent(String str, Bundle bundle) {
        if (analytics != null) {
            analytics.a_4.e(null, str, bundle, false, true, null);
        }
    }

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

    public static void logDebug(String str) {
        StringHelper.putStringAndSend(str, str, str);
    }

    public static void recordCrashLog(String str) {
        if (crashlytics != null) {
            sendLogToFirestore(str);
            d.c.d.o.e_2 crashlyticsInstance = crashlytics;
            String concat = StringHelper.concat("CRASH_ANALYTICS_LOG_TAG: ", str);
            w core = crashlyticsInstance.a;
            long currentTimeMillis = System.currentTimeMillis() - core.c;
            q controller = core.f;
            controller.d_5.b(new r(controller, currentTimeMillis, concat));
        }
    }

    public static void sendLogToFirestore(String str) {
        if (firestore != null) {
            try {
                HashMap hashMap = new HashMap();
                hashMap.put("log_message", ("" + str));
                hashMap.put("device_info", ("" + getDeviceInfo()));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd-MM-yyyy HH:mm:SS z", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                hashMap.put("date_time", ("" + simpleDateFormat.format(Calendar.getInstance().getTime())));
                hashMap.put("userid", ("" + userId));
                try {
                    if (remoteConfig.c("fire_store_log_enabled") && (!str.contains("AdView") || !str.contains(".loadAd"))) {
                        i_2<d.c.d.u.e_2> addTask = firestore.a("myvaultlogsprod").a(hashMap);
                        f_2 successListener = new f_2() {
                            @Override
                            public void a(Object result) {
                                System.out.println("");
                            }
                        };
                        f0<d.c.d.u.e_2> task = (f0) addTask;
                        task.d(k_2.a, successListener);
                        task.c(k_2.a, new d.c.b.b.o.e_2() {
                            @Override
                            public void b(Exception exc) {
                                System.out.println("");
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored2) {
            }
        }
    }

    @Override
    public void run() {
        Context context = appContext;
        String str = userId;
        analytics = FirebaseAnalytics.getInstance(context);
        h_2 analyticsImpl = analytics.a_4;
        o userIdCall = new o(analyticsImpl, str);
        analyticsImpl.c.execute(userIdCall);
        analytics.a_4.f(null, "userid", str, false);
        c_2 crashlyticsApp = c_2.b();
        crashlyticsApp.a();
        e_2 crashlyticsInstance = crashlyticsApp.d_5.a(e_2.class);
        Objects.requireNonNull(crashlyticsInstance, "FirebaseCrashlytics component is not present.");
        crashlytics = crashlyticsInstance;
        c_2 firestoreApp = c_2.b();
        d.c.b.c.a.x(firestoreApp, "Provided FirebaseApp must not be null.");
        firestoreApp.a();
        j_2 firestoreProvider = firestoreApp.d_5.a(j_2.class);
        d.c.b.c.a.x(firestoreProvider, "Firestore component is not present.");
        FirebaseFirestore firestoreInstance;
        // Reuse the cached "(default)" instance or create and cache it
        synchronized (firestoreProvider) {
            firestoreInstance = firestoreProvider.a.get("(default)");
            if (firestoreInstance == null) {
                firestoreInstance = FirebaseFirestore.b(firestoreProvider.c, firestoreProvider.b, firestoreProvider.d, "(default)", firestoreProvider, firestoreProvider.e);
                firestoreProvider.a.put("(default)", firestoreInstance);
            }
        }
        firestore = firestoreInstance;
        c_2 configApp = c_2.b();
        configApp.a();
        remoteConfig = configApp.d_5.a(p.class).b("firebase");
        l.b_2 settingsBuilder = new l.b_2();
        settingsBuilder.a(120L);
        l settings = new l(settingsBuilder, null);
        g_2 settingsTarget = remoteConfig;
        d.c.b.b.c.a.d(settingsTarget.b, new d.c.d.d0.e_2(settingsTarget, settings));
        HashMap hashMap = new HashMap();
        hashMap.put("adds_log_enabled", false);
        hashMap.put("fire_store_log_enabled", true);
        g_2 defaultsTarget = remoteConfig;
        // Default values are stored as strings
        HashMap hashMap2 = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                hashMap2.put((String) entry.getKey(), new String((byte[]) value));
            } else {
                hashMap2.put((String) entry.getKey(), value.toString());
            }
        }
        try {
            d.c.d.d0.r.f_2 defaults = new d.c.d.d0.r.f_2(new JSONObject(hashMap2), d.c.d.d0.r.f_2.f, new JSONArray(), new JSONObject());
            defaultsTarget.e.c(defaults).n(d.c.d.d0.f_2.a_4);
        } catch (JSONException ignored) {
            d.c.b.b.c.a.L(null);
        }
        h_2 analyticsImpl2 = analytics.a_4;
        d.c.b.b.i.h.q analyticsCall = new d.c.b.b.i.h.q(analyticsImpl2);
        analyticsImpl2.c.execute(analyticsCall);
        q controller = crashlytics.a.f;
        controller.p.b(Boolean.FALSE);
        f0<Void> pendingTask = controller.q.a_4;
        try {
            remoteConfig.a().b((Executor) this, new ConfigFetchListener(this));
        } catch (Exception ignored2) {
        }
        logDebug("USER_ID_UNIQUE");
    }

    public AppLogger(Context context, String str) {
        // Only the first instance stores the context and user id
        if (instance == null) {
            synchronized (AppLogger.class) {
                if (instance == null) {
                    appContext = context;
                    userId = str;
                    instance = this;
                }
            }
        }
    }
}
