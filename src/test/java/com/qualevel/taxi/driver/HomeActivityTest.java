/*
 * Robolectric tests of HomeActivity that check, through its views, dialogs, toasts, started
 * intents and local stores, how it reacts to the sign-in state, the stored location, order
 * broadcasts, server replies and the drawer. setUp points RestClient at a dead address, so any
 * call not redirected to a stub server fails. Tests that need answers start a stub and set its
 * URL, and tearDown stops the stub and clears the property. Server replies are waited for with
 * idleUntil; purely local work only needs the main looper idled.
 */
package com.qualevel.taxi.driver;

import static com.qualevel.taxi.driver.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.qualevel.taxi.driver.api.RestClient;
import com.qualevel.taxi.driver.db.SessionManager;
import com.qualevel.taxi.driver.db.StateManager;
import com.qualevel.taxi.driver.service.Pinger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ApiServer server;

    /**
     * Registers both raw sounds with the media player shadow as 100 ms long with no preparation
     * delay, so that HomeActivity can prepare and play them under Robolectric.
     */
    @Before
    public void setUp() {
        System.setProperty(RestClient.BASE_URL_SETTING, NO_SERVER);
        for (int sound : new int[]{R.raw.taxi, R.raw.beep}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                    + "/" + sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /**
     * Clearing the property restores the default base URL for later tests, and a started stub is
     * stopped so it does not outlive its test.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty(RestClient.BASE_URL_SETTING);
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity is on screen as a
     * user would see it.
     */
    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call looks at the next start,
     * and null means nothing more was started.
     */
    private static boolean startedActivity(HomeActivity home, Class<?> screen) {
        Intent next = shadowOf(home).getNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }

    /**
     * Compares with the newest toast only; earlier toasts are ignored.
     */
    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the broadcast that HomeActivity treats as a new order, with the extra keys it reads.
     * Phone, customer id and coordinates are fixed.
     */
    private static Intent order(String id, String name, String address) {
        return new Intent("order").putExtra("idorder", id).putExtra("fullname", name).putExtra("locdetail", address)
                .putExtra("phone", "0812").putExtra("idcustomer", "31").putExtra("latitude", "-6.9")
                .putExtra("longitude", "107.6");
    }

    /**
     * A stored user and session flag give a live home screen. Its drawer header shows the stored
     * name, rows 1 and 2 read Profile and Logout, and the Pinger service is started.
     */
    @Test
    public void signedInDriverGetsHomeWithDrawerAndPinger() {
        signIn("1", "Budi", "");
        HomeActivity home = home();

        assertFalse(home.isFinishing());
        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals("Budi", text(drawer.findViewById(R.id.nama)));
        assertEquals("Profile", text(drawer.getAdapter().getView(1, null, drawer)));
        assertEquals("Logout", text(drawer.getAdapter().getView(2, null, drawer)));
        assertEquals(Pinger.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Without a session flag, the activity finishes itself during setup.
     */
    @Test
    public void driverNotSignedInGetsNoHome() {
        assertTrue(home().isFinishing());
    }

    /**
     * The first activity opens the ride screen once the stub reports the seeded order. A second
     * activity, with the server unreachable, still starts RideActivity at once and then shows the
     * network toast for its own failed check.
     */
    @Test
    public void tripOnTheServerOrSavedOpensRide() throws Exception {
        server = server("driver|1|Budi", "order|7|31|Siti|0812|Jl. Braga 12|-6.9|107.6|On Trip|1");
        signIn("1", "Budi", "");
        HomeActivity home = home();
        idleUntil(() -> startedActivity(home, RideActivity.class));

        // Points every later call at the dead address, so the second activity's server check can
        // only fail.
        System.setProperty(RestClient.BASE_URL_SETTING, NO_SERVER);
        // Only create runs here, so the assertion shows that RideActivity is started from
        // onCreate, before any reply.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(startedActivity(again, RideActivity.class));
        idleUntil(() -> toasted(app().getString(R.string.network_problem)));
    }

    /**
     * Checks for exactly one marker, titled Your location, at the given point, and a camera whose
     * target has that latitude at the given zoom.
     */
    private static void assertMarker(GoogleMap map, double latitude, double longitude, float zoom) {
        assertEquals(1, map.getMarkers().size());
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals("Your location", marker.getTitle());
        assertEquals(latitude, marker.getPosition().latitude, 0);
        assertEquals(longitude, marker.getPosition().longitude, 0);
        assertEquals(latitude, map.getCameraPosition().target.latitude, 0);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
    }

    /**
     * The first stored location sets the marker at zoom 15 and fills both address lines. A
     * locationhome broadcast moves the marker and camera to the newest row but keeps the zoom the
     * user chose, 12 here. The icon_go button recentres on the newest row at zoom 15 again.
     */
    @Test
    public void mapShowsStoredLocationAndRefreshes() {
        signIn("1", "Budi", "");
        storeLocation("-6.9", "107.6", "Jl. Braga", "Sumur Bandung", "Kota Bandung", "Jawa Barat");
        HomeActivity home = home();
        GoogleMap map = map(home);
        assertMarker(map, -6.9, 107.6, 15);
        assertEquals("Jl. Braga, Sumur Bandung", text(home.findViewById(R.id.txt_alamat)));
        assertEquals("Kota Bandung, Jawa Barat", text(home.findViewById(R.id.txt_kota)));

        // Zooms out to 12 by hand, in place of a user's own zoom, to show that the refresh keeps
        // it.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(-6.9, 107.6)).zoom(12).build()), 0, null);
        storeLocation("-6.8", "107.7", "Jl. Dago", "Coblong", "Kota Bandung", "Jawa Barat");
        home.sendBroadcast(new Intent("locationhome"));
        idle();
        assertMarker(map, -6.8, 107.7, 12);
        assertEquals("Jl. Dago, Coblong", text(home.findViewById(R.id.txt_alamat)));

        storeLocation("-6.7", "107.5", "Jl. Riau", "Bandung Wetan", "Kota Bandung", "Jawa Barat");
        home.findViewById(R.id.icon_go).performClick();
        assertMarker(map, -6.7, 107.5, 15);
    }

    /**
     * With both providers off, the activity shows the GPS dialog; its positive button opens the
     * location settings, and no marker is drawn. After a pause and resume with a location now
     * stored, the marker appears at zoom 15.
     */
    @Test
    public void gpsOffAsksToEnableItAndComingBackRefreshes() {
        signIn("1", "Budi", "");
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        GoogleMap map = map(home);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.dialog_gps_mess), text(dialog.findViewById(android.R.id.message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(map.getMarkers().isEmpty());

        storeLocation("-6.9", "107.6", "Jl. Braga", "Sumur Bandung", "Kota Bandung", "Jawa Barat");
        // A pause followed by a resume is how returning from the settings screen reaches the
        // activity.
        controller.pause().resume();
        assertMarker(map, -6.9, 107.6, 15);
    }

    /**
     * Reads the countdown from the accept button's label by dropping every non-digit: ACCEPT (10)
     * gives 10.
     */
    private static int secondsLeft(Dialog request) {
        String accept = text(request.findViewById(R.id.btn_accept));
        assertTrue(accept.startsWith("ACCEPT ("));
        return Integer.parseInt(accept.replaceAll("[^0-9]", ""));
    }

    /**
     * An expiredorder broadcast before any request does nothing. Each order broadcast opens a
     * request dialog with the customer's name, address and a countdown that falls by one a second,
     * and sets incoming to 1. The dialog closes on cancel, when its time runs out, or on a later
     * expiredorder broadcast; incoming is checked to be 0 again after cancel and after the
     * timeout.
     */
    @Test
    public void orderRequestCountsDownAndClosesOnCancelTimeOrExpiry() {
        signIn("1", "Budi", "");
        HomeActivity home = home();
        home.sendBroadcast(new Intent("expiredorder")); // before any request
        idle();

        home.sendBroadcast(order("7", "Siti", "Jl. Braga 12"));
        idle();
        Dialog request = ShadowDialog.getLatestDialog();
        assertTrue(request.isShowing());
        assertEquals("Siti", text(request.findViewById(R.id.client_name)));
        assertEquals("Jl. Braga 12", text(request.findViewById(R.id.txt_alamat)));
        int first = secondsLeft(request);
        // idleFor advances the looper clock, so three seconds of ticks run at once: a count of 10
        // would then read 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(first - 3, secondsLeft(request));
        assertEquals(1, state("incoming"));
        request.findViewById(R.id.btn_cancel).performClick();
        assertFalse(request.isShowing());
        assertEquals(0, state("incoming"));

        home.sendBroadcast(order("8", "Dewi", "Jl. Dago 45"));
        idle();
        request = ShadowDialog.getLatestDialog();
        // Eleven seconds run past the whole countdown, so the dialog has to close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(request.isShowing());
        assertEquals(0, state("incoming"));

        home.sendBroadcast(order("9", "Rina", "Jl. Riau 3"));
        idle();
        request = ShadowDialog.getLatestDialog();
        home.sendBroadcast(new Intent("expiredorder"));
        idle();
        assertFalse(request.isShowing());
    }

    /**
     * Accepting while the stub answers shows Order accepted, marks the trip active, saves the
     * customer JSON in the state preferences and opens the ride screen.
     */
    @Test
    public void acceptedOrderSavesCustomerAndOpensRide() throws Exception {
        server = server("driver|1|Budi", "order|7|31|Siti|0812|Jl. Braga 12|-6.9|107.6|Waiting|");
        signIn("1", "Budi", "");
        HomeActivity home = home();
        home.sendBroadcast(order("7", "Siti", "Jl. Braga 12"));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();

        idleUntil(() -> startedActivity(home, RideActivity.class));
        assertTrue(toasted("Order accepted"));
        assertTrue(new StateManager(app()).isOtwActive());
        // The saved JSON has to include the address that came with the order broadcast.
        assertTrue(app().getSharedPreferences("state", 0).getString("costumer", "").contains("Jl. Braga 12"));
    }

    /**
     * The stub runs, but the app still points at the dead address, so the launch check and the
     * accept call fail with the network toast. Once the URL is switched to the stub, a later order
     * check finds the seeded order and opens the ride screen.
     */
    @Test
    public void acceptWithoutAnswerShowsNetworkProblemAndChecksOrder() throws Exception {
        server = new ApiServer(0, java.util.Arrays.asList("driver|1|Budi",
                "order|7|31|Siti|0812|Jl. Braga 12|-6.9|107.6|On Trip|1"));
        signIn("1", "Budi", "");
        HomeActivity home = home();
        idleUntil(() -> toasted(app().getString(R.string.network_problem)));
        // Clears the first toast so the final assertion can only pass on a new network toast.
        ShadowToast.reset();
        home.sendBroadcast(order("7", "Siti", "Jl. Braga 12"));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();

        // The URL is switched only after the click, so that the later order check can reach the
        // stub.
        System.setProperty(RestClient.BASE_URL_SETTING, server.getBaseUrl());
        idleUntil(() -> startedActivity(home, RideActivity.class));
        assertTrue(toasted(app().getString(R.string.network_problem)));
    }

    /**
     * Orders stored before launch are offered in a list dialog. Picking one removes it from the
     * table, toasts The order is taken and reopens the list with the rest, and cancel empties the
     * table.
     */
    @Test
    public void pendingOrdersAreListedPickedOrCancelled() throws Exception {
        server = server("driver|1|Budi", "order|8|32|Dewi|0813|Jl. Dago 45|-6.8|107.6|On Trip|2");
        signIn("1", "Budi", "");
        storeOrder("8", "Dewi", "0813", "Jl. Dago 45", "32", "-6.8", "107.6");
        storeOrder("9", "Rina", "0814", "Jl. Riau 3", "33", "-6.7", "107.5");
        home();
        // The dialog is shown during setup, so it is already the latest one.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_order);
        assertEquals(2, list.getCount());
        assertEquals("Dewi", text(list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)));
        assertEquals("Jl. Dago 45", text(list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)));

        // The picked row is gone from the table before the server answers, so the only order left
        // is the second one stored.
        shadowOf(list).performItemClick(0);
        assertEquals("9", db().getOrder().get(0).getId_orders());
        assertEquals(1, db().getRowOrderCount());
        idleUntil(() -> toasted("The order is taken"));
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ListView) again.findViewById(R.id.list_order)).getCount());
        again.findViewById(R.id.btn_cancel).performClick();
        assertEquals(0, db().getRowOrderCount());
    }

    /** Runs the drawer's slide to its end, as the frames that Robolectric does not draw would. */
    private static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms, about one second, outlast the slide; each computeScroll moves the
        // drawer one step.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * The home button opens the left drawer, and back closes it without finishing the activity.
     * The Profile row and the header avatar each start ProfileActivity.
     */
    @Test
    public void drawerOpensClosesAndLeadsToProfile() {
        signIn("1", "Budi", "");
        HomeActivity home = home();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);

        shadowOf(home).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(home.isFinishing());

        ListView list = home.findViewById(R.id.left_drawer);
        shadowOf(list).performItemClick(1);
        assertTrue(startedActivity(home, ProfileActivity.class));
        list.findViewById(R.id.avatar).performClick();
        assertTrue(startedActivity(home, ProfileActivity.class));
    }

    /**
     * A logout that the stub accepts deletes the local user, clears the session flag, opens
     * AuthActivity and finishes the home screen.
     */
    @Test
    public void logoutEndsSessionAndOpensSignIn() throws Exception {
        server = server("driver|1|Budi");
        signIn("1", "Budi", "");
        HomeActivity home = home();
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(2);

        idleUntil(() -> startedActivity(home, AuthActivity.class));
        assertEquals(0, db().getRowUserCount());
        assertFalse(new SessionManager(app()).isLoggedIn());
        assertTrue(home.isFinishing());
    }

    /**
     * For a driver id the stub does not know, its message is toasted. A logout without an answer
     * shows the network toast. Either way the user row and the session stay.
     */
    @Test
    public void logoutRefusedOrUnansweredKeepsDriverSignedIn() throws Exception {
        server = server("driver|1|Budi");
        signIn("5", "Joko", "");
        HomeActivity home = home();
        ListView list = home.findViewById(R.id.left_drawer);
        shadowOf(list).performItemClick(2);
        idleUntil(() -> toasted("Unknown driver"));

        System.setProperty(RestClient.BASE_URL_SETTING, NO_SERVER);
        shadowOf(list).performItemClick(2);
        idleUntil(() -> toasted(app().getString(R.string.network_problem)));
        assertEquals(1, db().getRowUserCount());
        assertTrue(new SessionManager(app()).isLoggedIn());
    }

    /**
     * While the photo URL cannot be fetched, the avatar shows the default circle drawable as its
     * placeholder.
     */
    @Test
    public void storedPhotoIsLoadedIntoAvatarWithPlaceholder() {
        signIn("1", "Budi", "http://127.0.0.1:1/budi.png");
        ImageView avatar = home().findViewById(R.id.left_drawer).findViewById(R.id.avatar);
        assertEquals(R.drawable.default_avatar_circle, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    /**
     * The Pinger's task is run by hand. One success turns the status dot green. Fail, succeed,
     * fail keeps it green, since the failures are not consecutive. One more failure, the second in
     * a row, turns it red.
     */
    @Test
    public void pingerTurnsStatusGreenAndRedOnlyAfterTwoFailuresInARow() throws Exception {
        server = server("driver|1|Budi");
        signIn("1", "Budi", "");
        storeLocation("-6.9", "107.6", "Jl. Braga", "Sumur Bandung", "Kota Bandung", "Jawa Barat");
        HomeActivity home = home();
        // Builds the service from the intent HomeActivity started, so it receives the same extras.
        Pinger pinger = Robolectric.buildService(Pinger.class, shadowOf(home).getNextStartedService()).create().get();
        // The task is read by reflection from the private field updateTask, so renaming that field
        // breaks this test.
        java.lang.reflect.Field task = Pinger.class.getDeclaredField("updateTask");
        task.setAccessible(true);
        Runnable ping = (Runnable) task.get(pinger);
        pinger.onDestroy(); // stops the timer: the test runs its task itself
        View status = home.findViewById(R.id.status);

        ping.run();
        idle();
        assertEquals(R.drawable.circle_green, shadowOf(status.getBackground()).getCreatedFromResId());
        // Fail, succeed, fail: a success lies between the two failures, so no two fail in a row.
        for (String url : new String[]{NO_SERVER, server.getBaseUrl(), NO_SERVER}) {
            System.setProperty(RestClient.BASE_URL_SETTING, url);
            ping.run();
        }
        idle();
        assertEquals(R.drawable.circle_green, shadowOf(status.getBackground()).getCreatedFromResId());
        ping.run();
        idle();
        assertEquals(R.drawable.circle_red, shadowOf(status.getBackground()).getCreatedFromResId());
    }
}
