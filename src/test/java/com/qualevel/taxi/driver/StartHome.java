/*
 * Starts the stub API server from the seed file and, under Robolectric, brings up the home screen
 * and the Pinger service it asks for, then prints what that screen shows. Input comes from
 * start.properties, and any key there can be overridden by a JVM system property. Everything the
 * screen and Pinger need is set up before the activity is built: the server's base URL, the
 * signed-in driver and the stored location. The server is stopped only after Pinger is destroyed.
 */
package com.qualevel.taxi.driver;

import static com.qualevel.taxi.driver.Fixtures.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.qualevel.taxi.driver.api.RestClient;
import com.qualevel.taxi.driver.service.Pinger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import stubserver.ApiServer;

/**
 * The start (README), not a test: runs the stub API server from stubs/ and, under Robolectric, the home
 * screen with Pinger for the driver and place in start.properties, then prints what the screen shows once
 * the status dot has turned green or red.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        Properties input = new Properties();
        try (Reader in = new FileReader("start.properties")) {
            input.load(in);
        }
        // Only keys already present in the file are looked up, so -Dserver.port=9090 replaces the
        // file's port, but a system property the file lacks is ignored.
        for (String key : input.stringPropertyNames()) {
            input.setProperty(key, System.getProperty(key, input.getProperty(key)));
        }
        // A missing or non-numeric server.port throws NumberFormatException here; 0 lets the
        // server take any free port.
        ApiServer server = new ApiServer(Integer.parseInt(input.getProperty("server.port")),
                Files.readAllLines(Paths.get("stubs/stubserver/seed.txt")));
        // getBaseUrl reports the port actually bound, so this holds even when port 0 was given.
        System.setProperty(RestClient.BASE_URL_SETTING, server.getBaseUrl());
        signIn(input.getProperty("driver.id"), input.getProperty("driver.name"), input.getProperty("driver.photo"));
        storeLocation(input.getProperty("latitude"), input.getProperty("longitude"), input.getProperty("street"),
                input.getProperty("district"), input.getProperty("regency"), input.getProperty("province"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The service is built from the intent the activity itself started, so Pinger sees the
        // same extras; create() runs only onCreate, not onStartCommand.
        ServiceController<Pinger> pinger = Robolectric.buildService(Pinger.class,
                shadowOf(home).getNextStartedService()).create();
        View status = home.findViewById(R.id.status);
        // statusOf stays null while the dot's background is neither drawable, so this waits until
        // Pinger's result has reached the view.
        idleUntil(() -> statusOf(status) != null);

        // get(0) throws if the screen has added no marker by now.
        MarkerOptions marker = map(home).getMarkers().get(0);
        System.out.println("Home screen of " + text(home.findViewById(R.id.left_drawer).findViewById(R.id.nama))
                + "\n  address:    " + text(home.findViewById(R.id.txt_alamat))
                + "\n              " + text(home.findViewById(R.id.txt_kota))
                + "\n  map marker: " + marker.getTitle() + " at " + marker.getPosition().latitude + ", "
                + marker.getPosition().longitude + ", zoom " + map(home).getCameraPosition().zoom
                + "\n  status dot: " + statusOf(status));
        pinger.destroy();
        server.stop();
    }

    private static String statusOf(View status) {
        // Any resource other than the two circles, including a background not loaded from a
        // resource, maps to null.
        int drawable = shadowOf(status.getBackground()).getCreatedFromResId();
        return drawable == R.drawable.circle_green ? "green (connected)"
                : drawable == R.drawable.circle_red ? "red (not connected)" : null;
    }
}
