/*
 * Keeps one boolean in a private preferences file named session. setLogin writes it and isLoggedIn
 * reads it, giving false until it is first set.
 */
package com.qualevel.taxi.driver.db;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether a driver is signed in, kept across restarts. */
public class SessionManager {

    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory value at once, so a following isLoggedIn already sees it.
     */
    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
