/*
 * Drives the location service end to end against a local socket relay and the test backend. A peer
 * socket joins the order's room first. The service is then created, started and handed fixes
 * directly through onLocationChanged. Each fix is checked in three places: the backend's driver
 * record, the app's shared preferences and the updateData events the peer receives. Ending the
 * order and calling refreshUpdateLocation must make the service leave the room and slow its
 * request interval, and putting the order back on its way must make it rejoin.
 */
package com.norlaren.attausiladmin.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.service.LocationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import relay.Relay;

/** The location job: a fix handed to the service, as the device's provider would. */
@Config(shadows = LocationServiceTest.PlayServicesAvailable.class)
public class LocationServiceTest extends AppTest {

    /** The room of the driver's active order: its unique_id, then the driver's view_uid. */
    private static final String ROOM = "ord-2acc-d5";

    /** Play services as a device has it, so the service builds its location client. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        /**
         * Answers success for any context, so the service sees Play services as present without a
         * real device.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Listens on the port taken from the app's socket URL, so the service and the peer reach it
     * with no other setup; the test later expects 7 as the relayed interval and 7000 ms as the
     * service's request interval.
     */
    private final Relay relay = new Relay(Uri.parse(Utility.URL_SOCKET).getPort(), 7);
    /**
     * Built per test, but created only inside the test; stopAll destroys it.
     */
    private final ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class);
    private Socket peer;

    /**
     * The relay must be listening before the peer socket is made, and the platinum layout flag is
     * stored before the service is created.
     */
    @Before
    public void startRelay() throws Exception {
        relay.start();
        peer = IO.socket(Utility.URL_SOCKET);
        new PrefManager(RuntimeEnvironment.getApplication()).setLayoutPlatinumFlag(true);
    }

    /**
     * Destroys the service while its relay is still up, then disconnects the peer and stops the
     * relay last.
     */
    @After
    public void stopAll() {
        controller.destroy();
        peer.disconnect();
        relay.stop();
    }

    @Test
    public void aFixIsPostedStoredAndRelayedInTheOrdersRoomUntilTheOrderEnds() throws Exception {
        // Socket listeners add to this list from the client's event thread while waitFor reads it
        // here, so a copy-on-write list keeps both sides consistent.
        List<String> relayed = new CopyOnWriteArrayList<>();
        JSONObject room = new JSONObject().put("roomName", ROOM);
        // Subscribing on each connect puts the peer in the room before the service starts, which
        // is why the count is 1 here and 2 once the service has joined.
        peer.on(Socket.EVENT_CONNECT, args -> peer.emit("subscribe", room));
        peer.on("updateData", args -> relayed.add(String.valueOf(args[0])));
        peer.connect();
        waitFor(() -> clientsInRoom() == 1);

        // Creates the service and delivers one start command with no flags and start id 0.
        LocationService service = controller.create().startCommand(0, 0).get();
        service.onLocationChanged(fix(-6.2, 106.8));
        // The first fix is stored as strings: latitude in the backend's driver record and
        // longitude in the app's preferences file.
        waitFor(() -> relayed.size() == 1);
        assertEquals("-6.2", backend.db.getJSONObject("driver").getString("driver_lat"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("attausil_admin", Context.MODE_PRIVATE);
        assertEquals("106.8", prefs.getString("driver_lng", null));

        service.onLocationChanged(fix(-6.3, 106.9));
        waitFor(() -> relayed.size() == 2);
        JSONObject data = new JSONObject(relayed.get(1));
        // The relayed message joins the role, latitude and longitude with semicolons, so fix(-6.3,
        // 106.9) gives driver;-6.3;106.9.
        assertEquals("driver;-6.3;106.9", data.getString("message"));
        assertEquals(7, data.getInt("interval"));
        // The relayed interval of 7 shows up in the service's request as 7000 ms, so the test
        // polls until the service has applied it.
        waitFor(() -> interval(service) == 7000);
        assertEquals(2, clientsInRoom());

        // Status 2 on the active order must make the service leave the room and fall back to a
        // 10000 ms interval once it is refreshed.
        backend.find("orders", "unique_id", "ord-2").put("order_status", 2);
        service.refreshUpdateLocation();
        waitFor(() -> clientsInRoom() == 1 && interval(service) == 10000);

        // the same order is on its way again: the room is joined again
        backend.find("orders", "unique_id", "ord-2").put("order_status", 1);
        service.refreshUpdateLocation();
        waitFor(() -> clientsInRoom() == 2);
    }

    /**
     * Counts the sockets the relay's server holds in the order's room, which covers both the peer
     * and the service.
     */
    private int clientsInRoom() {
        return relay.server.getRoomOperations(ROOM).getClients().size();
    }

    /**
     * Reads the service's private request through reflection; getInterval is in milliseconds.
     */
    private static long interval(LocationService service) {
        return ReflectionHelpers.<LocationRequest>getField(service, "mLocationRequest").getInterval();
    }

    /**
     * Only the provider, latitude and longitude are set, because the test checks nothing else.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
