/*
 * Collects high-accuracy location fixes from the fused location provider and reports them to the
 * server by HTTP POST. While the server names an active order, it also streams each fix into a
 * Socket.IO room. Each start reads the update interval from PrefManager, builds a LocationRequest
 * and connects a GoogleApiClient, and updates begin once that client is connected. The server's
 * response can store the driver position, open or close the socket room, and change the update
 * interval; socket "updateData" messages can also change the interval. While the socket is in use,
 * HTTP posts are throttled to one per defaultCheckDuration seconds, and bound clients can force a
 * post through LocalBinder and refreshUpdateLocation.
 */
package com.norlaren.attausiladmin.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play services callbacks let onConnected start updates. The LocationListener interface
 * supplies onLocationChanged, which the LocationCallback built in onCreate calls for each batch of
 * fixes.
 */
public class LocationService extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LocationService.class.getSimpleName();

    // Identifier for this foreground service
    private static final int LOCATION_FOREGROUND_ID = 12345;

    /*
     * Constants for location update parameters
     */
    // Update interval in milliseconds
    private static final long INTERVAL = 1000L;
    // Fastest update interval in milliseconds
    private static final long FASTEST_INTERVAL = 1000L;
    /**
     * Serves both as the log label and as the request tag passed to addToRequestQueueNoRetry.
     */
    private static final String
            TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";
    private static final String TAG_RESULT = "result";
    private static final String TAG_ACCOUNT = "account";
    /**
     * driver_lat and driver_lng are used both as POST parameter names and as keys read back from
     * the response's account object.
     */
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";

    /**
     * Set true once a LocationRequest and client exist. It gates whether onConnected starts
     * updates, whether stopLocationUpdates removes the callback, and whether onDestroy tears down
     * the client.
     */
    public boolean locationCheck = false;

    // Request parameters for location updates
    LocationRequest mLocationRequest;

    // Stores the current location
    Location mCurrentLocation;
    /**
     * Time of the last HTTP post made from onLocationChanged. It stays null until the first post,
     * which leaves secondsDiff at -1.
     */
    Date mLastUpdateDate;

    String mLastUpdateTime;

    /**
     * Sent as "1" only when the platinum layout flag is set, so that the response can carry an
     * orders array.
     */
    private static final String TAG_NEED_ORDER = "need_order";
    private static final String TAG_ORDERS = "orders";

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Read from the top level of the response. It becomes both the HTTP throttle and the location
     * interval.
     */
    private static final String TAG_CHECK_DURATION = "check_duration";
    /**
     * Interval field of a socket "updateData" message, in seconds like checkDuration.
     */
    private static final String TAG_INTERVAL = "interval";


    private PrefManager prefManager;

    /**
     * Holds the most recent request so onDestroy can cancel it; each post replaces it.
     */
    private StringRequest strReq;

    GoogleApiClient mGoogleApiClient;
    FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * Interval of the current LocationRequest, in seconds. Server and socket values are compared
     * against it so the request is rebuilt only when the interval really changes.
     */
    private int checkDuration = 5;
    /**
     * Minimum seconds between HTTP posts while the socket is active. It stays 50 until a response
     * carries check_duration.
     */
    private int defaultCheckDuration = 50;

    IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a client bound in the same process reach this instance, for example to call
     * refreshUpdateLocation.
     */
    public class LocalBinder extends Binder {
        public LocationService getServerInstance() {
            return LocationService.this;
        }
    }

    /**
     * Durations arrive in seconds and are converted to milliseconds, so 10 becomes a 10000 ms
     * interval. The interval is also remembered in checkDuration for later comparisons.
     */
    protected void createLocationRequest(int checkDuration, int fastestDuration) {
        this.checkDuration = checkDuration;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(checkDuration * 1000);
        mLocationRequest.setFastestInterval(fastestDuration * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefManager = new PrefManager(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only the newest fix of each batch is forwarded; an empty result is ignored.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult.getLastLocation() != null) {
                    onLocationChanged(locationResult.getLastLocation());
                }

                super.onLocationResult(locationResult);
            }
        };

        locationCheck = false;
        useSocket = false;

        // Only API 26 and above go foreground, which is also the only path that calls
        // getNotification.
        if (Build.VERSION.SDK_INT >= 26)
            startForeground(LOCATION_FOREGROUND_ID, getNotification());
    }

    private Notification getNotification() {

        // Re-creating a channel with an existing id is allowed by Android, so repeated service
        // creation is harmless here.
        NotificationChannel channel = new NotificationChannel("CUSTOM_NOTIFICATION", "Custom Notification", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "CUSTOM_NOTIFICATION");

        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    private void handleStart(Intent intent, int startId) {
        // Both onStartCommand and onStart route here, so every start builds a new request and a
        // new GoogleApiClient, after disconnecting the previous one. The intent is never read,
        // which keeps a START_STICKY restart with a null intent harmless.
        if (isGooglePlayServicesAvailable()) {
            // Stored interval in seconds, used for both the normal and the fastest interval.
            int driverUpdateDuration = prefManager.getUpdateLocationDuration();

            createLocationRequest(driverUpdateDuration, driverUpdateDuration);

            // Disconnecting the previous client before replacing it keeps only one client alive
            // across repeated starts.
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Set before connect so that the asynchronous onConnected callback knows it should
            // start updates.
            locationCheck = true;

            // connect is asynchronous, so the isConnected check below is normally false and
            // onConnected performs the start instead.
            mGoogleApiClient.connect();

            // If already connected, start periodic updates
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Only SUCCESS counts as available. Any other result makes handleStart do nothing, so no
     * updates are ever requested.
     */
    private boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode =
                GoogleApiAvailability.getInstance().
                        isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Sends the unsubscribe before closing and clears socket state.
        disconnectSocket();

        // Cancelling the pending post keeps its response handler from restarting location updates
        // after the service is gone.
        if (strReq != null) {
            strReq.cancel();
        }

        if (locationCheck) {
            // Stop the updates for the location service
            stopLocationUpdates();

            // Disconnect the client
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (locationCheck) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Returns silently unless fine or coarse permission is granted. Fixes are delivered on the
     * main looper, so onLocationChanged runs on the main thread.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // -1 marks that no post has happened yet.
        long secondsDiff = -1;

        if (mLastUpdateDate != null) {
            // Math.abs keeps the gap positive if the wall clock moved backwards.
            long diff = Math.abs(new Date().getTime() - mLastUpdateDate.getTime());
            secondsDiff = diff / 1000;
        }

        // The socket receives every fix, independent of the HTTP throttle.
        if (useSocket) {
            updateSocketLocation();
        }

        // Without the socket every fix is posted. With it, a post needs more than
        // defaultCheckDuration seconds since the last one: with 50, a gap of 51 s posts, while a
        // gap of 30 s is skipped.
        if (!useSocket || secondsDiff > defaultCheckDuration) {
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            mLastUpdateDate = new Date();

            updateLocation(mCurrentLocation, false);
        }
    }

    /**
     * Bypasses the update-location-active preference by passing ignoreCondition as true. It does
     * nothing before the first fix arrives.
     */
    public void refreshUpdateLocation() {
        if (mCurrentLocation != null) {
            updateLocation(mCurrentLocation, true);
        }
    }

    public void updateLocation(Location location, boolean ignoreCondition) {
        // Posts only when online, logged in and given a location, and then only if the preference
        // flag is off or the caller forces it.
        if (Utility.isOnline(LocationService.this) && prefManager.isLoggedIn() && location != null && (!prefManager.getUpdateLocationActive() || ignoreCondition)) {
            updateDriverLocationOnline(location);
        }
    }

    private void updateDriverLocationOnline(Location location) {
        // The response handler is where socket lifecycle and interval changes are decided; the
        // post itself only carries the fix.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    // parsing json
                    JSONObject jObj = new JSONObject(response);
                    // Stays false unless the first order and view_uid qualify. It decides both
                    // whether an open socket is closed and whether check_duration is applied.
                    boolean isSocketRequired = false;

                    if (!jObj.isNull(TAG_RESULT)) {
                        // parsing data json
                        JSONObject jObjResult = jObj.getJSONObject(TAG_RESULT);

                        // check account
                        if (!jObjResult.isNull(TAG_ACCOUNT)) {
                            JSONObject jObjAccount = jObjResult.getJSONObject(TAG_ACCOUNT);

                            if (!jObjAccount.isNull(TAG_DRIVER_LAT) && !jObjAccount.isNull(TAG_DRIVER_LNG)) {
                                // The server's copy of the driver position is stored as strings.
                                prefManager.setDriverLocation(jObjAccount.getString(TAG_DRIVER_LAT), jObjAccount.getString(TAG_DRIVER_LNG));
                            }

                            if (!jObjAccount.isNull(TAG_ORDERS) && prefManager.getLayoutPlatinumFlag()) {
                                try {
                                    JSONArray jArrOrders = jObjAccount.getJSONArray(TAG_ORDERS);

                                    // Needs a non-empty orders array, a view_uid on the account
                                    // and a unique_id on the first order. Later orders are
                                    // ignored.
                                    if (jArrOrders.length() > 0 && !jObjAccount.isNull(TAG_VIEW_UID) && !jArrOrders.getJSONObject(0).isNull(TAG_UNIQUE_ID)) {
                                        isSocketRequired = true;

                                        // Room name is the first order's unique_id followed by
                                        // view_uid, so "A1" and "B2" give "A1B2".
                                        String socketRoomName = jArrOrders.getJSONObject(0).getString(TAG_UNIQUE_ID) + jObjAccount.getString(TAG_VIEW_UID);
                                        String socketUserName = prefManager.getBearerToken();
                                        // Built as unquoted JSON text; org.json accepts unquoted
                                        // keys and values, and the connect handler parses it into
                                        // the subscribe payload.
                                        String newSocketData = "{roomName:" + socketRoomName + ",userName:" + socketUserName + "}";

                                        // An unchanged room and user keep the existing socket; any
                                        // change closes it and opens a new one.
                                        if (socketData == null || !socketData.equals(newSocketData)) {
                                            if (mSocket != null) {
                                                disconnectSocket();
                                            }

                                            socketData = newSocketData;
                                            LocationService.this.socketRoomName = socketRoomName;
                                            LocationService.this.socketUserName = socketUserName;

                                            initSocket();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Once the server stops returning a qualifying order, an active socket
                            // is closed.
                            if (!isSocketRequired && useSocket) {
                                disconnectSocket();
                            }
                        }
                    }

                    // The interval from HTTP is applied only when no socket is needed; while a
                    // room is active, the interval comes from socket updateData messages.
                    if (!isSocketRequired && !jObj.isNull(TAG_CHECK_DURATION)) {
                        int checkDuration = jObj.getInt(TAG_CHECK_DURATION);

                        // The throttle is updated even when the interval is unchanged.
                        defaultCheckDuration = checkDuration;

                        if (LocationService.this.checkDuration != checkDuration) {
                            LocationService.this.checkDuration = checkDuration;

                            // The old callback is removed before the new request is built, so only
                            // one registration remains.
                            stopLocationUpdates();

                            createLocationRequest(LocationService.this.checkDuration, LocationService.this.checkDuration);

                            locationCheck = true;

                            // If not yet connected, onConnected starts updates later because
                            // locationCheck is true.
                            if (mGoogleApiClient.isConnected()) {
                                startLocationUpdates();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next qualifying fix triggers a new post.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                if (prefManager.getLayoutPlatinumFlag()) {
                    params.put(TAG_NEED_ORDER, "1");
                }

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    /**
     * Room and user descriptor of the current socket. It is null when there is none and is
     * compared against each response to detect a change.
     */
    private String socketData;
    private String socketRoomName;
    private String socketUserName;

    /**
     * True only after the connect event has subscribed, and false again after disconnectSocket.
     * While true, it enables the HTTP throttle.
     */
    private boolean useSocket;

    private Socket mSocket;
    /**
     * Subscribe payload kept so the same object can be sent with the unsubscribe.
     */
    private JSONObject jSocket;

    /**
     * The unsubscribe uses the jSocket built at connect time. If the connect event never fired,
     * that value is null. socketData is cleared, so a later response for the same room opens a
     * new socket.
     */
    private void disconnectSocket() {
        useSocket = false;
        socketData = null;

        if (mSocket != null) {
            mSocket.emit("unsubscribe", jSocket);
            mSocket.disconnect();
        }
    }

    private void initSocket() {
        try {
            mSocket = IO.socket(Utility.URL_SOCKET);

            Log.d("success", String.valueOf(mSocket.id()));
            mSocket.connect();

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // jSocket is reset first so that a parse failure emits null rather than a
                    // stale payload.
                    jSocket = null;
                    try {
                        jSocket = new JSONObject(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("subscribe", jSocket);

                    // useSocket is set only after subscribing, so fixes stream only into a joined
                    // room; the current fix is sent at once.
                    useSocket = true;

                    updateSocketLocation();

                }
            });

            mSocket.on("authenticateError", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("fail", String.valueOf(args[0]));
                }
            });

            // A message such as "driver;1.2;3.4" with interval 10 splits into three parts starting
            // with "driver", so 10 becomes the new interval. Other senders or shorter messages are
            // ignored.
            mSocket.on("updateData", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        JSONObject jObj = new JSONObject(String.valueOf(args[0]));

                        if (!jObj.isNull(Utility.TAG_MESSAGE) && !jObj.isNull(TAG_INTERVAL)) {
                            String[] arrMessage = jObj.getString(Utility.TAG_MESSAGE).split(";");

                            if (arrMessage.length >= 3 && arrMessage[0].equals("driver")) {
                                int refreshInterval = jObj.getInt(TAG_INTERVAL);

                                // This is the same rebuild as the HTTP path: stop, build a new
                                // request, then restart if connected.
                                if (checkDuration != refreshInterval) {
                                    checkDuration = refreshInterval;

                                    stopLocationUpdates();

                                    createLocationRequest(checkDuration, checkDuration);

                                    locationCheck = true;

                                    if (mGoogleApiClient.isConnected()) {
                                        startLocationUpdates();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.d("fail", "Failed to connect");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateSocketLocation() {
        try {
            if (useSocket && mSocket != null && mCurrentLocation != null) {
                // The message value is quoted because org.json ends an unquoted value at a
                // semicolon. For example, lat -6.2 and lng 106.8 give message "driver;-6.2;106.8".
                String newSocketData = "{roomName:" + socketRoomName + ",userName:" + socketUserName + ",message:\"driver;" + mCurrentLocation.getLatitude() + ";" + mCurrentLocation.getLongitude() + "\"}";
                JSONObject jSocket = null;

                try {
                    jSocket = new JSONObject(newSocketData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mSocket.emit("newData", jSocket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is removed only when a request has been set up by handleStart or an interval
     * change.
     */
    protected void stopLocationUpdates() {
        if (locationCheck) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }
}
