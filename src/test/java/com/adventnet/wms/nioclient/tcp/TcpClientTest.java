/*
 * Tests the NIO TCP client by connecting PacketAssembler subclasses through NioSelectorFactory to
 * local single-connection echo servers: plain, TLS from the start, or plain switched to TLS after
 * a STARTTLS exchange. init has to run first. It initialises the selector and data-processor pools
 * and builds the client SSLContext shared by the TLS cases. Connection records each callback in
 * Events and accumulates all received text, so awaitData compares against everything read so far.
 * Other cases cover an untrusted certificate, a failed handshake, certificate error codes,
 * protocol restriction, time-zone conversion and a refused connection.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOSSLCertificateException;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.testutil.Events;
import com.adventnet.wms.testutil.TestCerts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import static org.junit.jupiter.api.Assertions.*;

class TcpClientTest {

    static SSLContext clientContext;

    @BeforeAll
    static void init() throws Exception {
        NioSelectorFactory.initialize(1);
        NetDataProcessor.initialize(2, 4);
        clientContext = TCPSSLManager.getSSLClientContext("127.0.0.1", TestCerts.keystore().getPath(), TestCerts.PASSWORD, "PKCS12");
    }

    /** A connection that records its events and gathers the data it reads. */
    static class Connection extends PacketAssembler {
        final Events events = new Events();
        final StringBuilder data = new StringBuilder();

        /**
         * The tests use type 0 for plain connections, 2 for TLS set up before connecting, and 1
         * for plain connections later switched with switchTLS.
         */
        Connection(int type) {
            setConnectionType(type);
        }

        public void onConnect() {
            events.add("connect", null);
        }

        public void onConnectFailure(long retrytime) {
            events.add("connectFailure", retrytime);
        }

        public void onDisconnect(int type) {
            events.add("disconnect", type);
        }

        public void onHandshake() {
            events.add("handshake", null);
        }

        public void onData(byte[] bytes) {
            // Appending and queueing under one lock means each "data" event holds the whole text
            // received so far, in arrival order.
            synchronized (data) {
                data.append(new String(bytes, StandardCharsets.UTF_8));
                events.add("data", data.toString());
            }
        }

        public void onClose() {
            events.add("close", null);
        }

        public void onSSLExceptions(int code, String msg) {
            events.add("sslError", code);
        }

        /**
         * Skips data events until one equals the expected accumulated text; each wait allows up to
         * 5 s.
         */
        void awaitData(String expected) throws InterruptedException {
            while (!expected.equals(events.await("data", 5))) {
            }
        }
    }

    static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Echo server on 127.0.0.1: plain, TLS, or plain until a "STARTTLS" line is answered with "GO". */
    static int echoServer(String mode) throws Exception {
        SSLContext serverContext = TestCerts.serverContext();
        // Only "tls" mode listens with an SSL server socket; "plain" and "starttls" begin
        // unencrypted.
        ServerSocket server = mode.equals("tls")
                ? serverContext.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
                : new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket client = server.accept()) {
                Socket socket = client;
                InputStream in = socket.getInputStream();
                if (mode.equals("starttls")) {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    // Reads and discards the client's line up to its newline, then answers "GO" in
                    // plain text.
                    for (int b; (b = in.read()) != '\n'; ) {
                        line.write(b);
                    }
                    socket.getOutputStream().write("GO\n".getBytes());
                    // Wraps the existing accepted socket in TLS as the server side, without
                    // reopening the connection.
                    SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), false);
                    tls.setUseClientMode(false);
                    socket = tls;
                    in = tls.getInputStream();
                }
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[4096];
                // Echoes until the client closes its end or the connection fails.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
            } finally {
                try {
                    // The listening socket is closed after its single client, so each echoServer
                    // call serves one connection.
                    server.close();
                } catch (IOException e) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    void plainConnectionWritesEveryBuffer() throws Exception {
        Connection connection = new Connection(0);
        NioSelectorFactory.connect("127.0.0.1", echoServer("plain"), connection, 5000L);
        connection.events.await("connect", 5);
        // Three buffers are written in one call; all three must arrive, in order, as one
        // accumulated string.
        connection.writeData(new ByteBuffer[]{bytes("one,"), bytes("two,"), bytes("three")});
        connection.awaitData("one,two,three");
        connection.close();
        connection.events.await("close", 5);
    }

    @Test
    void tlsConnectionAndSwitchToTls() throws Exception {
        Connection tls = new Connection(2);
        tls.setSSLContext(clientContext);
        NioSelectorFactory.connect("127.0.0.1", echoServer("tls"), tls, 5000L);
        // With type 2 the handshake event is the signal that the connection is ready for
        // application data.
        tls.events.await("handshake", 5);
        tls.writeData(bytes("secure"));
        tls.awaitData("secure");
        tls.close();

        Connection starttls = new Connection(1);
        NioSelectorFactory.connect("127.0.0.1", echoServer("starttls"), starttls, 5000L);
        starttls.events.await("connect", 5);
        starttls.writeData(bytes("STARTTLS\n"));
        starttls.awaitData("GO\n");
        starttls.switchTLS(clientContext);
        starttls.events.await("handshake", 5);
        starttls.writeData(bytes("upgraded"));
        // The expected text includes the plain "GO\n", because data is accumulated across the
        // switch to TLS.
        starttls.awaitData("GO\nupgraded");
        starttls.close();

        // the usual pattern: switchTLS called from onData when the server's "GO" arrives
        Connection fromOnData = new Connection(1) {
            public void onData(byte[] bytes) {
                super.onData(bytes);
                if (new String(bytes, StandardCharsets.UTF_8).endsWith("GO\n")) {
                    // The no-argument switchTLS uses the context given earlier through
                    // setSSLContext.
                    switchTLS();
                }
            }
        };
        fromOnData.setSSLContext(clientContext);
        NioSelectorFactory.connect("127.0.0.1", echoServer("starttls"), fromOnData, 5000L);
        fromOnData.events.await("connect", 5);
        fromOnData.writeData(bytes("STARTTLS\n"));
        fromOnData.events.await("handshake", 5);
        fromOnData.writeData(bytes("upgraded"));
        fromOnData.awaitData("GO\nupgraded");
        fromOnData.close();
    }

    @Test
    void untrustedServerAndFailedHandshake() throws Exception {
        // a self-made certificate with the right name, not in the trust store
        SSLContext other = TestCerts.serverContext(TestCerts.otherKeystore());
        ServerSocket server = other.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try (Socket client = server.accept()) {
                // Reads one byte so the server side takes part in the handshake, which the client
                // then rejects.
                client.getInputStream().read();
            } catch (IOException e) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        Connection untrusted = new Connection(2);
        untrusted.setSSLContext(clientContext);
        NioSelectorFactory.connect("127.0.0.1", server.getLocalPort(), untrusted, 5000L);
        // An untrusted server certificate is expected to report SSL error code 1.
        assertEquals(1, untrusted.events.await("sslError", 5));
        server.close();

        // a handshake that fails on its input, not on a certificate, ends the connection
        Connection plain = new Connection(2);
        plain.setSSLContext(clientContext);
        NioSelectorFactory.connect("127.0.0.1", echoServer("plain"), plain, 5000L);
        // The plain echo server sends the client's handshake bytes straight back; the client
        // cannot accept them as a reply and disconnects with code -1.
        assertEquals(-1, plain.events.await("disconnect", 5));

        // the codes of the certificate errors, and a key store that can't be read
        assertEquals(4, new NIOSSLCertificateException("Certificate Expired", new CertificateNotYetValidException()).getErrorCode());
        assertThrows(FileNotFoundException.class, () -> TCPSSLManager.initializeClientManager("127.0.0.1", "/nonexistent/keys.p12", TestCerts.PASSWORD));

        // the protocol versions asked for, with no cipher or ignore lists
        SSLEngine engine = clientContext.createSSLEngine();
        // Empty cipher list and null ignore list; the engine ends up with only the requested
        // TLSv1.3 enabled.
        new TCPSSLWrapper(SocketChannel.open(), engine, new ArrayList<>(List.of("TLSv1.3")), new ArrayList<>(), null);
        assertArrayEquals(new String[]{"TLSv1.3"}, engine.getEnabledProtocols());
    }

    @Test
    void timeZoneConversion() {
        Calendar utcNoon = Calendar.getInstance();
        // Both Calendars use the default zone, so the check is the +5:30 shift alone: 12:00 read
        // as UTC becomes 17:30 in Asia/Kolkata.
        utcNoon.set(2026, Calendar.JANUARY, 10, 12, 0, 0);
        Calendar inKolkata = Calendar.getInstance();
        inKolkata.setTime(NIOCommonUtil.convertTimeZone(utcNoon.getTimeInMillis(), "UTC", "Asia/Kolkata"));
        assertEquals(17, inKolkata.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, inKolkata.get(Calendar.MINUTE));
    }

    @Test
    void connectToClosedPortFails() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Connection connection = new Connection(0);
        // Nothing listens on the port, so the callback reports a connect failure with a retry time
        // instead of connecting.
        NioSelectorFactory.connect("127.0.0.1", port, connection, 5000L);
        assertNotNull(connection.events.await("connectFailure", 5));
    }
}
