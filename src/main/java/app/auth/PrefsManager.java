/*
 * Keeps app flags and counters in a single SharedPreferences instance that the constructor stores
 * in a static field. Every static accessor dereferences prefs, so an instance must be constructed
 * before any of them runs; only setPausedOrExit checks for null. Some setters also mirror their
 * value into a static field (timerFinished, logoutFlag, asyncTaskStatus), while others only write
 * the preference. Writes go through apply.
 */
package app.auth;

import android.content.SharedPreferences;

import java.util.UUID;

import app.constants.AppConstants;
import app.logging.AppLogger;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PrefsManager implements AppConstants {

    public static SharedPreferences prefs;

    public static PrefsManager instance;

    public static boolean pausedOrExit;

    public static TaskState asyncTaskStatus;


    public static boolean logoutFlag;

    public static boolean timerFinished;


    public static boolean fingerprintEnabled;

    /**
     * Replaces the static prefs for all callers; whichever instance is constructed last wins.
     */
    public PrefsManager(SharedPreferences prefs) {
        PrefsManager.prefs = prefs;
    }

    /**
     * An empty string counts as missing, since getUserId defaults to "". A random UUID is then
     * saved once and reused on later calls. On an exception the message text is returned instead;
     * a null message gives the string "null".
     */
    public static String getOrCreateUserId() {
        try {
            String userId = getUserId();
            if (userId == null || userId.isEmpty()) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("USER_ID_UNIQUE", userId).apply();
            }
            return userId;
        } catch (Exception e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            return "" + e.getMessage();
        }
    }

    public static int getAdsUsageCounter() {
        // Defaults to 1, so the first incrementAdsUsageCounter call stores 2.
        return prefs.getInt("ADS_USAGE_COUNTER", 1);
    }

    public static int getAppUsageCounter() {
        return prefs.getInt("APP_USAGE_COUNTER", 0);
    }

    /**
     * Maps the stored string back to a TaskState. An unrecognized string leaves asyncTaskStatus at
     * its previous value, which is null if it was never set.
     */
    synchronized public static TaskState getAsyncTaskStatus() {

        String value = prefs.getString("ASYNC_TASK_STATUS_PREF", "NOT_STARTED");

        switch (value) {
            case "NOT_STARTED":
                asyncTaskStatus = TaskState.NOT_STARTED;
                break;
            case "STARTED":
                asyncTaskStatus = TaskState.STARTED;
                break;
            case "RUNNING":
                asyncTaskStatus = TaskState.RUNNING;
                break;
            case "FINISHED":
                asyncTaskStatus = TaskState.FINISHED;
        }
        return asyncTaskStatus;

    }

    synchronized public static boolean isPausedOrExit() {

        // Reads the stored flag and refreshes the static pausedOrExit field.
        pausedOrExit = prefs.getBoolean("isPausedOrExit", false);
        return pausedOrExit;
    }

    /**
     * The value is parsed as a float, truncated to whole minutes and returned as milliseconds. For
     * example, "2.5" gives 2, so 120000. "0.5" truncates to 0, falls back to 5 and gives 300000.
     * Non-numeric text also gives 300000.
     */
    public static Long getSessionTimeout() {
        String val = prefs.getString("SESSION_TIMEOUT", "5");
        long minutes;
        try {
            minutes = (long) Float.parseFloat(val);
            if (minutes < 1)
                minutes = 5;
        } catch (Exception e) {
            minutes = 5;
        }
        return minutes * 60 * 1000;
    }


    /**
     * Written false on every password login, so storage is encrypted on pause only once it is
     * turned on.
     */
    public static boolean getEncryptOnPauseOption() {
        return prefs.getBoolean("ENCRYPT_ON_PAUSE", false);
    }

    public static String getUserId() {
        return prefs.getString("USER_ID_UNIQUE", "");
    }

    public static boolean isRegistered() {
        return prefs.getBoolean("isRegisteredFlag", false);
    }

    /**
     * Counts up to 4 and then wraps to 0. Starting from the default 1, successive calls store 2,
     * 3, 4, 0, 1.
     */
    public static void incrementAdsUsageCounter() {
        int adsCount = getAdsUsageCounter();
        if (adsCount >= 4) {
            adsCount = 0;
        } else {
            adsCount++;
        }
        prefs.edit().putInt("ADS_USAGE_COUNTER", adsCount).apply();
    }

    /**
     * Saturates instead of overflowing. MAX_VALUE-2 becomes MAX_VALUE-1, which becomes MAX_VALUE,
     * which then stays there.
     */
    public static void incrementAppUsageCounter() {
        int appUsageCount = getAppUsageCounter();
        if (appUsageCount < Integer.MAX_VALUE - 1) {
            appUsageCount++;
        } else {
            appUsageCount = Integer.MAX_VALUE;
        }
        prefs.edit().putInt("APP_USAGE_COUNTER", appUsageCount).apply();
    }

    /**
     * The ordinals must line up with the strings getAsyncTaskStatus matches. Any ordinal above 3
     * writes "", which the getter does not recognize, and a null argument throws at ordinal().
     */
    synchronized public static void setAsyncTaskStatus(TaskState asyncTaskStatus) {

        String val = "";

        // Stored by the declaration position of the state
        switch (asyncTaskStatus.ordinal()) {
            case 0:
                val = "NOT_STARTED";
                break;
            case 1:
                val = "STARTED";
                break;
            case 2:
                val = "RUNNING";
                break;
            case 3:
                val = "FINISHED";
        }

        prefs.edit().putString("ASYNC_TASK_STATUS_PREF", val).apply();
        PrefsManager.asyncTaskStatus = asyncTaskStatus;

    }

    /**
     * Only the preference is written; the static fingerprintEnabled field is left unchanged.
     */
    public static void setFingerprintEnabled(boolean fingerprintEnabled) {
        prefs.edit().putBoolean("ENABLE_FINGER_PRINT", fingerprintEnabled).apply();
    }


    /**
     * The only setter that tolerates a null prefs; in that case it skips the write.
     */
    synchronized public static void setPausedOrExit(boolean pausedOrExit) {

        try {
            if (prefs != null)
                prefs.edit().putBoolean("isPausedOrExit", pausedOrExit).apply();
        } catch (NullPointerException e) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
        }
    }


    /**
     * Writes the preference and also updates the static field, so in-memory readers see the value
     * at once.
     */
    public static void setTimerFinished(boolean finished) {
        prefs.edit().putBoolean("IS_TIMER_FINISHED", finished).apply();
        PrefsManager.timerFinished = finished;
    }

    public static void setLogoutFlag(boolean logoutFlag) {
        prefs.edit().putBoolean("LOGOUT_FLAG", logoutFlag).apply();
        PrefsManager.logoutFlag = logoutFlag;
    }

    public static void setRateUsAsked(boolean value) {
        prefs.edit().putBoolean("RATE_US_ASKED_FLAG", value).apply();
    }

    /**
     * The gridView argument is stored under UI_SET_FLAG.
     */
    public static void setUiSet(boolean gridView) {
        prefs.edit().putBoolean("UI_SET_FLAG", gridView).apply();

    }

}
