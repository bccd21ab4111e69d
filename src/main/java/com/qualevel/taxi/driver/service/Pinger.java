/*
 * Runs an Android background service that, after onCreate starts its timer, posts the stored
 * driver id and device location to the drivers/ping endpoint every ten seconds. It turns the
 * replies into "statusconn" broadcasts. The timer task pings only when the database holds a user
 * and a location and no earlier ping is in progress, which the shared pingAllowed flag tracks. A
 * reply with status 1 broadcasts connected and clears counterConn. Failed pings go through
 * disconnect, which broadcasts a lost connection on the second failure in a row. pingWithVolley
 * and ping send the same request and handle replies the same way, asynchronously through Volley
 * and Retrofit.
 */
package com.qualevel.taxi.driver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.qualevel.taxi.driver.api.APIInterface;
import com.qualevel.taxi.driver.api.RestClient;
import com.qualevel.taxi.driver.db.SQLiteHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class Pinger extends Service {

    private Timer timer;
    private TimerTask updateTask;
    private SQLiteHandler db;

    /**
     * Consecutive failed pings since the last status 1 or the last lost-connection broadcast.
     * Between calls it stays at 0 or 1, because disconnect resets it on reaching 2.
     */
    private int counterConn;
    /**
     * False while a ping is in flight. onCreate sets it to true after scheduling the timer, but
     * the 1 s initial delay means it is set before run first reads it.
     */
    private Boolean pingAllowed;
    private RequestQueue requestQueue;
    private StringRequest stringRequest;

    public Pinger() {
        // The task is built in the constructor, but db is only assigned in onCreate. Scheduling
        // the timer inside onCreate keeps run from reaching db too early.
        this.updateTask = new TimerTask() {
            @Override
            public void run() {
                Log.e("TAKSI", "PINGER => " + pingAllowed);
                // Short-circuit order means no ping is sent without a stored user and location. A
                // tick that finds pingAllowed false is simply skipped, and the next try comes 10 s
                // later.
                if (db.getRowUserCount() > 0 && db.getDeviceLocationCount() > 0 && pingAllowed) {
                    pingAndWait();
                }
            }
        };
    }

    /**
     * Runs on the timer thread and waits for the reply inline. Every exit path sets pingAllowed
     * back to true, or pinging would stop for good. A ping with no answer counts as failed.
     */
    private void pingAndWait() {
        pingAllowed = false;
        ServiceHandler sh = new ServiceHandler();
        String url = RestClient.getBaseUrl() + "drivers/ping";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", String.valueOf(db.getUserID())));
        params.add(new BasicNameValuePair("latitude", db.getDeviceLocation().getLat()));
        params.add(new BasicNameValuePair("longitude", db.getDeviceLocation().getLng()));
        // This call blocks the timer thread until the server answers. A null result is treated
        // below as a failed ping.
        String jsonStr = sh.makeServiceCall(url, ServiceHandler.POST, params);

        Log.d("waru", "response: " + jsonStr);

        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);

                int api_status = json.getInt("api_status");
                String api_message = json.getString("api_message");
                // Status 1 reports connected at once and starts the count of failures over. Status 0
                // only counts toward a disconnect. Any other value changes nothing.
                if (api_status == 1){
                    counterConn = 0;
                    connected(getApplicationContext(),true);
                }
                else if (api_status == 0){
                    disconnect();
                }
                pingAllowed = true;

            } catch (JSONException e) {
                // A reply that is not valid JSON restores the flag but does not count toward a
                // disconnect here, unlike in pingWithVolley.
                e.printStackTrace();
                pingAllowed = true;
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
            // Two null replies in a row move counterConn from 0 to 1 and then to 2. The second one
            // triggers the false broadcast and resets the count to 0.
            disconnect();
            pingAllowed = true;
        }
    }

    private void pingWithVolley(){
        Log.d("TAKSI", "PING 2");
        pingAllowed = false;
        stringRequest = new StringRequest(Request.Method.POST, RestClient.getBaseUrl() + "drivers/ping", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAKSI", "response: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    int api_status = json.getInt("api_status");
                    String api_message = json.getString("api_message");
                    if (api_status == 1){
                        counterConn = 0;
                        connected(getApplicationContext(),true);
                    }
                    else if (api_status == 0){
                        disconnect();
                    }
                    pingAllowed = true;
                    requestQueue = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    disconnect();
                    pingAllowed = true;
                    requestQueue = null;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                disconnect();
                pingAllowed = true;
                requestQueue = null;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it sends the request, so the id and location are
                // read from the database at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(db.getUserID()));
                params.put("latitude", db.getDeviceLocation().getLat());
                params.put("longitude", db.getDeviceLocation().getLng());
                return params;
            }
        };

        // Each callback sets requestQueue back to null, so the next call builds a fresh queue. If
        // an earlier request is still pending, the queue is non-null and the new request is built
        // but never added.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(stringRequest);
        }
    }

    private void ping(){
        pingAllowed = false;
        APIInterface service = RestClient.getClient();
        Call<ResponseBody> call = service.ping(db.getUserID(), db.getDeviceLocation().getLat(), db.getDeviceLocation().getLng());

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("TAKSI", "status code: " + response.code());
                // A non-2xx HTTP status counts as a failed ping, the same as a network failure in
                // onFailure.
                if (response.isSuccessful()) {
                    try {
                        // Reading the body can throw IOException. Like a JSON error, that restores
                        // the flag without counting toward a disconnect.
                        String respon = response.body().string();
                        Log.d("TAKSI", "response: "+ respon);
                        JSONObject json = new JSONObject(respon);
                        int api_status = json.getInt("api_status");
                        String api_message = json.getString("api_message");
                        if (api_status == 1){
                            counterConn = 0;
                            connected(getApplicationContext(),true);
                        }
                        else if (api_status == 0){
                            disconnect();
                        }
                        pingAllowed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pingAllowed = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pingAllowed = true;
                    }
                } else {
                    Log.d("TAKSI", "error");
                    disconnect();
                    pingAllowed = true;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("TAKSI", "failure: " + t.getLocalizedMessage());
                disconnect();
                pingAllowed = true;
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new SQLiteHandler(this);
        timer = new Timer("Pinger");
        // First run after 1 s, then every 10 s measured from the end of the previous run. A slow
        // pingAndWait therefore delays the next tick rather than overlapping it.
        timer.schedule(updateTask, 1000L, 10000L);
        counterConn = 0;
        pingAllowed = true;
        requestQueue = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops all future runs. A run already executing on the timer thread still
        // finishes.
        timer.cancel();
        timer = null;
        counterConn = 0;
    }

    // Reports a lost connection only after two failed pings in a row
    public void disconnect(){
        // A successful ping clears this count.
        counterConn++;
        // Example: fail gives 1, success gives 0, fail gives 1, so no broadcast. Two fails in a
        // row reach 2, which broadcasts false and resets the count to 0.
        if (counterConn == 2) {
            connected(getApplicationContext(),false);
            counterConn = 0;
        }
    }

    static void connected(Context context, Boolean conn) {
        Log.e("TAKSI", "Connected ==> " + conn.toString());
        // Receivers registered for the "statusconn" action read the boolean extra "connected". The
        // method is static, so the caller supplies the Context used to send it.
        Intent intent = new Intent("statusconn");
        intent.putExtra("connected", conn);
        context.sendBroadcast(intent);
    }

}
