/*
 * STAND-IN for the realtime socket server that LocationService talks to (Utility.URL_SOCKET),
 * which can't be had here: a socket.io relay (netty-socketio, which speaks the protocol of the
 * app's socket.io-client). `subscribe` joins data.roomName, `newData` goes to that room as
 * `updateData` with this relay's `interval` (seconds) added, `unsubscribe` leaves the room.
 */
package relay;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.Map;

public class Relay {

    public final SocketIOServer server;

    public Relay(int port, int interval) {
        Configuration config = new Configuration();
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("subscribe", Map.class, (client, data, ack) -> client.joinRoom(room(data)));
        server.addEventListener("unsubscribe", Map.class, (client, data, ack) -> client.leaveRoom(room(data)));
        server.addEventListener("newData", Map.class, (client, data, ack) -> {
            data.put("interval", interval);
            server.getRoomOperations(room(data)).sendEvent("updateData", data);
        });
    }

    private static String room(Map<?, ?> data) {
        return data == null ? "" : String.valueOf(data.get("roomName"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
