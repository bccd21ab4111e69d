/*
 * Driver home screen: a map centred on the last device location stored in the local database, a
 * side drawer with profile and logout, and the handling of incoming ride orders. onCreate sends
 * logged-out users away, builds the UI, starts the Pinger service and asks the server whether a
 * trip is already running; onMapReady then draws the stored location. onResume registers four
 * broadcast receivers ("order", "locationhome", "expiredorder", "statusconn") and shows any stored
 * pending orders, and onPause undoes both. An "order" broadcast opens a timed accept dialog, and
 * accepting calls the server, saves the customer in StateManager and opens RideActivity.
 */
package com.qualevel.taxi.driver;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevel.taxi.driver.adapter.DrawerAdapter;
import com.qualevel.taxi.driver.adapter.OrderAdapter;
import com.qualevel.taxi.driver.api.APIInterface;
import com.qualevel.taxi.driver.api.RestClient;
import com.qualevel.taxi.driver.db.SQLiteHandler;
import com.qualevel.taxi.driver.db.SessionManager;
import com.qualevel.taxi.driver.db.StateManager;
import com.qualevel.taxi.driver.helper.AddressAutoComplete;
import com.qualevel.taxi.driver.helper.ExpannedListView;
import com.qualevel.taxi.driver.helper.Loading;
import com.qualevel.taxi.driver.obj.CostumerData;
import com.qualevel.taxi.driver.obj.DeviceLocation;
import com.qualevel.taxi.driver.obj.DrawerItem;
import com.qualevel.taxi.driver.obj.DriverJob;
import com.qualevel.taxi.driver.service.Pinger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout mDrawer;
    private ListView mDrawerList;

    private AddressAutoComplete inputDestination;
    private ImageView btnGo;

    /**
     * Set when the user is sent to the system location settings, so the next onResume refreshes
     * the map once and clears it again.
     */
    private Boolean fromGps = false;
    private ArrayList<DrawerItem> drawerMenus = new ArrayList<>();
    private ArrayList<CostumerData> datas;
    private String latDestination = "0";
    private String lngDestination = "0";
    /**
     * Stays false until showPendingOrder has built a dialog, so onPause never touches
     * pendingOrderDialog while it is still null.
     */
    private Boolean pendingOrderDialogShown = false;

    private DrawerAdapter adapter_drawer;
    private OrderAdapter adapter_order;
    /**
     * Becomes true only after the drawer header views are bound in onCreate; displayPhoto does
     * nothing before that.
     */
    private Boolean avatarReady = false;
    private SQLiteHandler db;
    private SessionManager session;
    private Loading loading;

    private SupportMapFragment mapFragment;
    private NotificationManager mNotificationManager;

    private GoogleMap googleMap;
    /**
     * Zoom used for the next camera move: 15 on a first or manual locate, otherwise the map's
     * current zoom so a background update keeps what the user chose.
     */
    private float zoomHistory;
    private StateManager state;

    private CircleImageView user_avatar;
    private TextView user_nama;
    private TextView txtAlamat;
    private TextView txtKota;

    private DeviceLocation deviceLocation;
    private Location myLocation;

    private LocationManager locationManager;
    private String provider;
    private TextView btnAccept;

    private Boolean checkAllowed;

    /**
     * Countdown for the request dialog currently on screen; both dialog buttons cancel it so its
     * onFinish does not run after a choice.
     */
    private CountDownTimer timerWait;

    /**
     * The single-order request dialog; each "order" broadcast builds a new one and stores it here
     * for the expired receiver and the countdown.
     */
    private Dialog dialog;
    private Dialog pendingOrderDialog;

    /**
     * Blinking connection dot, coloured green or red by the "statusconn" broadcast.
     */
    private View vStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Keeps the display on while this screen is in front, so the map and incoming order
        // prompts stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loading = new Loading(HomeActivity.this);
        datas = new ArrayList<>();
        checkAllowed = true;

        db = new SQLiteHandler(HomeActivity.this);
        session = new SessionManager(HomeActivity.this);
        state = new StateManager(HomeActivity.this);

        // Returning right after finish skips all view and service setup, and onResume/onPause
        // never run, so no receiver is registered or unregistered.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }

        // A ride saved as active in StateManager sends the driver straight to RideActivity; setup
        // below still runs, so this screen stays underneath in the back stack.
        if(state.isOtwActive()) {
            startActivity(new Intent(HomeActivity.this, RideActivity.class));
        }

        txtAlamat = (TextView)findViewById(R.id.txt_alamat);
        txtKota = (TextView)findViewById(R.id.txt_kota);
        vStatus = findViewById(R.id.status);

        // Alpha goes from 1 to 0 over 1000 ms and reverses forever, which makes the status dot
        // pulse.
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(1000);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        vStatus.startAnimation(mAnimation);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Inflated without a parent; the LayoutParams below centre it in the action bar in place
        // of the title.
        View viewActionBar = getLayoutInflater().inflate(R.layout.toolbar_layout, null);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Only two entries; the header added below takes list position 0, so profile ends up at
        // position 1 and logout at 2.
        drawerMenus.add(new DrawerItem(R.drawable.ic_profil_48dp, getResources().getString(R.string.m_profile)));
        drawerMenus.add(new DrawerItem(R.drawable.ic_logout_48dp, getResources().getString(R.string.m_logout)));
        adapter_drawer = new DrawerAdapter(HomeActivity.this, drawerMenus);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setCustomView(viewActionBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.header_navigation, mDrawerList, false);
        // The header is not selectable, so taps on it never reach the item listener; the avatar
        // has its own click handler instead.
        mDrawerList.addHeaderView(header, null, false);

        btnGo = (ImageView) findViewById(R.id.icon_go);
        user_avatar = (CircleImageView) header.findViewById(R.id.avatar);
        user_nama = (TextView) header.findViewById(R.id.nama);
        user_nama.setText(db.getUserDetails().getFullName());

        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();

                if(mDrawer.isDrawerOpen(Gravity.LEFT)){
                    mDrawer.closeDrawer(Gravity.LEFT);
                }
            }
        });

        avatarReady = true;

        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDrawerList.setAdapter(adapter_drawer);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one because of the header: 1 opens the profile, 2 logs
                // out, any other position only closes the drawer.
                switch (position){

                    case 1:
                        openProfile();

                        break;

                    case 2:

                        logout();

                        break;
                }

                if(mDrawer.isDrawerOpen(Gravity.LEFT)){
                    mDrawer.closeDrawer(Gravity.LEFT);
                }

            }
        });

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so everything that needs googleMap is wired there.
        mapFragment.getMapAsync(this);

        // Runs on every onCreate that passes the login check.
        startService(new Intent(HomeActivity.this, Pinger.class));

        // Lets an order already accepted on the server resume its ride even when no local state
        // says so.
        checkOrder();

    }

    /**
     * Builds a non-cancelable list dialog of stored orders; picking one accepts it, cancel
     * discards all of them. The "incoming" state flag is true while it is open.
     */
    private void showPendingOrder(final ArrayList<CostumerData> datas){

        db.setState("incoming", true);

        adapter_order = new OrderAdapter(HomeActivity.this, datas);
        pendingOrderDialog = new Dialog(HomeActivity.this,R.style.PickOrder);
        pendingOrderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pendingOrderDialog.setContentView(R.layout.dialog_pending_request);
        pendingOrderDialog.setCancelable(false);


        TextView btnCancel = (TextView)pendingOrderDialog.findViewById(R.id.btn_cancel);
        ExpannedListView listOrder = (ExpannedListView)pendingOrderDialog.findViewById(R.id.list_order);

        // With fewer than four orders the list is put in expanded mode; with four or more it keeps
        // its default mode.
        if(datas.size() < 4){
            listOrder.setExpanded(true);
        }

        listOrder.setAdapter(adapter_order);
        listOrder.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog's list has no header, so position indexes datas directly.
                final  CostumerData order = datas.get(position);

                pendingOrderDialog.dismiss();

                // The chosen order leaves the local store before the server call, so if the server
                // refuses it acceptOrder re-lists only the remaining orders.
                db.deleteOrderItem(order.getId_orders());

                acceptOrder(order.getFull_name(), order.getLocation_detail(),order.getPhone(),
                        order.getId_orders(), order.getId_customers(), order.getLatitude(),
                        order.getLongitude());

                db.setState("incoming", false);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel drops every stored order, not just the visible ones, so onResume will not
                // show this list again.
                db.deleteOrder();

                pendingOrderDialog.dismiss();
                db.setState("incoming", false);
            }
        });

        // Dialog width is the screen width minus 30 pixels; a 1080-pixel-wide display gives a
        // 1050-pixel dialog.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        width = width - 30;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(pendingOrderDialog.getWindow().getAttributes());
        lp.width = width;
        pendingOrderDialog.getWindow().setAttributes(lp);

        if(!pendingOrderDialog.isShowing()) {
            pendingOrderDialog.show();
            // Tells onPause there is now a dialog object it may dismiss.
            pendingOrderDialogShown = true;
        }
    }

    /**
     * Asks the server to log out this user; only an api_status of 1 clears the local user and
     * session and moves to AuthActivity.
     */
    private void logout(){

        loading.showLoading("Loging out...");

        APIInterface service = RestClient.getClient();
        Call<ResponseBody> call = service.logout(db.getUserID());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("TAKSI", "status code: " + response.code());

                if(response.isSuccessful()) {

                    // The loading dialog closes before parsing, so an unreadable body or bad JSON
                    // only prints a stack trace and leaves the user on this screen.
                    loading.dismissDialog();

                    try {
                        String respon = response.body().string();


                        Log.d("TAKSI", "response: " + respon);

                        JSONObject json = new JSONObject(respon);
                        int api_status = json.getInt("api_status");
                        String api_message = json.getString("api_message");


                        if(api_status == 1){

                            db.deleteUsers();
                            session.setLogin(false);
                            // The activity finishes before AuthActivity starts, so back from the
                            // login screen cannot return here.
                            finish();

                            startActivity(new Intent(HomeActivity.this, AuthActivity.class));

                        }else if(api_status == 0){
                            // Status 0 keeps the user logged in and shows the server's message.
                            Toast.makeText(getApplication(), api_message, Toast.LENGTH_SHORT).show();
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else {

                    Log.d("TAKSI", "error");
                    Toast.makeText(getApplication(), getResources().getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                    loading.dismissDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Log.d("TAKSI", "failure: " + t.getLocalizedMessage());
                Toast.makeText(getApplication(), getResources().getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                loading.dismissDialog();

            }
        });

    }

    private void openProfile(){
        startActivity(new Intent(HomeActivity.this, ProfileActivity.class));
    }

    /**
     * Non-cancelable prompt with only an OK button; OK flags fromGps and opens the location
     * settings, so returning triggers a fresh locate in onResume.
     */
    private void showDialogEnableGPS(){


        AlertDialog dialog = new AlertDialog.Builder(HomeActivity.this)
                .setMessage(getResources().getString(R.string.dialog_gps_mess))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        fromGps = true;
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The button listener is attached here, not in onCreate, because getMyLoc calls googleMap
        // as soon as a stored location exists and it would be null before this point.
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        getMyLoc(true);
        Toast.makeText(HomeActivity.this, "Waiting your location...", Toast.LENGTH_SHORT).show();

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getMyLoc(true);
                Toast.makeText(HomeActivity.this, "Refreshing your location...", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Draws the location the database holds, not a live fix; LocationManager is only asked whether
     * the GPS and network providers are on. With first false the current camera zoom is kept.
     */
    public void getMyLoc(Boolean first){

        if(first) {
            zoomHistory = 15.0f;
        }else {
            zoomHistory = googleMap.getCameraPosition().zoom;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off the settings prompt appears, but the last stored location is
        // still drawn below.
        if (!gpsEnabled && !networkEnabled) {

            showDialogEnableGPS();
        }

        // No stored row means nothing is drawn and the address lines keep their text.
        if(db.getDeviceLocationCount() > 0) {

            Log.d("TAKSI", "LOCATION UPDATED");
            deviceLocation = db.getDeviceLocation();

            // Clearing first keeps a single taxi marker on the map instead of one per update.
            googleMap.clear();

            // Coordinates are stored as strings and parsed here; a non-numeric value makes
            // Double.parseDouble throw NumberFormatException.
            googleMap.addMarker(new MarkerOptions()
                    .title(getResources().getString(R.string.your_location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_48dp))
                    .position(new LatLng(Double.parseDouble(deviceLocation.getLat()), Double.parseDouble(deviceLocation.getLng())))

            );

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(Double.parseDouble(deviceLocation.getLat()), Double.parseDouble(deviceLocation.getLng())))
                    .zoom(zoomHistory)
                    .build();

            // A short 100 ms animation; the callbacks are empty, so nothing waits for it to end.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 100, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {}

                @Override
                public void onCancel() {}
            });


            txtAlamat.setText(deviceLocation.getJalan() + ", " + deviceLocation.getKecamatan());
            txtKota.setText(deviceLocation.getKabupaten() + ", " + deviceLocation.getProvinsi());

        }

    }

    /**
     * Refreshes the drawer name and avatar from the stored user; called on every onResume so
     * profile edits show when the driver comes back.
     */
    public void displayPhoto(){

        if(avatarReady){

            user_nama.setText(db.getUserDetails().getFullName());

            String urlPhoto = db.getUserDetails().getPhoto();

            // An empty photo URL leaves the current avatar image unchanged.
            if (!urlPhoto.isEmpty()){
                Picasso.with(HomeActivity.this)
                        .load(urlPhoto)
                        .placeholder(R.drawable.default_avatar_circle)
                        .into(user_avatar, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onError() {}
                        });
            }


        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("TAKSI", "RESUME");
        // Records in the database that the home screen is in front; onPause sets it back to false.
        db.setState("home", true);
        // These four registrations must stay paired with the unregisterReceiver calls in onPause;
        // unregistering a receiver that was not registered throws IllegalArgumentException.
        registerReceiver(mMessageReceiver, new IntentFilter("order"));
        registerReceiver(locationReceiver, new IntentFilter("locationhome"));
        registerReceiver(expiredReceiver, new IntentFilter("expiredorder"));
        registerReceiver(mStatusReceiver, new IntentFilter("statusconn"));

        // Runs once after returning from the location settings opened by showDialogEnableGPS.
        if(fromGps) {
            Log.e("TAKSI", "RESUME FROM GPS");
            getMyLoc(true);
            fromGps = false;
        }

        displayPhoto();

        // Stored orders are shown again each time the screen returns, and all of this app's
        // notifications are cleared since the list now shows them.
        if(db.getRowOrderCount() > 0){
            showPendingOrder(db.getOrder());
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // A dialog left showing while the activity is paused would leak its window, so it is
        // dismissed here and rebuilt by onResume.
        if(pendingOrderDialogShown){
            if(pendingOrderDialog.isShowing()) {
                pendingOrderDialog.dismiss();
            }
        }

        db.setState("home", false);

        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(locationReceiver);
        unregisterReceiver(expiredReceiver);
        unregisterReceiver(mStatusReceiver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Open the navigation drawer
        if (item.getItemId() == android.R.id.home) {
                // The home icon has no toggle wired, so it only opens the drawer and never closes
                // it.
                mDrawer.openDrawer(Gravity.LEFT);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only with the drawer shut does it leave the screen.
        if(mDrawer.isDrawerOpen(Gravity.LEFT)){

            mDrawer.closeDrawer(Gravity.LEFT);

            Log.e("TAKSI", "BACK DRAWER");
        }
        else {

            super.onBackPressed();

            Log.e("TAKSI", "BACK NORMAL");
        }

    }

    /**
     * Sends the accept request for one order; the customer details are carried unchanged into
     * terimaOrder when the server answers with api_status 1.
     */
    private void acceptOrder(final String fullname, final String address, final String phone, final String id_order, final String id_customer, final String latitude, final String longitude){

        loading.showLoading("Accepting Order...");

        APIInterface service = RestClient.getClient();
        Call<ResponseBody> call = service.acceptOrder(id_order, db.getUserID(), id_customer);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("TAKSI", "status code: " + response.code());

                if(response.isSuccessful()) {

                    loading.dismissDialog();

                    try {
                        String respon = response.body().string();
                        Log.d("TAKSI", "response: " + respon);

                        JSONObject json = new JSONObject(respon);
                        int api_status = json.getInt("api_status");
                        String api_message = json.getString("api_message");


                        if(api_status == 1){

                            Toast.makeText(getApplication(), api_message, Toast.LENGTH_SHORT).show();
                            terimaOrder(fullname, address, phone, id_order, id_customer, latitude, longitude);

                        }else if(api_status == 0){
                            // Status 0 means the server refused this order; the remaining stored
                            // orders, if any, are offered again.
                            Toast.makeText(getApplication(), api_message, Toast.LENGTH_SHORT).show();
                            if(db.getRowOrderCount() > 0){
                                showPendingOrder(db.getOrder());
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else {

                    Log.d("TAKSI", "error");
                    // After an HTTP error or network failure the accept may still have gone
                    // through, so checkOrder asks the server and opens the ride if it reports "On
                    // Trip".
                    checkOrder();
                    Toast.makeText(getApplication(), getResources().getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                    loading.dismissDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Log.d("TAKSI", "failure: " + t.getLocalizedMessage());

                checkOrder();
                Toast.makeText(getApplication(), getResources().getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                loading.dismissDialog();
            }
        });

    }

    /**
     * The constructor takes its arguments in a different order from this method (phone before
     * address, order id last), so reorder with care. The customer and the active flag are saved
     * before RideActivity starts, so onCreate redirects there too from now on.
     */
    private void terimaOrder(final String fullname, final String address, final String phone, final String idorder, final String idcustomer, final String latitude, final String longitude ){
        CostumerData costumerData = new CostumerData(fullname, phone, address, idcustomer, latitude, longitude, idorder);
        state.setDataCostumer(costumerData);
        state.setOtwActive(true);
        startActivity(new Intent(HomeActivity.this, RideActivity.class));
    }

    /**
     * Asks the server for this driver's current job; only a job whose status equals "On Trip",
     * ignoring case, reopens the ride screen. Every outcome sets checkAllowed back to true.
     */
    public void checkOrder(){

        Log.d("TAKSI", "CHECKING ORDER");

        APIInterface service = RestClient.getClient();
        final Gson gson = new Gson();
        Call<ResponseBody> call = service.checkOrder(db.getUserID());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("TAKSI", "status code: " + response.code());

                if(response.isSuccessful()) {

                    checkAllowed = true;

                    try {
                        String respon = response.body().string();
                        Log.d("TAKSI", "response: " + respon);

                        JSONObject json = new JSONObject(respon);
                        int api_status = json.getInt("api_status");


                        if(api_status == 1){

                            JSONObject item = json.getJSONObject("items");

                            // The "items" object is mapped onto DriverJob by Gson field matching;
                            // its numeric id is turned into a string for terimaOrder.
                            DriverJob driverJob = gson.fromJson(item.toString(), DriverJob.class);
                            if(driverJob.getStatusOrders().equalsIgnoreCase("On Trip")) {
                                terimaOrder(driverJob.getNamaCustomers(), driverJob.getLocationDetail(),
                                        driverJob.getTelephoneCustomers(), String.valueOf(driverJob.getId()),
                                        driverJob.getIdCustomers(), driverJob.getLatitude(), driverJob.getLongitude());
                            }

                        }else if(api_status == 0){
                            String api_message = json.getString("api_message");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else {

                    checkAllowed = true;
                    Log.d("TAKSI", "error");
                    Toast.makeText(getApplication(), getResources().getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                checkAllowed = true;
                Log.d("TAKSI", "failure: " + t.getLocalizedMessage());
                Toast.makeText(getApplication(), getResources().getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Shows the one-order prompt that an "order" broadcast brings; the driver has the countdown
     * from hitungMundur to accept before it closes by itself.
     */
    private void request(final String fullname, final String address, final String phone, final String idorder, final String idcustomer, final String latitude, final String longitude){

        dialog = new Dialog(HomeActivity.this,R.style.PickOrder);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request);
        dialog.setCancelable(false);


        TextView btnCancel = (TextView)dialog.findViewById(R.id.btn_cancel);
        // Kept in a field because the countdown rewrites its label on every tick.
        btnAccept = (TextView)dialog.findViewById(R.id.btn_accept);
        TextView txtAlamatDialog = (TextView)dialog.findViewById(R.id.txt_alamat);
        TextView txtName = (TextView)dialog.findViewById(R.id.client_name);

        txtAlamatDialog.setText(address);
        txtName.setText(fullname);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                timerWait.cancel();
                db.setState("incoming", false);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // acceptOrder only queues a network call, so the dialog and timer are closed at
                // once while the loading dialog covers the wait.
                acceptOrder(fullname, address, phone, idorder, idcustomer, latitude, longitude);

                dialog.dismiss();
                timerWait.cancel();
                db.setState("incoming", false);

            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        width = width - 30;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        dialog.getWindow().setAttributes(lp);

        if(!dialog.isShowing()) {
            dialog.show();
        }

        // The alert sound plays once, then the countdown starts its beeps.
        playTaxiSound();
        hitungMundur();

    }

    /**
     * Each call creates its own MediaPlayer, which the shared listener below releases when
     * playback ends, so repeated sounds do not pile up open players.
     */
    public void playTaxiSound(){
        MediaPlayer mp = MediaPlayer.create(HomeActivity.this, R.raw.taxi);
        mp.setOnCompletionListener(releaseOnCompletion);
        mp.start();
    }

    public void playCountdownBeep(){
        MediaPlayer mp = MediaPlayer.create(HomeActivity.this, R.raw.beep);
        mp.setOnCompletionListener(releaseOnCompletion);
        mp.start();
    }

    private MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /**
     * Counts down 11 seconds in 1-second ticks, beeping on each; at 10995 ms left the label reads
     * 10995 / 1000 - 1 = 9. When time runs out the dialog closes without accepting.
     */
    public void hitungMundur(){

        timerWait = new CountDownTimer(11000, 1000) {

            public void onTick(long millisUntilFinished) {
                btnAccept.setText("ACCEPT ("+((millisUntilFinished / 1000) - 1)+")");
                playCountdownBeep();
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
                db.setState("incoming", false);
            }
        }.start();

        // Set after the timer starts; onFinish and both dialog buttons set it back to false.
        db.setState("incoming", true);
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Before the map is ready there is nothing to move; onMapReady shows the stored location.
            if (googleMap != null) {
                // false keeps the zoom the user chose while the marker follows the new stored
                // location.
                getMyLoc(false);
            }

        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras come back as null and are passed on as they are into the dialog and
            // any later accept call.
            String fullname = intent.getStringExtra("fullname");
            String phone = intent.getStringExtra("phone");
            String locdetail = intent.getStringExtra("locdetail");
            String idcustomer = intent.getStringExtra("idcustomer");
            String longitude = intent.getStringExtra("longitude");
            String latitude = intent.getStringExtra("latitude");
            String idorder = intent.getStringExtra("idorder");

            // Each broadcast builds a fresh dialog and timer and replaces the dialog and timerWait
            // fields.
            request(fullname, locdetail, phone, idorder, idcustomer, latitude, longitude);

        }
    };

    private BroadcastReceiver expiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the dialog is closed; the countdown keeps running, and its onFinish later sets
            // the incoming state back to false.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as disconnected, so the dot turns red.
            Boolean connected = intent.getBooleanExtra("connected", false);

            if(connected){
                vStatus.setBackgroundResource(R.drawable.circle_green);
            }else{
                vStatus.setBackgroundResource(R.drawable.circle_red);
            }
        }
    };
}
