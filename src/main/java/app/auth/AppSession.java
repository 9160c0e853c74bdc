package app.auth;

import android.os.CountDownTimer;

public class AppSession {

    public static AppSession instance;

    public String username;
    public String password;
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
     * A non-empty secret takes precedence over username + password.
     */
    public String getPassword() {
        if (secret != null && !secret.isEmpty())
            return secret;

        return username + password;
    }

    /**
     * The stored count n becomes 2n+1 while n < 3 and n+3 from then on, as increment is never 0.
     * Examples: 0 to 1, 1 to 3, 3 to 6.
     */
    public void updateRatingAttempts(boolean isActive) {
        active = isActive;
        int increment = 0;
        int ratingAttempts = PrefsManager.prefs.getInt("starRatingAttempts", 0);
        if (ratingAttempts < 3) {
            increment = ratingAttempts + 1;
        } else {
            increment = 3;
        }
        int existing = PrefsManager.prefs.getInt("starRatingAttempts", 0);
        if (increment != 0)
            increment += existing;
        PrefsManager.prefs.edit().putInt("starRatingAttempts", increment).apply();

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
        username = "";
        password = "";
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
