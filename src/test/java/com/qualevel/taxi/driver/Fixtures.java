/*
 * Helpers shared by the HomeActivity tests. They write rows straight into the app's SQLite tables
 * and session preferences, start the stub API server and point RestClient at it, and run
 * Robolectric's main looper. Each db call opens a new SQLiteHandler on the test application, and
 * all of them use the same database file. map and idleUntil idle the main looper, because work
 * posted there does not run until it is idled.
 */
package com.qualevel.taxi.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.qualevel.taxi.driver.api.RestClient;
import com.qualevel.taxi.driver.db.SQLiteHandler;
import com.qualevel.taxi.driver.db.SessionManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Does the part of the sign-in screen, the push messages and the location service, which the code lacks. */
public class Fixtures {

    /**
     * Loopback base URL where nothing answers. Tests set it when every API call must fail with a
     * network error.
     */
    static final String NO_SERVER = "http://127.0.0.1:1/public/api/";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static int state(String name) {
        // The name must already have been written by setState; the value read is 1 or 0.
        Cursor c = db().getReadableDatabase().rawQuery("SELECT value FROM state WHERE name = ?", new String[]{name});
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    static SQLiteHandler db() {
        return new SQLiteHandler(app());
    }

    static void signIn(String id, String name, String photo) {
        // Writes the user row in column order id, full_name, photo, and sets the session flag.
        // Tests call it before building the activity when they need a signed-in driver.
        db().getWritableDatabase().execSQL("INSERT INTO user VALUES (?, ?, ?)", new Object[]{id, name, photo});
        new SessionManager(app()).setLogin(true);
    }

    /**
     * Values follow the device_location column order. Each call adds a row, and the newest one is
     * what getDeviceLocation returns.
     */
    static void storeLocation(String... latLngStreetDistrictRegencyProvince) {
        db().getWritableDatabase().execSQL("INSERT INTO device_location VALUES (?, ?, ?, ?, ?, ?)",
                latLngStreetDistrictRegencyProvince);
    }

    /**
     * Values follow the orders column order, with the order id first, not the order of
     * CostumerData's constructor.
     */
    static void storeOrder(String... idNamePhoneAddressCustomerLatLng) {
        db().getWritableDatabase().execSQL("INSERT INTO orders VALUES (?, ?, ?, ?, ?, ?, ?)",
                idNamePhoneAddressCustomerLatLng);
    }

    /** Starts the stub API server with the seed's lines and points the app at it. */
    static ApiServer server(String... seed) throws Exception {
        ApiServer server = new ApiServer(0, Arrays.asList(seed));
        // RestClient reads this property on every getClient, so each call made from now on goes to
        // the stub until the property changes; tearDown clears it.
        System.setProperty(RestClient.BASE_URL_SETTING, server.getBaseUrl());
        return server;
    }

    static GoogleMap map(HomeActivity home) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Runs the main looper, as the server's replies arrive, until the condition holds (at most 30 s). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first idle, so one that already holds returns at
        // once. 1500 rounds of 20 ms make the 30 s bound: a reply arriving after 100 ms ends the
        // loop in about five rounds.
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 1500 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }
}
