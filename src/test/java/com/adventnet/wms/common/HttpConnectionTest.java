/*
 * Exercises HttpConnection against a local JDK HttpServer. The /echo context describes each
 * request as a table encoded with HttpDataWraper; each test decodes that table and checks the
 * method, query, body and header that arrived. Other contexts return plain text, a 404, and a body
 * made of two encoded values with delimiter lines.
 */
package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class HttpConnectionTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with the request in the wire form
        server.createContext("/echo", ex -> {
            Hashtable reply = new Hashtable();
            reply.put("method", ex.getRequestMethod());
            // String.valueOf turns a missing query or header into the text "null", as a Hashtable
            // cannot hold a null value.
            reply.put("query", String.valueOf(ex.getRequestURI().getRawQuery()));
            reply.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply.put("header", String.valueOf(ex.getRequestHeaders().getFirst("X-Test")));
            send(ex, 200, HttpDataWraper.getString(reply));
        });
        server.createContext("/text", ex -> send(ex, 200, "plain\ntext"));
        server.createContext("/missing", ex -> send(ex, 404, "no such thing"));
        server.createContext("/buffered", ex -> send(ex, 200, "[1,2]\n--\n{\"a\":\"b\"}\n--\n"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The byte count, not the character count, is sent as the length, so multi-byte text is
        // framed correctly.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    void callsEachMethodAndDecodesTheReply() throws Exception {
        HttpConnection get = new HttpConnection(base + "/echo");
        get.addParameter("user", "ann");
        get.addHeader("X-Test", "yes");
        // On GET the added parameter travels in the query string, checked as "user=ann".
        Hashtable reply = (Hashtable) get.doGet();
        assertEquals("GET", reply.get("method"));
        assertEquals("user=ann", reply.get("query"));
        assertEquals("yes", reply.get("header"));
        assertEquals(200, get.getStatusCode());

        HttpConnection post = new HttpConnection(base + "/echo");
        reply = (Hashtable) post.doPost("payload", new Hashtable());
        assertEquals("POST", reply.get("method"));
        assertEquals("payload", reply.get("body"));

        Hashtable params = new Hashtable();
        params.put("k", "v w");
        // A parameter table as the body is form-encoded: "v w" arrives as "k=v+w".
        reply = (Hashtable) new HttpConnection(base + "/echo").doPost(params, null);
        assertEquals("k=v+w", reply.get("body"));

        // With four arguments the parameters go to the query and the string becomes the body with
        // the given content type.
        reply = (Hashtable) new HttpConnection(base + "/echo").doPost(params, new Hashtable(), "raw", "text/plain");
        assertEquals("k=v+w", reply.get("query"));
        assertEquals("raw", reply.get("body"));

        reply = (Hashtable) new HttpConnection(base + "/echo").doPut("put-body", null);
        assertEquals("PUT", reply.get("method"));
        assertEquals("put-body", reply.get("body"));

        reply = (Hashtable) new HttpConnection(base + "/echo").doDelete();
        assertEquals("DELETE", reply.get("method"));

        // The test expects doGet to return the text without its line break, while getStream gives
        // the raw bytes "plain\ntext".
        assertEquals("plaintext", new HttpConnection(base + "/text").doGet());
        try (InputStream in = new HttpConnection(base + "/text").getStream()) {
            assertEquals("plain\ntext", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void errorStatusBecomesCommunicationException() {
        // A 404 reply surfaces as WMSCommunicationException carrying the status. A refused
        // connection to port 1 throws the same type.
        WMSCommunicationException ex = assertThrows(WMSCommunicationException.class, () -> new HttpConnection(base + "/missing").doGet());
        assertEquals(404, ex.getStatus());
        ex = assertThrows(WMSCommunicationException.class, () -> new HttpConnection(base + "/missing").doPost("x", null));
        assertEquals(404, ex.getStatus());
        assertThrows(WMSCommunicationException.class, () -> new HttpConnection("http://127.0.0.1:1/none").doGet());
    }

    @Test
    void bufferedPostSplitsOnTheDelimiter() throws Exception {
        // The body splits on the "--" lines into "[1,2]" and {"a":"b"}, decoded into a two-item
        // list and a table. The trailing delimiter adds no third reply.
        ArrayList replies = (ArrayList) new HttpConnection(base + "/buffered").doPostAndBufferResponse("--");
        assertEquals(2, replies.size());
        assertEquals(2, ((ArrayList) replies.get(0)).size());
        assertEquals("b", ((Hashtable) replies.get(1)).get("a"));
    }
}
