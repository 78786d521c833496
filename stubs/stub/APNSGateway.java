/*
 * Stand-in for Apple's binary push gateway and its feedback service, which can't be had; it is what
 * APNSRequest and APNSFeedbackRequest talk to. Both are TLS servers on 127.0.0.1 that ask for the client's
 * certificate. The gateway reads command-2 frames (items: 1 token, 2 payload, 3 identifier, 4 expiry,
 * 5 priority) and keeps each notification; an invalid one (no token: status 2, a token set as bad: status 8,
 * no payload: status 7) gets the 6-byte error reply (8, status, identifier) and the connection is closed.
 * The feedback service writes a (time, token length, token) tuple for each bad token and closes.
 *
 * Start:  mvn -B -q compile exec:java -Dexec.mainClass=stub.APNSGateway -Dexec.args="<keystore.p12> <password> <gateway port> <feedback port> [bad token ...]"
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class APNSGateway {

    /** One notification the gateway took. */
    public static class Notification {
        public String token;
        public String payload;
        public int identifier;
        public long expiry;
        public int priority;
    }

    public final List<Notification> notifications = new CopyOnWriteArrayList<>();
    public final Set<String> badTokens = ConcurrentHashMap.newKeySet();
    private final SSLServerSocket gateway;
    private final SSLServerSocket feedback;

    public APNSGateway(SSLContext context, int gatewayPort, int feedbackPort) throws IOException {
        gateway = listen(context, gatewayPort);
        feedback = listen(context, feedbackPort);
        accept(gateway, true);
        accept(feedback, false);
    }

    public int getGatewayPort() {
        return gateway.getLocalPort();
    }

    public int getFeedbackPort() {
        return feedback.getLocalPort();
    }

    public void close() throws IOException {
        gateway.close();
        feedback.close();
    }

    private static SSLServerSocket listen(SSLContext context, int port) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setNeedClientAuth(true);
        return socket;
    }

    private void accept(SSLServerSocket server, boolean isGateway) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, isGateway)).start();
                } catch (IOException e) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean isGateway) {
        try (Socket s = socket) {
            // each reply goes out in one write, as one TLS record
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(reply);
            if (isGateway) {
                readNotifications(new DataInputStream(s.getInputStream()), out);
            } else {
                for (String token : badTokens) {
                    byte[] bytes = HexFormat.of().parseHex(token);
                    out.writeInt((int) (System.currentTimeMillis() / 1000));
                    out.writeShort(bytes.length);
                    out.write(bytes);
                }
            }
            s.getOutputStream().write(reply.toByteArray());
        } catch (IOException e) {
        }
    }

    private void readNotifications(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            int command = in.read();
            if (command != 2) {
                return;
            }
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            DataInputStream items = new DataInputStream(new ByteArrayInputStream(frame));
            Notification notification = new Notification();
            while (items.available() > 0) {
                int item = items.read();
                byte[] data = new byte[items.readUnsignedShort()];
                items.readFully(data);
                DataInputStream value = new DataInputStream(new ByteArrayInputStream(data));
                switch (item) {
                    case 1: notification.token = HexFormat.of().formatHex(data); break;
                    case 2: notification.payload = new String(data, "UTF-8"); break;
                    case 3: notification.identifier = value.readInt(); break;
                    case 4: notification.expiry = value.readInt() & 0xFFFFFFFFL; break;
                    case 5: notification.priority = value.read(); break;
                }
            }
            int status = notification.token == null || notification.token.isEmpty() ? 2
                    : badTokens.contains(notification.token) ? 8 : notification.payload == null ? 7 : 0;
            if (status != 0) {
                out.writeByte(8);
                out.writeByte(status);
                out.writeInt(notification.identifier);
                return;
            }
            notifications.add(notification);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keystore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, args[1].toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        APNSGateway gateway = new APNSGateway(context, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        for (int i = 4; i < args.length; i++) {
            gateway.badTokens.add(args[i].toLowerCase());
        }
        System.out.println("APNS gateway stand-in on 127.0.0.1:" + gateway.getGatewayPort() + ", feedback on 127.0.0.1:" + gateway.getFeedbackPort());
        // the accept threads are daemon threads: serve until stopped
        Thread.currentThread().join();
    }
}
