package app.auth;

import android.os.CountDownTimer;

public class AppSession {

    public static AppSession instance;

    public String prefix;
    public String suffix;
    public static CountDownTimer timer;

    public static boolean timerReady = true;

    /**
     * Does nothing when no timer is set. Cancelling before start makes the countdown begin again
     * from its full length.
     */
    public static void restartTimer() {
        if (timer != null) {
            timer.cancel();
            timer.start();
            timerReady = true;
        }
    }


    public boolean active = false;

    public String secret = "";

    /**
     * A non-empty secret takes precedence over prefix + suffix.
     */
    public String getPassword() {
        if (secret != null && !secret.isEmpty())
            return secret;

        return prefix + suffix;
    }

    /**
     * The stored count n becomes 2n+1 while n < 3 and n+3 from then on, because type is never 0.
     * Examples: 0 to 1, 1 to 3, 3 to 6.
     */
    public void updateRatingAttempts(boolean flag) {
        active = flag;
        int type = 0;
        int ratingAttemts = PrefsManager.prefs.getInt("starRatingAttempts", 0);
        if (ratingAttemts < 3) {
            type = ratingAttemts + 1;
        } else {
            type = 3;
        }
        int existing = PrefsManager.prefs.getInt("starRatingAttempts", 0);
        if (type != 0)
            type += existing;
        PrefsManager.prefs.edit().putInt("starRatingAttempts", type).apply();

    }

    public boolean isUsernameEmpty(String username) {
        return username == null || username.isEmpty();
    }

    public boolean isPasswordEmpty(String password) {
        return password == null || password.isEmpty();
    }

    /**
     * Drops the credentials and ends the session, so getPassword returns "" afterwards.
     */
    public void clearSession() {
        prefix = "";
        suffix = "";
        secret = "";
        active = false;
    }

    public static AppSession getInstance() {

        if (instance == null)
            synchronized (AppSession.class) {

                if (instance == null) {
                    instance = new AppSession();
                }
            }
        return instance;
    }
}
