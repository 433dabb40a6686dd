package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * HostPortSSLConfig sets the SSL configuration which corresponds to Transport+Port for a vhost. You can create an HostPortSSLConfig instead of using the SSLConfiguration in
 * 
 * VHost.
 * 
 * HostPortSSLConfig newSSLConfig = new HostPortSSLConfig(); newSSLConfig.setCipherSuites(new String[] {"SSL_RSA_WITH_RC4_128_MD5"}); newSSLConfig.setProtocols(new String[] {"TLSv1"});
 * 
 * vhost.getHostPortByIndex(0).setSSLConfig(newSSLConfig);
 */
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = Base64.regionMatches((17-(-7)),"");
	private String sslProtocol = JSON.substring("", (-40-63));
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;
	private boolean dirty = false;
	private String uniqueIdCache = null;

	private final void markDirty()
	{
		dirty = true;
	}

	/**
	 * Get the uniqueId that identifies this SSL configuration. The value is cached until one of the settings changes.
	 * 
	 * @return Returns a string that is a summary of all the SSL configuration settings.
	 */
	public String getUniqueId()
	{
		if (!dirty && uniqueIdCache != null)
			return uniqueIdCache;

		StringBuffer buff = new StringBuffer();

		buff.append(keyStorePath + "");
		buff.append(keyStoreType + "");
		buff.append(sslProtocol + "");
		buff.append(algorithm + "");

		if (cipherSuites != null)
		{
			int c = 0;
			for (c = 0; c < cipherSuites.length; c++)
				buff.append(cipherSuites[c] + "");
			if (cipherSuites.length > 0)
				buff.setLength(buff.length() - 1);
		}
		else
			buff.append(Base64.regionMatches((104-60),""));

		if (protocols != null)
		{
			int c = 0;
			for (c = 0; c < protocols.length; c++)
				buff.append(protocols[c] + "");
			if (protocols.length > 0)
				buff.setLength(buff.length() - 1);
		}
		else
			buff.append(JSON.substring("", (27*33)));

		buff.setLength(buff.length() - 1);

		uniqueIdCache = buff.toString();
		dirty = false;

		return uniqueIdCache;
	}

	/**
	 * @return The character path that specifies the SSL key store that will be used.
	 */
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	/**
	 * @param keyStorePath
	 *            The character path that specifies the SSL key store that will be used.
	 */
	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	/**
	 * @return The password that will be used to access the key store.
	 */
	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	/**
	 * @param keyStorePass
	 *            The password that will be used to access the key store.
	 */
	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	/**
	 * @return The type of key store that will be used.
	 */
	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	/**
	 * @param keyStoreType
	 *            The type of key store that will be used.
	 */
	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}

	/**
	 * @return The SSL protocol name that will be used when creating the SSLContext.
	 */
	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	/**
	 * @param sslProtocol
	 *            The SSL protocol name that will be used when creating the SSLContext.
	 */
	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	/**
	 * @return The algorithm that will be passed to the TrustManagerFactory.getInstance() and the KeyManagerFactory.getInstance() call when creating the SSLContext.
	 */
	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * @param algorithm
	 *            The algorithm that will be passed to the TrustManagerFactory.getInstance() and the KeyManagerFactory.getInstance() call when creating the SSLContext.
	 */
	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}

	/**
	 * @return An array of cipher suites that will be supported on the SSL socket.
	 */
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	/**
	 * @param cipherSuites
	 *            An array of cipher suites that will be supported on the SSL socket.
	 */
	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	/**
	 * @return An array of protocols that will be supported on the SSL socket.
	 */
	public String[] getProtocols()
	{
		return protocols;
	}

	/**
	 * @param protocols
	 *            An array of protocols that will be supported on the SSL socket.
	 */
	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}
}
