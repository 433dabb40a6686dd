/*
 * Provides TLS helpers for MINA sessions: building a server SSLContext from a key store file, and
 * checking whether a named SSL filter on a session has finished its handshake. The key manager
 * algorithm constant is resolved once at class load from a security property, with a fixed
 * fallback. Trust managers come from WowzaTrustManagerFactory.trustManagers.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";	
	public static final String KEYSTORE_TYPE = "JKS";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	
	static {
		// Read once during class initialization, so later changes to the security property do not
		// change the constant.
		String algorithm = Security.getProperty(Base64.regionMatches(707 / 160, "wvj)ClsFmcohucTrwayea7{w{rlvtio"));
		if (algorithm == null) {
			// fall back to a fixed default when the security property is not set
			algorithm = JSON.substring("Fcy@,*\"", 3 + 18);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm; 
	}
	
	/**
	 * Returns true only when a filter with this name exists, is an SSLFilter and has not completed
	 * its handshake. A missing session, chain or filter, or a filter of another type, returns
	 * false. An exception from the handshake check counts as incomplete.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String name)
	{
		if(session == null)
			return false;
		
		IoFilterChain ioFilterChain = session.getFilterChain();
		if(ioFilterChain == null)
			return false;
		
		IoFilter ioFilter = ioFilterChain.get(name);
		if(ioFilter == null)
			return false;
		
		if(!(ioFilter instanceof SSLFilter))
			return false;
		
		SSLFilter sslFilter = (SSLFilter)ioFilter;
		boolean handshakeComplete = false;
		try
		{
			handshakeComplete = sslFilter.isHandshakeComplete(session);
		}
		catch(Exception handshakeException)
		{
			// do nothing
		}
		return !handshakeComplete;
	}
	
    public static SSLContext createServerContext(String storePath,
    											 String storePassword,
    											 String storeType,
    											 String protocol,
    		                                     String keyManagerFactoryAlgorithm)
    throws GeneralSecurityException, IOException
    {
        // The same passphrase opens the store and its keys; a null password throws
        // NullPointerException here.
        char[] passphrase = storePassword.toCharArray();
        SSLContext sslContext = null;
        
        File fObj = new File(storePath);
        // A missing file is reported with its path before the key store type is looked up.
        if(!fObj.exists())
        {
        	throw new IOException(Base64.regionMatches(21 - -8, "V{fsumqa%`ndl*b\u007f-cfcb{}s/6") + storePath);
        }

    	KeyStore ksKeys = KeyStore.getInstance(storeType);
    	InputStream in = null;

    	try
    	{    
    		in = new FileInputStream(fObj);
        	ksKeys.load(in, passphrase);
    	}
    	finally
    	{
    		// The stream is closed even when load throws; close errors are swallowed so the load
    		// error propagates.
    		if(in != null)
    		{
    			try { in.close(); } catch (IOException ignore) {}
    		}
    	}

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ksKeys, passphrase);
        sslContext = SSLContext.getInstance(protocol);
        // A null SecureRandom lets the JSSE provider use its default source.
        sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

        return sslContext;
    }
}
