/*
 * Exercises the NIO HTTP client against an in-process JDK HttpServer and HttpsServer bound to
 * ephemeral loopback ports. The cases cover GET and POST, multipart round trips, chunked replies,
 * HTTPS, CONNECT proxying, SNI, internal redirects, connect errors, read time-outs, keep-alive
 * reuse and streamed uploads. Both servers and the client SSL setup are started once in start and
 * shared by all tests. Each request reports through a RecordingListener whose Events queue the
 * test awaits by event name. The /echo handler fills clientPorts, which the keep-alive test
 * compares. ConnectProxy is a small blocking tunnel used for the proxy cases.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.SSLWrapper;
import com.adventnet.wms.testutil.NioSetup;
import com.adventnet.wms.testutil.TestCerts;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLEngine;

import static org.junit.jupiter.api.Assertions.*;

class NioHttpClientTest {

    static HttpServer server;
    static HttpsServer tlsServer;
    static String base;
    /**
     * Remote ports seen by /echo. Access is synchronized because handlers run on a cached thread
     * pool.
     */
    static final Set<Integer> clientPorts = new HashSet<>();

    /**
     * Sends the body with its exact byte length as the content length, then closes the exchange.
     */
    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @BeforeAll
    static void start() throws Exception {
        // The client-side NIO machinery is set up before any request is made.
        NioSetup.initClient();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            synchronized (clientPorts) {
                clientPorts.add(ex.getRemoteAddress().getPort());
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply is "METHOD URI BODY", so an empty body leaves a trailing space, as in "GET
            // /echo ".
            send(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        });
        server.createContext("/chunked", ex -> {
            // With the JDK server, a length of 0 means a chunked reply; each flush below sends its
            // part as a separate chunk.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (String part : new String[]{"one,", "two,", "three"}) {
                out.write(part.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            ex.close();
        });
        server.createContext("/multipart", ex -> {
            // Echoes the request's Content-Type, boundary included, along with the raw body, so
            // the client parses back the multipart it sent.
            ex.getResponseHeaders().add("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/missing", ex -> send(ex, 404, "none"));
        // Prints the header value lists as they are; an absent header prints as null, and a single
        // Host prints as "[host:port]".
        server.createContext("/headers", ex -> send(ex, 200, ex.getRequestHeaders().get("Host") + " " + ex.getRequestHeaders().get("Proxy-Authorization")));
        server.createContext("/redirect", ex -> {
            ex.getResponseHeaders().add("Location", base + "/headers");
            send(ex, 302, "moved");
        });
        server.createContext("/silent", ex -> {
            try {
                // Sleeps 15 s, far past the 300 ms read time-outs used against this path.
                Thread.sleep(15000);
            } catch (InterruptedException e) {
            }
            send(ex, 200, "late");
        });
        // A cached pool lets a sleeping /silent handler run alongside the other requests instead
        // of holding up the server's own dispatch thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(TestCerts.serverContext()));
        tlsServer.createContext("/secure", ex -> send(ex, 200, "secret"));
        tlsServer.start();
        SSLManager.initializeClientManager("127.0.0.1", TestCerts.keystore().getPath(), TestCerts.PASSWORD, "PKCS12");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        tlsServer.stop(0);
    }

    /**
     * Shared helper that connects with a 5 s timeout; Content-Length is set from body.length(),
     * which equals the byte count for the ASCII bodies used here.
     */
    static RecordingListener request(String url, String method, String body) throws Exception {
        RecordingListener listener = new RecordingListener();
        HttpRequest request = new HttpRequest(url, -1, method, listener);
        if (body != null) {
            request.setBody(body);
            request.addHeader("Content-Length", "" + body.length(), false);
        }
        request.connect(5000);
        return listener;
    }

    @Test
    void getAndPostThroughTheListener() throws Exception {
        RecordingListener listener = new RecordingListener();
        HttpRequest get = new HttpRequest(base + "/echo", -1, "GET", listener);
        // The space in "a b" is sent as "+", giving "/echo?q=a+b".
        get.addParam("q", "a b");
        get.connect(5000);
        assertNotNull(listener.events.await("connect", 5));
        HttpRequestWrapper submitted = (HttpRequestWrapper) listener.events.await("submit", 5);
        assertEquals("GET", submitted.getRequestType());
        assertEquals("GET /echo?q=a+b ", listener.events.await("response", 5));

        assertEquals("POST /echo payload", request(base + "/echo", "POST", "payload").events.await("response", 5));
        // a path with "www" in it goes as it is
        assertEquals("GET /echo/awwwx/www.y ", request(base + "/echo/awwwx/www.y", "GET", null).events.await("response", 5));
        // A 404 reaches onResponseError carrying the status code, not onResponse.
        assertEquals(404, request(base + "/missing", "GET", null).events.await("responseError", 5));
    }

    @Test
    void multipartBodySentAndReplyParsed() throws Exception {
        Multipart body = new Multipart("multipart/form-data", "XyZ", "UTF-8");
        body.addPart(new Part("Content-Disposition: form-data; name=\"a\"\r\n\r\nfirst value", "UTF-8"));
        body.addPart(new Part("Content-Disposition: form-data; name=\"b\"\r\nContent-Type: text/plain\r\n\r\nsecond", "UTF-8"));
        // a reply longer than the read buffer
        body.addPart(new Part("Content-Disposition: form-data; name=\"c\"\r\n\r\n" + "c".repeat(8000), "UTF-8"));
        RecordingListener listener = new RecordingListener();
        HttpRequest request = new HttpRequest(base + "/multipart", -1, "POST", listener);
        request.setBody(body);
        request.connect(5000);
        HttpResponse reply = (HttpResponse) listener.events.await("reply", 5);
        Multipart parsed = reply.getMultipartData();
        assertEquals(3, parsed.getParts().size());
        assertEquals("c".repeat(8000), parsed.getParts().get(2).getContent());
        assertEquals("first value", parsed.getParts().get(0).getContent());
        // The header is looked up in lower case and still finds the part's "Content-Type".
        assertEquals("text/plain", parsed.getParts().get(1).getHeader("content-type"));
        assertEquals("second", parsed.getParts().get(1).getContent());
    }

    @Test
    void chunkedReplyIsGathered() throws Exception {
        assertEquals("one,two,three", request(base + "/chunked", "GET", null).events.await("response", 5));
    }

    @Test
    void httpsWithTheCallersCertificate() throws Exception {
        String url = "https://127.0.0.1:" + tlsServer.getAddress().getPort() + "/secure";
        assertEquals("secret", request(url, "GET", null).events.await("response", 10));
    }

    @Test
    void requestThroughConnectProxy() throws Exception {
        try (ConnectProxy proxy = new ConnectProxy()) {
            RecordingListener listener = new RecordingListener();
            HttpRequest request = new HttpRequest(base + "/headers", -1, "GET", listener);
            request.setProxy("127.0.0.1", proxy.port(), "user", "pass");
            request.connect(5000);
            // the proxy's credentials go to the proxy only
            assertEquals("[127.0.0.1:" + server.getAddress().getPort() + "] null", listener.events.await("response", 10));
            // The proxy's recorded CONNECT head names the target host and port and carries the
            // Basic credentials header.
            assertTrue(proxy.lastConnect.startsWith("CONNECT 127.0.0.1:" + server.getAddress().getPort()));
            assertTrue(proxy.lastConnect.contains("Proxy-Authorization: Basic dXNlcjpwYXNz"));
        }
    }

    @Test
    void serverNameWithLongTopLevelDomain() throws Exception {
        SSLEngine engine = TestCerts.serverContext().createSSLEngine();
        // Building the wrapper sets the SNI server name on the engine; the check covers a host
        // whose top-level domain is longer than usual.
        new SSLWrapper(SocketChannel.open(), engine, "api.example.technology", "api.example.technology", true);
        assertEquals(List.of(new SNIHostName("api.example.technology")), engine.getSSLParameters().getServerNames());
    }

    @Test
    void internalRedirection() throws Exception {
        RecordingListener listener = new RecordingListener();
        HttpRequest request = new HttpRequest(base + "/redirect", -1, "GET", listener);
        // With internal redirection on, the client follows the 302 Location itself and reports
        // only the final reply.
        request.setInternalRedirection(true);
        request.connect(5000);
        // the redirect itself is no reply, and the new request names its host once
        assertEquals("[127.0.0.1:" + server.getAddress().getPort() + "] null", listener.events.await("response", 10));
    }

    @Test
    void connectErrorAndReadTimeout() throws Exception {
        // Binding an ephemeral socket and closing it at once yields a port that nothing is
        // listening on.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNotNull(request("http://127.0.0.1:" + closedPort + "/x", "GET", null).events.await("connectError", 5));

        RecordingListener listener = new RecordingListener();
        HttpRequest request = new HttpRequest(base + "/silent", -1, "GET", listener);
        request.setReadTimeout(300);
        request.connect(5000);
        // a request tunnelled through a proxy keeps its own read time-out
        try (ConnectProxy proxy = new ConnectProxy()) {
            RecordingListener tunnelled = new RecordingListener();
            HttpRequest slow = new HttpRequest(base + "/silent", -1, "GET", tunnelled);
            slow.setProxy("127.0.0.1", proxy.port(), "user", "pass");
            slow.setReadTimeout(300);
            slow.connect(5000);
            // Both slow requests are started before either wait, so their two 300 ms time-outs run
            // at the same time.
            assertNotNull(listener.events.await("readTimeout", 15));
            assertNotNull(tunnelled.events.await("readTimeout", 15));
        }
    }

    @Test
    void keptAliveConnectionIsReused() throws Exception {
        // Pooling is switched on before the two requests so the second one can take the first
        // one's connection.
        ConnectionManager.init(5, 10000);
        synchronized (clientPorts) {
            clientPorts.clear();
        }
        assertEquals("GET /echo ", request(base + "/echo", "GET", null).events.await("response", 5));
        // A short pause gives the first connection time to go back to the pool before the second
        // request starts.
        Thread.sleep(200);
        assertEquals("POST /echo again", request(base + "/echo", "POST", "again").events.await("response", 5));
        // A single remote port seen by /echo means both requests used the same socket.
        assertEquals(1, clientPorts.size());
    }

    @Test
    void streamedUploadThroughWriteRefill() throws Exception {
        RecordingListener listener = new RecordingListener();
        listener.uploadChunks.addAll(Arrays.asList("part1-", "part2-", "end"));
        HttpRequest request = new HttpRequest(base + "/echo", -1, "POST", listener);
        request.addHeader("Transfer-Encoding", "chunked", false);
        // The body is streamed: the client calls onWriteRefill, and the listener writes one queued
        // chunk per call.
        request.registerStreamWrite();
        request.connect(5000);
        assertEquals("POST /echo part1-part2-end", listener.events.await("response", 10));
    }

    /** A CONNECT proxy: answers 200 and pipes both ways. */
    static class ConnectProxy implements AutoCloseable {
        /**
         * Listens on loopback only, on an ephemeral port with a backlog of 50.
         */
        final ServerSocket serverSocket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        /**
         * Written by tunnel threads and read by the test thread, hence volatile.
         */
        volatile String lastConnect = "";

        ConnectProxy() throws IOException {
            // Accepts clients until close closes the server socket, which ends the loop with an
            // IOException.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = serverSocket.accept();
                        new Thread(() -> tunnel(client)).start();
                    }
                } catch (IOException e) {
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return serverSocket.getLocalPort();
        }

        void tunnel(Socket client) {
            try {
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                // Reads the request head byte by byte up to the blank line that ends it.
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                lastConnect = head.toString();
                // The second token of "CONNECT host:port HTTP/1.1" is split into host and port.
                String[] target = head.toString().split(" ")[1].split(":");
                Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                // The client is answered with 200 before any bytes are piped, as CONNECT requires.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // Client-to-upstream copying runs on a daemon thread, while this thread copies
                // upstream-to-client.
                Thread up = new Thread(() -> pipe(in, upstream));
                up.setDaemon(true);
                up.start();
                pipe(upstream.getInputStream(), client);
            } catch (Exception e) {
            }
        }

        static void pipe(InputStream in, Socket to) {
            try {
                in.transferTo(to.getOutputStream());
            } catch (IOException e) {
            }
        }

        public void close() throws IOException {
            serverSocket.close();
        }
    }
}
