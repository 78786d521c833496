/*
 * Stand-in for TLSTrustManager of the com.zoho.wms security library, which can't be had.
 * It gives the trust managers of a trust store through the JDK's TrustManagerFactory.
 */
package com.zoho.wms.security.common.certificate;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TLSTrustManager {

    private final TrustManager[] trustManagers;

    /**
     * @param trustStore the certificates to trust; null for the JDK's default trust store
     */
    public TLSTrustManager(KeyStore trustStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        trustManagers = factory.getTrustManagers();
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
