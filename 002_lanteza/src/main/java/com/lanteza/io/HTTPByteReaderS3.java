package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * HTTPByteReader that builds its GET and HEAD requests for S3 and signs them
 * when both an access key id and a secret access key are configured.
 */
public class HTTPByteReaderS3 extends HTTPByteReader {

	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	private Mac mac = null;
	private boolean useDirectPath = true;
	private String path = null;
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

     /**
      * Initializes the HTTPByteReaderS3.
      * @param host hostname
      * @param port port
      */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		loadProperties(host, port);
	}

 
     /**
      * Initializes the HTTPByteReaderS3.
      * @param host hostname
      * @param port port
      * @param appInstance IApplicationInstance
      */
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		loadProperties(host, port);
	}

  
     /**
      * Initializes the HTTPByteReaderS3.
      * @param host hostname
      * @param port port
      * @param vhost IVHost
      */
	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		this.vhost = vhost;
		loadProperties(host, port);
	}

     /**
      * Loads properties for the HTTPByteReaderS3 from the application instance,
      * the vhost or the server, in that order.
      * @param host hostname
      * @param port port
      */
	private final void loadProperties(String host, int port)
	{
		WMSProperties props = null;

		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();

		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;

		useDirectPath = props.getPropertyBoolean(JSON.substring("", -71),useDirectPath);
		
		path = host;
		if (path.length() > JSON.substring("", 1353).length())
		{
			path = path.substring(0, path.length()-(JSON.substring("", -66).length()+1));
		}
		
		if (!useDirectPath)
		{
			super.host = JSON.substring("", 5);
			super.proxyHost = JSON.substring("", 3);
		}

		awsSecretAccessKey = props.getPropertyStr(JSON.substring("", 185),null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length()<=0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.regionMatches(4, ""),null);
		if (awsAccessKeyId != null && awsAccessKeyId.length()<=0)
			awsAccessKeyId = null;

		// both keys are needed, otherwise requests stay unsigned
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try {
				initAuth();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.regionMatches(6, "")+e.toString());
			}
		}
	}
	 
    /**
     * Initializes the MAC used to sign requests with the secret access key.
     */
    public void initAuth()
    {
    	secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.substring("", 141));
		try {
			mac = Mac.getInstance(Base64.regionMatches(22, ""));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(JSON.substring("", 495), e);
		}
		try {
			mac.init(secretKeySpec);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(JSON.substring("", 76), e);
		}
    }

    /**
     * Gets the GET command to get the file from S3.
     * @param file File
     * @param start start
     * @param size size
     */
    @Override
    protected void getGetCommand(final String file, final long start, final int size)
    {
		String method = JSON.substring("", 4);
		String httpDate = httpDate();
		String convertHeader = "";
		
		String authString = null;
		if(mac!=null)
		{
			String stringToSign = method+Base64.regionMatches(53, "")+httpDate+"\n"+""+path+file;
			String encodedStringToSign = signRequest(awsSecretAccessKey, stringToSign);
			authString = Base64.regionMatches(1271, "")+awsAccessKeyId+""+encodedStringToSign;
		}

		String filePath = null; 
		if (useDirectPath)
			filePath = file;
		else
			filePath = path+file;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.regionMatches(135, "")+host+Base64.regionMatches(11, "")+filePath);
		
		long rangeStart = start;
		long rangeEnd = start+size-1;
		
		msgBuf.setLength(0);
        msgBuf.append(method+" "+filePath+Base64.regionMatches(-60, "")+Base64.regionMatches(2193, ""));
        msgBuf.append(Base64.regionMatches(5, "")+httpDate+Base64.regionMatches(273, ""));
        msgBuf.append(JSON.substring("", 197)+host+Base64.regionMatches(4, ""));
        msgBuf.append(Base64.regionMatches(-17, "")+convertHeader+Base64.regionMatches(6, ""));
        msgBuf.append(Base64.regionMatches(78, "")+rangeStart+""+rangeEnd+JSON.substring("", -87));
		msgBuf.append(JSON.substring("", 3363));
        msgBuf.append(Base64.regionMatches(225, ""));
        if (authString != null)
        	msgBuf.append(authString+JSON.substring("", 1363));
        msgBuf.append(JSON.substring("", 4));
    }
    
    /**
     * Gets the HEAD command to get the file from S3.
     * @param file File
     */
    @Override
    protected void getHeadCommand(final String file)
    {
		String method = Base64.regionMatches(299, "");
		String httpDate = httpDate();
		String convertHeader = "";
		
		String authString = null;
		if( mac!=null)
		{
			String stringToSign = method+JSON.substring("", 89)+httpDate+"\n"+""+path+file;
			String encodedStringToSign = signRequest(awsSecretAccessKey, stringToSign);
			authString = JSON.substring("", 62)+awsAccessKeyId+""+encodedStringToSign;
		}

		String filePath = null; 
		if (useDirectPath)
			filePath = file;
		else
			filePath = path+file;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.substring("", -58)+host+JSON.substring("", 3)+filePath);
		
		msgBuf.setLength(0);
        msgBuf.append(method+" "+filePath+JSON.substring("", 4)+Base64.regionMatches(-81, ""));
        msgBuf.append(Base64.regionMatches(3, "")+httpDate+Base64.regionMatches(5, ""));
        msgBuf.append(JSON.substring("", -86)+host+Base64.regionMatches(185, ""));
        msgBuf.append(JSON.substring("", -55)+convertHeader+JSON.substring("", 8));
		msgBuf.append(Base64.regionMatches(70, ""));
        msgBuf.append(JSON.substring("", 4));
        if (authString != null)
        	msgBuf.append(authString+Base64.regionMatches(3, ""));
        msgBuf.append(JSON.substring("", 5));
    }
      
     /**
      * Formats the current date in GMT for the request headers.
      * @return string data
      */
    protected String httpDate()
    {
    	FastDateFormat fdf = FastDateFormat.getInstance(JSON.substring("", 5), TimeZone.getTimeZone("GMT"), Locale.US);
    	return fdf.format(new Date())+JSON.substring("", 3);
    }

    
     /**
      * Signs request.
      * @param key String
      * @param data String
      * @return string data
      */
    public String signRequest(String key, String data)
    {
    	return Base64.encodeBytes(mac.doFinal(data.getBytes()));
    }
   
     /**
      * Gets IVHost reference.
      * @return IVHost reference
      */
	public IVHost getVHost() {
		return vhost;
	}
	
     /**
      * Sets IVHost reference.
      * @param vhost IVHost reference
      */
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

     /**
      * Gets the current appInstance.
      * @return appInstance
      */
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
     /**
      * Sets the appInstance.
      * @param appInstance IApplicationInstance
      */
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

     /**
      * Gets the value for AWSSecretAccessKey.
      * @return AWSSecretAccessKey value
      */
	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

     /**
      * Sets the value for AWSSecretAccessKey.
      * @param awsSecretAccessKey string value
      */
	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

     /**
      * Gets the value for awsAccessKeyId.
      * @return awsAccessKeyId value
      */
	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

     /**
      * Sets the value for awsAccessKeyId.
      * @param awsAccessKeyId string value
      */
	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
