/*
 * Drives the APNS client over TLS against a local stub gateway. The test sends single and batch
 * notifications, gets an error reply for a rejected token, and reads the feedback service's list
 * of rejected devices. initSSL has to run first: it writes a cacerts that trusts the gateway
 * certificate under a temporary JRE home, and it registers a client key under provider "prov" and
 * setup "setup", which both requests name. A selector pool is initialised for each of the gateway
 * and feedback ports before anything connects. Listener callbacks go into Events queues that the
 * test waits on by name.
 */
package com.adventnet.wms.nioclient.apns;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.testutil.Events;
import com.adventnet.wms.testutil.TestCerts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.APNSGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class APNSTest {

    /**
     * Device tokens of 64 hex characters, each built by repeating one pair 32 times; the stub
     * rejects the two BAD tokens because they are listed in its badTokens.
     */
    static final String GOOD1 = "0a".repeat(32), GOOD2 = "0b".repeat(32), GOOD3 = "0c".repeat(32);
    static final String BAD1 = "ee".repeat(32), BAD2 = "ff".repeat(32);

    /** A caller's setup: the gateway's certificate trusted through the JRE home's cacerts, its own client key for the provider. */
    static void initSSL(File dir) throws Exception {
        // The gateway's certificate is taken from the test keystore under alias "test".
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(TestCerts.keystore())) {
            keystore.load(in, TestCerts.PASSWORD.toCharArray());
        }
        KeyStore cacerts = KeyStore.getInstance("JKS");
        // load(null, null) creates an empty in-memory JKS store, which must be done before entries
        // can be set.
        cacerts.load(null, null);
        cacerts.setCertificateEntry("gateway", keystore.getCertificate("test"));
        // The trust store is written as lib/security/cacerts under the directory handed to
        // setJREHome, with store password "changeit".
        File security = new File(dir, "lib/security");
        security.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(security, "cacerts"))) {
            cacerts.store(out, "changeit".toCharArray());
        }
        SSLManager.setJREHome(dir.getPath());
        SSLManager.initializeClientManager("prov", "setup", "localhost", TestCerts.keystore().getPath(), "PKCS12", TestCerts.PASSWORD);
    }

    @Test
    void notificationsErrorReplyAndFeedback(@TempDir File dir) throws Exception {
        initSSL(dir);
        APNSGateway gateway = new APNSGateway(TestCerts.serverContext(), 0, 0);
        gateway.badTokens.addAll(Arrays.asList(BAD1, BAD2));
        // One pool is created for each port the client will dial: gateway and feedback.
        APNSSelectorPoolFactory.init(gateway.getGatewayPort(), 1);
        APNSSelectorPoolFactory.init(gateway.getFeedbackPort(), 1);
        Events events = new Events();
        try {
            APNSRequest request = new APNSRequest("localhost", gateway.getGatewayPort(), "prov", "setup");
            request.setListener(new APNSListener() {
                public void onNotificationFailure(int identifier, int status, int expiry) {
                    events.add("failure", identifier + ":" + status);
                }

                public void onConnectError() {
                    events.add("connectError", null);
                }

                public void onDisconnect() {
                    events.add("disconnect", null);
                }
            });
            request.connect();
            // Polls for up to 5 s until the TLS handshake completes, so the notifications go out
            // on an established session.
            long end = System.currentTimeMillis() + 5000;
            while (!request.isHSDone() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            APNSPayload payload = new APNSPayload();
            payload.addAlert("hello");
            payload.addBadge(3);
            request.sendNotification(GOOD1, 11, payload);
            // The batch form takes parallel lists of tokens and identifiers given as strings; with
            // two good tokens the returned list is expected to be empty.
            assertTrue(request.sendNotification(new ArrayList<>(Arrays.asList(GOOD2, GOOD3)), new ArrayList<>(Arrays.asList("12", "13")), payload).isEmpty());
            end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for the stub to record all three notifications: one single and two
            // from the batch.
            while (gateway.notifications.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(3, gateway.notifications.size());
            APNSGateway.Notification first = gateway.notifications.get(0);
            assertEquals(GOOD1, first.token);
            assertEquals(11, first.identifier);
            // No priority or expiry was set, yet the stub sees priority 10 and an expiry about one
            // day ahead (now + 86400 s, within 60 s), so the client supplies both.
            assertEquals(10, first.priority);
            assertEquals("hello", new org.json.JSONObject(first.payload).getJSONObject("aps").getString("alert"));
            assertTrue(Math.abs(first.expiry - (System.currentTimeMillis() / 1000 + 86400)) < 60);
            // The batch identifier string "13" arrives as the integer 13 on the third
            // notification.
            assertEquals(13, gateway.notifications.get(2).identifier);

            request.sendNotification(BAD1, 14, payload);
            // The failure callback reports "identifier:status"; the rejected token sent with
            // identifier 14 is expected to come back with status 8.
            assertEquals("14:8", events.await("failure", 5));

            Events feedback = new Events();
            // The feedback request uses the same provider and setup names as the gateway request,
            // but on the feedback port.
            APNSFeedbackRequest feedbackRequest = new APNSFeedbackRequest("localhost", gateway.getFeedbackPort(), "prov", "setup");
            feedbackRequest.setListener(new APNSFeedbackListener() {
                public void onResponse(APNSFeedbackResponse response) {
                    feedback.add("response", response);
                }

                public void onConnectError() {
                }

                public void onReadTimeout() {
                }

                public void onDisconnect() {
                }
            });
            feedbackRequest.connect();
            APNSFeedbackResponse response = (APNSFeedbackResponse) feedback.await("response", 5);
            Set<String> devices = new HashSet<>();
            for (Object device : response.getFailedDevices()) {
                devices.add(((APNSDevice) device).getDeviceToken());
                assertTrue(((APNSDevice) device).getTimestamp() > 0);
                // the feedback time is in seconds: the last activity is of this year
                assertTrue(((APNSDevice) device).getLastActivity().endsWith("" + Year.now()));
            }
            // The failed devices are exactly the two rejected tokens, compared as a set so their
            // order does not matter.
            assertEquals(new HashSet<>(Arrays.asList(BAD1, BAD2)), devices);
        } finally {
            // The stub is closed even when an assertion fails.
            gateway.close();
        }
    }
}
