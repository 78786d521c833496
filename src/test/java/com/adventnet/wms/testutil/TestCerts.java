package com.adventnet.wms.testutil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Throw-away self-signed certificates, made once per test run with the JDK's keytool: one for 127.0.0.1 (and
 * localhost), and another that no test trusts along with the first and that names 127.0.0.1 only in its subject.
 */
public class TestCerts {

    public static final String PASSWORD = "changeit";
    private static File keystore;
    private static File otherKeystore;

    public static synchronized File keystore() throws Exception {
        if (keystore == null) {
            keystore = make("-ext", "SAN=ip:127.0.0.1,dns:localhost");
        }
        return keystore;
    }

    public static synchronized File otherKeystore() throws Exception {
        if (otherKeystore == null) {
            otherKeystore = make();
        }
        return otherKeystore;
    }

    private static File make(String... ext) throws Exception {
        File file = File.createTempFile("wms-test", ".p12");
        // Only a free temporary name is wanted: the empty file is removed so keytool writes a new
        // key store there rather than opening the empty file.
        file.delete();
        file.deleteOnExit();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1"));
        command.addAll(Arrays.asList(ext));
        // Valid for 2 days, long enough for one run.
        command.addAll(Arrays.asList("-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD));
        // keytool's output goes to the test console; a non-zero exit stops the test.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }

    /** A TLS context that serves the certificate and trusts it. */
    public static SSLContext serverContext() throws Exception {
        return serverContext(keystore());
    }

    /** A TLS context that serves the certificate of the given key store and trusts it. */
    public static SSLContext serverContext(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is used for keys and trust, so the self-signed certificate trusts itself.
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null random source lets the context use its default.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** Makes the JVM's default trust store the other certificate's: trusted, but not issued for the address 127.0.0.1. */
    public static void trustOtherByDefault() throws Exception {
        // These properties must be set before the JVM's default SSL context is first created.
        System.setProperty("javax.net.ssl.trustStore", otherKeystore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
