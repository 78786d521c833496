/*
 * Checks a server's X.509 certificate chain against one configured domain and supplies key
 * managers from a loaded keystore. The constructor loads either a caller-given keystore or the JRE
 * cacerts file under the jre.home system property, and then builds two delegate trust managers.
 * checkServerTrusted runs in a fixed order: validity dates, a host-name match on the leaf's CN and
 * dNSName entries, issuer and signature linkage along the chain, and finally delegation through
 * verifyChain. The host-name rules read SSLManager's static external-domain list and its allow-all
 * flag, so changes made there affect every instance.
 */
package com.adventnet.wms.nioclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <code>SSLTrustManager</code> gives the implementation of TrustManager dealing with all the certificate related operations.
 *
 */

public class SSLTrustManager implements X509TrustManager {

    private KeyStore trustStore;
    private String domain;
    /**
     * Set only after the keystore has loaded; getKeyManagers reads it, and SSLManager passes the
     * result to its context init.
     */
    private KeyManagerFactory kf;
    private X509TrustManager[] chainTrustManagers;
    private static Logger logger = Logger.getLogger(SSLTrustManager.class.getName());

    public SSLTrustManager(String domain) {
        this(domain,null,null,null);
    }

    /**
     * A custom file is used only when both path and password are non-null; otherwise keystoreType
     * is ignored and the JKS cacerts file is used. For example, ("a.com", "/k.p12", "pw", null)
     * gives a PKCS12 store.
     */
    public SSLTrustManager(String domain,String fileNameWithPath,String password,String keystoreType) {
        this.domain = domain;
        InputStream in = null;
        try {
            if(fileNameWithPath != null && password != null) {
                if(keystoreType != null && keystoreType.length() > 0) {
                    this.trustStore = KeyStore.getInstance(keystoreType);
                }
                else {
                    this.trustStore = KeyStore.getInstance("PKCS12");
                }
            }         
            else {
                this.trustStore = KeyStore.getInstance("JKS");
                String jrehome = System.getProperty("jre.home");
                password = "changeit"; // Java by default uses changeit as the password for the shipped file.
                fileNameWithPath = jrehome + File.separator+"lib"+File.separator+"security"+File.separator+"cacerts";
            }
            
            in = new FileInputStream(fileNameWithPath);
            this.trustStore.load(in, password.toCharArray());
            kf = KeyManagerFactory.getInstance ( "SunX509" );
            kf.init ( this.trustStore,password.toCharArray() );
        } catch(Exception e) {
            // Load failures are only logged, so construction still finishes and the delegate trust
            // managers are still built.
            logger.log(Level.INFO, "Exception in SSLTrustManager ", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    logger.log(Level.INFO, "Exception ", ioe);
                }
            }
        }
        // verifyChain tries the keystore-backed manager first and then the platform default (init
        // with null); either entry may be null if its factory failed.
        this.chainTrustManagers = new X509TrustManager[]{ findTrustManager(this.trustStore), findTrustManager(null) };
    }

    /**
     * Returns the first X509TrustManager from the default-algorithm factory. A null keystore asks
     * for the platform's default trust material, and any failure is logged and yields null.
     */
    private static X509TrustManager findTrustManager(KeyStore ks) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    return (X509TrustManager) t;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in SSLTrustManager ", e);
        }
        return null;
    }

    /**
     * Accepts as soon as one delegate trusts the chain and skips null delegates. Otherwise it
     * throws the last failure, with runtime exceptions wrapped, or a generic exception when no
     * delegate was usable.
     */
    private void verifyChain(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager t : chainTrustManagers) {
            if (t == null) {
                continue;
            }
            try {
                t.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException ce) {
                last = ce;
            } catch (RuntimeException re) {
                last = new CertificateException(re);
            }
        }
        if (last != null) {
            throw last;
        }
        throw new CertificateException("Certificate chain not trusted");
    }

    /**
     * <code>getAcceptedIssuers</code>This is used to get the accepted Issuers.
     * <p>Since we validate the domains, passing as empty.
     *
     * @return - Empty  X509Certificate will be returned.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public KeyManager[] getKeyManagers() {
        return kf.getKeyManagers();
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    /**
     * <code>checkServerTrusted</code>This is used to check the certificate contents.
     * Easily we can intercept and check imp contents(e.x.Subject DN,valid period ,...)
     *
     * @param x509Certs - Received certificates.
     * @param authType - Certificate Authentication Type.
     *
     * @exception CertificateException will be thrown.
     */
    public void checkServerTrusted(X509Certificate[] x509Certs, String authType) throws CertificateException{
        // x509Certs[0] is treated as the leaf. A null or empty array fails on that access and
        // leaves through the generic catch below as "Unknown issue".
        try{
            int certLen = x509Certs.length;
            Date d = new Date();
            for(int i=0;i < certLen;i++){
                try{
                    // Every certificate is checked against the current time, and a certificate
                    // that is not yet valid is also reported as "Certificate Expired".
                    x509Certs[i].checkValidity(d);
                }catch(Exception e){
                    throw new CertificateException("Certificate Expired");
                }
            }
            String dname = x509Certs[0].getSubjectDN().getName();
            String name = null;
            // The uppercase tag is tried before the lowercase one. For "CN=a.example.com, O=X",
            // the text after "CN=" is cut at the first comma, which gives "a.example.com".
            int idx = dname.indexOf("CN=");
            if(idx == -1 ) {
                idx = dname.indexOf("cn=");
            }
            // Both the CN and the dNSName subject alternative names are accepted as host names
            HashSet<String> hashset = new HashSet<>();
            if(idx != -1){
                String dtemp = dname.substring(idx+3);
                if(dtemp.indexOf(",") != -1){
                    hashset.add(dtemp.substring(0,dtemp.indexOf(",")));
                } else {  
                    hashset.add(dtemp.substring(0).trim());
                }
            }
            Collection<List<?>> coll = x509Certs[0].getSubjectAlternativeNames();
            if (coll != null) {
                Iterator iterator = coll.iterator();
                while(iterator.hasNext()) {
                    // Each alternative-name entry is a two-element list of [type, value].
                    Object[] arr = ((Collection)iterator.next()).toArray();
                    // general name of type dNSName (type 2)
                    if((Integer) arr[0] == 2) {
                        hashset.add(""+arr[1]);
                    }
                }
            }
            if(hashset.isEmpty()){
                throw new CertificateException("Subject DN not present");
            }
            if(!SSLManager.allowAllDomains()) {
                boolean valid = false;
                Iterator it = hashset.iterator(); 
                while(it.hasNext()) {
                    name = ""+it.next();
                    // For the "default" domain, a name is valid if it is in the external list or
                    // matches an entry there under the wildcard rules.
                    if (domain.equals("default")) {
                        if (SSLManager.getExternalDomains().contains(name)) {
                            valid = true;
                            break;
                        }else{
                            for(Iterator itr = SSLManager.getExternalDomains().iterator();itr.hasNext();){
                                String indomain = (String) itr.next();
                                // The wildcard rules work like this. "*.example.com" matches
                                // "example.com" once "*." is stripped. It matches
                                // "api.example.com" because the part after that entry's first dot
                                // is "example.com".
                                if (name.equals(indomain) || name.replace("*.", "").equals(indomain)) {
                                    valid = true;
                                    break;
                                } else if (name.startsWith("*.") && indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.", ""))) {
                                    valid = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Any other domain uses the same exact and wildcard rules against this
                        // instance's own domain.
                        if (name.equals(domain) || name.replace("*.", "").equals(domain)) {
                            valid = true;
                            break;
                        } else if (name.startsWith("*.") && domain.substring(domain.indexOf(".")+1).equals(name.replace("*.", ""))) {
                            valid = true;
                            break;
                        }
                    }
                }
                if (!valid){
                    throw new CertificateException("Subject DN Mismatch");
                }
            }
            // The walk starts from the last certificate. For [leaf, inter, root]: the root's
            // subject is remembered first; inter's issuer must then equal it, and inter is
            // verified with the root's key; the leaf is then checked the same way against inter.
            Principal authprincipal = null;
            int i=x509Certs.length-1;
            // walk the chain from the last certificate, checking each issuer and signature against the one above it
            while(i>=0){
                X509Certificate cert = x509Certs[i];
                Principal issuer = cert.getIssuerDN();
                Principal subject = cert.getSubjectDN();
                if (authprincipal != null){
                    if (!issuer.equals(authprincipal)){
                        throw new CertificateException("subject/issuer verification failed of "); //No I18N
                    }
                    try{ 
                        PublicKey publickey = x509Certs[i+1].getPublicKey();
                        x509Certs[i].verify(publickey);
                    }catch(GeneralSecurityException generalsecurityexception){
                        throw new CertificateException("signature verification failed "); //No I18N
                    }
                }
                authprincipal = subject;
                i--;
            }
            // Delegation runs only after all of the custom checks above have passed.
            verifyChain(x509Certs, authType);
        }catch(CertificateException cxe){
            logger.log(Level.INFO, "Exception ", cxe);
            throw cxe;
        }catch(Exception ex){
            logger.log(Level.INFO, "Exception ", ex);
            throw new CertificateException("Unknown issue");
        }
    }
}
