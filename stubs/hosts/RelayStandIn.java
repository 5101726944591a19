package hosts;

import com.phono.srtplight.Log;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the rendezvous server (a host, not rebuilt): a WebSocket server on loopback that
 * registers each socket under the last path segment of its URL and passes each text message,
 * unchanged, to the socket registered under its "to"; a message for nobody is dropped.
 * java -cp small-client.jar hosts.RelayStandIn PORT
 */
public class RelayStandIn extends WebSocketServer {

    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    public RelayStandIn(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        sockets.put(path.substring(path.lastIndexOf('/') + 1), conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sockets.values().remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        WebSocket to = sockets.get(Json.createReader(new StringReader(message)).readObject().getString("to", ""));
        if (to != null) {
            to.send(message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.warn("relay: " + ex);
    }

    @Override
    public void onStart() {
        Log.info("relay listening on " + getAddress());
    }

    public static void main(String[] args) {
        RelayStandIn relay = new RelayStandIn(Integer.parseInt(args[0]));
        relay.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                relay.stop(1000);
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
            }
        }));
    }
}
