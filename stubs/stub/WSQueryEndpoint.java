/*
 * Stand-in for the messaging server's WebSocket query endpoint, which can't be had; it is what
 * WebSocketQueryV13 talks to. It accepts the WebSocket handshake, answers the "-" ping with a "-" frame,
 * and answers each other text command with its reply frames (by default the command itself, or what the
 * given handler returns) followed by the 33-byte result frame, {"rscode":1,"ts":"<13-digit ms>"},
 * that WebSocketQueryV13 waits for.
 *
 * Start:  java -cp target/classes:<Java-WebSocket and slf4j jars> stub.WSQueryEndpoint <port>
 */
package stub;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WMSTypes;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WSQueryEndpoint extends WebSocketServer {

    private final Function<String, List<String>> handler;
    public final AtomicInteger pings = new AtomicInteger();
    public final AtomicInteger connections = new AtomicInteger();

    public WSQueryEndpoint(int port, Function<String, List<String>> handler) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.handler = handler != null ? handler : Collections::singletonList;
        setReuseAddr(true);
    }

    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        connections.incrementAndGet();
    }

    public void onMessage(WebSocket conn, String command) {
        if (WMSTypes.NOP.equals(command)) {
            pings.incrementAndGet();
            conn.send(WMSTypes.NOP);
            return;
        }
        for (String reply : handler.apply(command)) {
            conn.send(reply);
        }
        Hashtable result = new Hashtable();
        result.put(WMSTypes.WS_REQ_RESULT_KEY, WMSTypes.WS_REQ_SUCCESS);
        result.put("ts", String.format("%013d", System.currentTimeMillis() % 10000000000000L));
        conn.send(HttpDataWraper.getString(result));
    }

    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    public void onError(WebSocket conn, Exception ex) {
    }

    public void onStart() {
    }

    public static void main(String[] args) throws Exception {
        WSQueryEndpoint endpoint = new WSQueryEndpoint(Integer.parseInt(args[0]), null);
        endpoint.start();
        System.out.println("WS query endpoint stand-in on ws://127.0.0.1:" + args[0] + "/");
    }
}
