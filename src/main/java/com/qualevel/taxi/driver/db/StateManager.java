/*
 * Keeps the trip flag and the current customer in a private preferences file named state. The file
 * is separate from SQLiteHandler's state table, and the flag is false until it is set.
 */
package com.qualevel.taxi.driver.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.qualevel.taxi.driver.obj.CostumerData;

/** The trip in progress: whether one is active and its customer, kept across restarts. */
public class StateManager {

    private static final String KEY_OTW_ACTIVE = "otwActive";
    private static final String KEY_COSTUMER = "costumer";

    private SharedPreferences pref;

    public StateManager(Context context) {
        pref = context.getSharedPreferences("state", Context.MODE_PRIVATE);
    }

    public boolean isOtwActive() {
        return pref.getBoolean(KEY_OTW_ACTIVE, false);
    }

    public void setOtwActive(boolean active) {
        pref.edit().putBoolean(KEY_OTW_ACTIVE, active).apply();
    }

    /**
     * The customer is saved as one Gson JSON string whose keys are its field names. A later call
     * overwrites the previous customer.
     */
    public void setDataCostumer(CostumerData costumerData) {
        pref.edit().putString(KEY_COSTUMER, new Gson().toJson(costumerData)).apply();
    }
}
