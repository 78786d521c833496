package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOSSLCertificateException;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TCPSSLTrustManager implements X509TrustManager
{
	private KeyStore trustStore;
	private String domain;
	private boolean ignorecertificatevalidation;
	private boolean ignorechainverification;
	private ArrayList extdomains = new ArrayList();
	private KeyManagerFactory kf;
	private static Logger logger = Logger.getLogger( TCPSSLTrustManager.class.getName() );

	public TCPSSLTrustManager(String domain) throws Exception
	{
		this(domain, null, null, null);
	}
	
	public TCPSSLTrustManager(String domain, String fileNameWithPath, String password, String keystoreType) throws Exception
	{
		this.domain = domain;
		InputStream in = null;
		try
		{
			if( fileNameWithPath == null || password == null ) {
				trustStore  = KeyStore.getInstance("JKS");								
				String jrehome = System.getProperty("jre.home");
	        		password = "changeit";
				fileNameWithPath = jrehome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
			}
			else {
				if( keystoreType != null && keystoreType.length() > 0 ) {
					trustStore = KeyStore.getInstance(keystoreType);
				}
				else {
					trustStore = KeyStore.getInstance("PKCS12");
				}
			}
			in = new FileInputStream(fileNameWithPath);
			trustStore.load(in,password.toCharArray());
			
			kf = KeyManagerFactory.getInstance("SunX509");
			kf.init(trustStore, password.toCharArray());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception ", e);
			throw e; // a key store that could not be read leaves no keys and nothing to trust
		}
		finally 
		{
			if( in != null ) {
				try			 
				{												
					in.close();
				}
				catch(IOException ioe)
				{
					logger.log(Level.INFO, "Exception ", ioe);
				}
                	}
		}
	}

	public void ignoreCertificateValidation() {
		this.ignorecertificatevalidation = true;
	}
	
	public void ignoreChainVerification() {
		this.ignorechainverification = true;
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}

	public void setExternalDomains(ArrayList extdomains)
	{
		this.extdomains = extdomains;
	}

	public KeyManager[] getKeyManagers()
	{
		return this.kf.getKeyManagers();
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws NIOSSLCertificateException
	{
	}

	public void checkServerTrusted(X509Certificate[] x509Certs, String authType) throws NIOSSLCertificateException
	{
		try
		{
			if( ignorecertificatevalidation ) {
				return;
			}
			String name = null;
			String dname = null;
			
			int certLen = x509Certs.length;
			Date d = new Date();
			for(int i=0; i < certLen; i++)
			{
				try
				{
					x509Certs[i].checkValidity(d);
				}
				catch(Exception e)
				{
					throw new NIOSSLCertificateException("Certificate Expired",e);
				}
			}

			dname = x509Certs[0].getSubjectDN().getName();
			int idx = dname.indexOf("CN=");
			if(idx == -1)
			{
				idx = dname.indexOf("cn=");
			}

			HashSet<String> hashset = new HashSet<String> ();

			if(idx != -1)
			{
				String dtemp = dname.substring(idx+3);
				if(dtemp.indexOf(",") != -1)
				{
					hashset.add(dtemp.substring(0, dtemp.indexOf(",")));
				}
				else
				{
					hashset.add(dtemp.substring(0).trim());
				}
			}

			Collection<List<?>> coll = x509Certs[0].getSubjectAlternativeNames();
			if(coll != null)
			{
				for(Iterator iterator = coll.iterator(); iterator.hasNext();)
				{
					Object arr[] = ((Collection)iterator.next()).toArray();
					int type = ((Integer)arr[0]).intValue();

					// type 2 is a dNSName entry
					if(type == 2)
					{
						hashset.add(""+arr[1]);
					}
				}
			}

			if(hashset.isEmpty())
			{
				throw new NIOSSLCertificateException("Subject DN not present");
			}
			boolean valid = false;
			for(Iterator it = hashset.iterator(); it.hasNext();)
			{
				name = ""+it.next();
				if(domain.equals("default"))
				{
					if( extdomains.contains(name) )
					{
						valid = true;
						break;
					}
					else 
					{
						Iterator itr = extdomains.iterator();
						while(itr.hasNext()) 
						{
							String indomain = (String)itr.next();
							if(name.equals(indomain) || name.replace("*.","").equals(indomain)) {
							valid = true;
							break;
							}
							else if(name.startsWith("*.") && indomain.substring(indomain.indexOf(".")+1).equals(name.replace("*.","")))
							{
								valid = true;
								break;
							}
						}
					}
				}
				else if(name.equals(domain) || name.replace("*.","").equals(domain))
				{
					valid = true;
					break;
				}
				else if(name.startsWith("*.") && domain.substring(domain.indexOf(".")+1).equals(name.replace("*.","")))
				{
					valid = true;
					break;
				}
			}
			
			if( !valid) {
				throw new NIOSSLCertificateException("Subject DN Mismatch");
			}
			
			if( ! ignorechainverification) {
				Principal authprincipal = null;
				for(int i = x509Certs.length - 1; i >= 0; i--)
				{
					X509Certificate cert = x509Certs[i];
					Principal issuer = cert.getIssuerDN();
					Principal subject = cert.getSubjectDN();
					if(authprincipal != null)
					{
						if(!issuer.equals(authprincipal))
						{
							throw new NIOSSLCertificateException("subject/issuer verification failed of");
						}
						try
						{
							PublicKey publickey = x509Certs[i + 1].getPublicKey();
							x509Certs[i].verify(publickey);
						}
						catch(GeneralSecurityException generalsecurityexception)
						{
							throw new NIOSSLCertificateException("signature verification failed", generalsecurityexception);
						}
					}
					authprincipal = subject;
				}
				// the chain must end at a certificate of the trust store
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				try
				{
					((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(x509Certs, authType);
				}
				catch(CertificateException ce)
				{
					throw new NIOSSLCertificateException("Certificate not trusted", ce);
				}
			}
		}
		catch (NIOSSLCertificateException cxe)
		{
			throw cxe;
                }
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception ", ex);
			throw new NIOSSLCertificateException("Unknown issue");
		}
	}
}
