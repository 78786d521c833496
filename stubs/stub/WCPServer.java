/*
 * Stand-in for the messaging server's WCP endpoint, which can't be had; it is what the pools of
 * common/components/net talk to. Built on Java-WebSocket's server and the WCP packetizer: one packet in
 * each binary message, answered in the form (V1, or V2 / WDS) it came in. It acks data (type 1) and
 * requests (type 7) with a type-2 packet carrying the packet's net-in time, echoes data back as a notify
 * (type 4), and answers a request with a response (type 8, same reqid) whose data is "<uri>:<data>",
 * unless the uri is set as silent. Every packet a client sends (acks, type-15 call-back responses
 * included) is kept in received; push() sends meta, notify, control and call-back request packets to the
 * connected clients.
 *
 * Start:  mvn -B -q compile exec:java -Dexec.mainClass=stub.WCPServer -Dexec.args=8091
 */
package stub;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WCPServer extends WebSocketServer {

    public final LinkedBlockingQueue<WCPPacketBase> received = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<String> sessions = new LinkedBlockingQueue<>();
    public final Set<String> silentUris = ConcurrentHashMap.newKeySet();

    public WCPServer(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    /** Keeps the sid and access token of each connection, as "sid token". */
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.add(handshake.getFieldValue("x-wcp-sid") + " " + handshake.getFieldValue("x-wcp-accesstoken"));
    }

    public void onMessage(WebSocket conn, String message) {
    }

    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        WCPPacketBase packet;
        try {
            packet = data[0] == 2 ? new WCPPacketV2(WByteBuffer.wrap(data)) : WCPPacketizer.getDataFromPacket(data);
        } catch (Exception e) {
            packet = null;
        }
        if (packet == null) {
            conn.close();
            return;
        }
        received.add(packet);
        int type = packet.getPacketType();
        if (type != 1 && type != 7) {
            return;
        }
        WCPPacketBase ack = packet(packet, packet.getPacketId(), 2, null, type, new byte[0]);
        ack.setNetInTime(packet.getNetInTime());
        conn.send(bytes(ack));
        if (type == 1) {
            conn.send(bytes(packet(packet, -1L, 4, null, 0, payload(packet))));
            return;
        }
        Hashtable request = (Hashtable) HttpDataWraper.getObject(new String(payload(packet), StandardCharsets.UTF_8));
        if (silentUris.contains(request.get("uri"))) {
            return;
        }
        Hashtable<String, Object> response = new Hashtable<>();
        response.put("code", 200);
        response.put("str", "Success");
        response.put("data", request.get("uri") + ":" + request.get("data"));
        conn.send(bytes(packet(packet, -1L, 8, packet.getHeader("reqid"), 0, HttpDataWraper.getString(response).getBytes(StandardCharsets.UTF_8))));
    }

    /** A packet in the form of the given one, with a reqid header when one is given. */
    private static WCPPacketBase packet(WCPPacketBase form, long packetId, int type, String reqId, int payLoadType, byte[] payload) {
        if (form instanceof WCPPacketV2) {
            WMap header = new WMap();
            if (reqId != null) {
                header.put("reqid", reqId);
            }
            return WCPPacketizer.getPacketFromData(packetId, type, header, payLoadType, WByteBuffer.wrap(payload));
        }
        Hashtable<String, String> header = new Hashtable<>();
        if (reqId != null) {
            header.put("reqid", reqId);
        }
        return WCPPacketizer.getPacketFromData(packetId, type, 0L, header, payLoadType, payload);
    }

    public static byte[] payload(WCPPacketBase packet) {
        return packet instanceof WCPPacketV2 ? ((WCPPacketV2) packet).getPayLoadData().array() : ((WCPPacket) packet).getPayLoadData();
    }

    private static byte[] bytes(WCPPacketBase packet) {
        return packet instanceof WCPPacketV2 ? ((WCPPacketV2) packet).toByteBuffer().array() : ((WCPPacket) packet).toBytes();
    }

    /** Sends the packet to every connected client; returns how many it went to. */
    public int push(WCPPacketBase packet) {
        int count = 0;
        for (WebSocket conn : getConnections()) {
            if (conn.isOpen()) {
                conn.send(bytes(packet));
                count++;
            }
        }
        return count;
    }

    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    public void onError(WebSocket conn, Exception ex) {
    }

    public void onStart() {
    }

    public static void main(String[] args) throws Exception {
        WCPServer server = new WCPServer("127.0.0.1", Integer.parseInt(args[0]));
        server.start();
        System.out.println("WCP server stand-in on ws://127.0.0.1:" + args[0] + "/wcpapi");
    }
}
