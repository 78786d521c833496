package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLContextImpl;

/**
 * <code>SSLManager</code> manages the SSL Context.
 *
 */

public class SSLManager {
    /**
     * Contexts are keyed by domain, with "default" as the fallback key for lookups, or by
     * domain_provider_setup when built from a keystore stream. Hashtable makes each single get or
     * put synchronized.
     */
    private static Hashtable<String,SSLContext> sslClientCntxMap = new Hashtable<String,SSLContext>();
    private static Hashtable<String,OpenSSLContextImpl> conscryptCntxMap = new Hashtable<String,OpenSSLContextImpl>();
    private static ArrayList ignoreSSLVerDomains = new ArrayList();
    private static ArrayList sslVersionIgnoreList = new ArrayList();

    /**
     * This flag is read both when contexts are built and when engines are created, so it must be
     * set before initialization. Otherwise lookups go to the other map, which may be empty.
     */
    private static boolean conscrypt = false;
    private static boolean conscryptticketresumption = false;
    private static boolean allowAllDomains = false;

    /**
     * <code>initializeClientManager</code>This is used to initialize the client manager.
     * This is to be called before using the NIO client API.
     */

    public static void initializeClientManager() throws Exception {
        // Each external domain gets its own context, then "default" is built last as the fallback
        // for any host without one. With an empty list only "default" exists.
        ArrayList domains = SSLManager.getExternalDomains();
        for (Iterator itr = domains.iterator();itr.hasNext();){
            String domain = (String) itr.next();
            SSLManager.initClientCntx(domain,null,null,null);
        }
        String domain = "default";
        SSLManager.initClientCntx(domain,null,null,null);
    }

    /**
     * <code>initializeClientManager</code>This is used to initialize the client manager.
     * This is to be called before using the NIO client API.
     *
     * @param domain - Domain to be handled.
     * @param fileNameWithPath - keystore file path.
     * @param password - password of the keystore file.
     *
     * @exception Exception will be thrown.
     */

    public static void initializeClientManager(String domain,String fileNameWithPath,String password)throws Exception{
        SSLManager.initClientCntx(domain,fileNameWithPath,password,null);
    }

    /**
     * <code>initializeClientManager</code>This is used to initialize the client manager.
     * This is to be called before using the NIO client API.
     *
     * @param domain - Domain to be handled.
     * @param fileNameWithPath - keystore file path.
     * @param password - password of the keystore file.
     * @param keystoreType - type of keystore (PKCS12 or JKS).
     *
     * @exception Exception will be thrown.
     */
    public static void initializeClientManager(String domain,String fileNameWithPath,String password,String keystoreType) throws Exception{
        SSLManager.initClientCntx(domain,fileNameWithPath,password,keystoreType);
    }

    /**
     * <code>initClientCntx</code>This is used to initialize the client manager.
     * This is to be called before using the NIO client API.
     *
     * @param domain - Domain to be handled.
     * @param fileNameWithPath - keystore file path.
     * @param password - password of the keystore file.
     * @param keystoreType - type of keystore (PKCS12 or JKS).
     *
     * @exception Exception will be thrown.
     */
    private static void initClientCntx(String domain,String fileNameWithPath,String password,String keystoreType) throws Exception{
        if(!conscrypt) {
            // The protocol is pinned to TLSv1.2 for every context built here.
            SSLContext sslClientCntx = SSLContext.getInstance("TLSv1.2");
            SSLTrustManager tm = new SSLTrustManager(domain,fileNameWithPath,password,keystoreType);
            sslClientCntx.init(tm.getKeyManagers(),new TrustManager[]{tm},null);
            // Each context keeps at most one cached client session.
            sslClientCntx.getClientSessionContext().setSessionCacheSize(1);
            // The first context registered for a domain is kept. A later call still builds a new
            // context but leaves the stored one in place.
            if(!sslClientCntxMap.containsKey(domain)){
                sslClientCntxMap.put(domain,sslClientCntx);
            }
        } else {
            // This mirrors the JSSE branch but stores into the separate Conscrypt map, so the two
            // maps never share entries.
            OpenSSLContextImpl sslClientCntx = (OpenSSLContextImpl)Conscrypt.newPreferredSSLContextSpi();
            SSLTrustManager tm = new SSLTrustManager(domain,fileNameWithPath,password,keystoreType);
            sslClientCntx.engineInit(tm.getKeyManagers(),new TrustManager[]{tm},null);
            sslClientCntx.engineGetClientSessionContext().setSessionCacheSize(1);
            if(!conscryptCntxMap.containsKey(domain)){
                conscryptCntxMap.put(domain,sslClientCntx);
            }
        }
    }

    /**
     * <code>addToIgnoreSSLVerDomainList</code>allows to add the specific domain list to bypass the version check
     *
     * @param domainList - Domain list to be handled.
     */
    public static void addToIgnoreSSLVerDomainList(ArrayList domainList){
        // A null or empty list is ignored. Unlike the String overload, duplicates are not filtered
        // here.
        if(domainList != null && domainList.size() >0){
            ignoreSSLVerDomains.addAll(domainList);
        }
    }

    /**
     * <code>addToIgnoreSSLVerDomainList</code>allows to add the specific domain to bypass the version check
     *
     * @param domainList - Domain to be set.
     */
    public static void addToIgnoreSSLVerDomainList(String domainList){
        // Adds the domain only if it is absent, so repeated calls leave a single entry.
        if(domainList != null && !ignoreSSLVerDomains.contains(domainList)){
            ignoreSSLVerDomains.add(domainList);
        }
    }

    /**
     * <code>addSSLVersionIgnoreList</code>allows to add the specific domain to bypass the ssl version check.
     *
     * @param sslverignoreList - Domain list to be set.
     */
    public static void addSSLVersionIgnoreList(ArrayList sslverignoreList){
        if(sslverignoreList != null && sslverignoreList.size() >0){
            sslVersionIgnoreList.addAll(sslverignoreList);
        }
    }

    /**
     * <code>initializeClientManager</code>This is used to initialize the client manager.
     * This is to be called before using the NIO client API.
     *
     * @param provider - Name of the Provider.
     * @param setup - Name of the Setup.
     * @param domain - Domain to be handled.
     * @param keystorefile - keystore file path.
     * @param keystoretype - keystore type.
     * @param password - password of the keystore file.
     *
     * @exception Exception will be thrown.
     */
    public static void initializeClientManager(String provider,String setup,String domain,String keystorefile,String keystoretype,String password) throws Exception{
        try (InputStream keystorestream = new FileInputStream(keystorefile)) {
            SSLManager.initializeClientManager(provider, setup,domain,keystorestream,keystoretype,password);
        }
    }

    /**
     * <code>initializeClientManager</code>This is used to initialize the client manager.
     * This is to be called before using the NIO client API.
     *
     * @param provider - Name of the Provider.
     * @param setup - Name of the Setup.
     * @param domain - Domain to be handled.
     * @param keystorestream - keystore inputstream.
     * @param keystoretype - keystore type.
     * @param password - password of the keystore file.
     *
     * @exception Exception will be thrown.
     */
    public static void initializeClientManager(String provider,String setup,String domain,InputStream keystorestream,String keystoretype,String password) throws Exception{
        KeyStore km = KeyStore.getInstance(keystoretype);
        // A null password fails here with a NullPointerException. The keystore type is passed to
        // KeyStore.getInstance unchanged.
        km.load(keystorestream, password.toCharArray());
    
        KeyManagerFactory kmf = KeyManagerFactory.getInstance ( "sunx509" );
        kmf.init ( km,password.toCharArray() );

        if(!conscrypt) {
            SSLContext sslClientCntx = SSLContext.getInstance("TLSv1.2");
            // The keystore supplies only the client key material. Server certificates are checked
            // by a trust manager built from the JRE cacerts under jre.home plus the platform
            // default, and host names are matched against this domain.
            sslClientCntx.init(kmf.getKeyManagers(),new TrustManager[]{new SSLTrustManager(domain)},null);
            // The key combines three values, e.g. "example.com_p1_s1", so a lookup must pass the
            // same composed string. A plain domain lookup falls back to "default". Unlike
            // initClientCntx, this put replaces any existing entry and sets no session cache size.
            sslClientCntxMap.put(domain+"_"+provider+"_"+setup,sslClientCntx);
        } else {
            OpenSSLContextImpl sslClientCntx = (OpenSSLContextImpl)Conscrypt.newPreferredSSLContextSpi();
            sslClientCntx.engineInit(kmf.getKeyManagers(),new TrustManager[]{new SSLTrustManager(domain)},null);
            conscryptCntxMap.put(domain+"_"+provider+"_"+setup,sslClientCntx);
        }
    }

    /**
     * <code>getSSLClientContext</code>This is used to get the corresponding SSL client context.
     * This will be given when creating new SSL Engine.
     *
     * @param indomain - Domain to be handled.
     *
     * @return - SSL Client Context will be returned.
     */
    public static SSLContext getSSLClientContext(String indomain){
        // An unknown domain falls back to "default". The result is null if neither was
        // initialized. A null argument throws, because Hashtable rejects null keys.
        if(sslClientCntxMap.get(indomain) != null){
            return sslClientCntxMap.get(indomain);
        }
        return sslClientCntxMap.get("default");
    }

    /**
     * <code>getConscryptContext</code>This is used to get the corresponding Conscrypt context.
     * This will be given when creating new SSL Engine.
     *
     * @param indomain - Domain to be handled.
     *
     * @return - Conscrypt Context will be returned.
     */
    public static OpenSSLContextImpl getConscryptContext(String indomain){
        if(conscryptCntxMap.get(indomain) != null){
            return conscryptCntxMap.get(indomain);
        }
        return conscryptCntxMap.get("default");
    }

    /**
     * <code>getSSLEngine</code>This is used to get the new SSL Engine for the specific ip/hostname.
     * This is to used when creating socket channel.
     *
     * @param host - ip or hostname.
     *
     * @return - SSL Engine will be returned.
     */
    public static SSLEngine getSSLEngine(String host){
        if(!conscrypt) {
            // initializeClientManager must have run first for this host or for "default".
            // Otherwise the context lookup returns null.
            return getSSLClientContext(host).createSSLEngine();
        } else{
            SSLEngine eng = getConscryptContext(host).engineCreateSSLEngine();
            // The ticket flag is read per engine, so changing it affects only engines created
            // afterwards.
            if(conscryptticketresumption){
                Conscrypt.setUseSessionTickets(eng,true);
            }
            return eng;
        }
    }

    /**
     * <code>isConscryptEnabled</code>This is used to check whether Conscrypt is enabled or not.
     *
     * @return - true when Conscrypt has been enabled.
     */
    public static boolean isConscryptEnabled() {
        return conscrypt;
    }

    /**
     * <code>setConscrypt</code>This is used to set the conscrypt option.
     *
     * @param status - true or false can be set.
     */
    public static void setConscrypt(boolean status) {
        SSLManager.conscrypt = status;
    }

    /**
     * <code>setConscryptTicketResumption</code>This is used to set the ticket resumption option in conscrypt.
     *
     * @param status - true or false can be set.
     */
    public static void setConscryptTicketResumption(boolean status) {
        SSLManager.conscryptticketresumption = status;
    }

    /**
     * <code>setJREHome</code>This is used to set the jre.home.
     *
     * @param path - Path to be set.
     */
    public static void setJREHome(String path){
        // SSLTrustManager reads this property to locate cacerts when no keystore is given. It must
        // be set before any context is initialized.
        System.setProperty("jre.home", path);
    }

    private static ArrayList validdomains = new ArrayList();

    /**
     * <code>setValidDomains</code>This is used to set the valid domain list. This is used when checking the SSL certificates.
     *
     * @param domains - Domains should be used.
     */
    public static void setValidDomains(String domains){
        // Replaces the whole list rather than adding to it. Contexts built from the earlier list
        // stay in the maps.
        validdomains = NIOCommonUtil.getList(domains);
    }

    /**
     * <code>getExternalDomains</code>This is used to get the external domain list.
     *
     * @return - ArrayList will be returned.
     */
    public static ArrayList getExternalDomains() {
        // Returns the live list, not a copy. Changes made through it affect host name checks.
        return validdomains;
    }

    /**
     * <code>updateExternalDomains</code>This is used to update the external domains
     *
     * @param domain - Name of the domain.
     */
    public static void updateExternalDomains(String domain){
        String orgvaliddomains = NIOCommonUtil.getString(getExternalDomains());
        // Prepends the domain by rebuilding the list from a comma-joined string. No context is
        // built for it, so it is served by "default", whose trust manager checks names against
        // this list.
        setValidDomains(domain+","+orgvaliddomains);
    }

    /**
     * <code>ignoreSSLVersion</code>This is used to check whether the ssl version need to be allowed or not for the given domain.
     *
     * @param host - specific domain that we need to allow into the list.
     */
    public static boolean ignoreSSLVersion(String host) {
        // Exact, case-sensitive match via ArrayList.contains.
        return ignoreSSLVerDomains.contains( host);
    }

    /**
     * <code>getSSLVersionIgnoreList</code>This is used to list the allowed domains.
     */
    public static ArrayList getSSLVersionIgnoreList() {
        // Returns the live list, not a copy.
        return sslVersionIgnoreList;
    }

    /**
     * <code>setAllowAllDomains</code>This is used to bypass the validation check for domain.
     */
    public static void setAllowAllDomains(boolean status){
        // When true, SSLTrustManager skips host name matching. Validity, chain linkage and
        // trust-store checks still run.
        allowAllDomains =status;
    }

    /**
     * <code>allowAllDomains</code>This is used to allow all the domains.
     */
    public static boolean allowAllDomains() {
        return allowAllDomains;
    }
}
