/*
 * Guards an application's RTMP connections, streams, HTTP streaming sessions and RTSP sessions.
 * onAppStart reads the application properties once into fields: allowed encoder versions, publish
 * and play IP lists, the password requirement, a connection cap, the secure-connection rule and
 * the secure-token settings. Every later callback reads those fields. RTMP commands pass through
 * onConnect, publish, releaseStream, play, play2 and the subscribe handlers; each runs its checks
 * in order and either rejects the request or passes it on through invokePrevious. HTTP and RTSP
 * callbacks rebuild an expected token from the URL, query parameters and shared secret into a
 * SecureTokenHTTP and store accepted tokens in the per-vhost SecureTokenManager. onIdle,
 * registered at the end of onAppStart, completes the delayed shutdown of clients turned away for a
 * bad password.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Module that performs several security checks:
 * <UL>
 *  <LI>Checking the encoder version of incoming connections.</LI>
 *  <LI>Restricting publishing and playback using IP black and white lists.</LI>
 *  <LI>Preventing duplicate published stream names.</LI>
 *  <LI>Requiring a username and password for publishing connections.</LI>
 *  <LI>Validating secure tokens for RTMP, HTTP streaming and RTSP sessions.</LI>
 * </UL>
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
    /**
     * Class handed to WMSLoggerFactory by every log call in this module and its inner classes, so
     * all their output goes to one logger.
     */
    private static final Class<ModuleCoreSecurity> moduleClass = ModuleCoreSecurity.class;
    public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
    public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";

    /**
     * When false, onConnect turns away clients whose reported version is in the allowed list, and
     * publish and releaseStream refuse every request. onAppStart also sets it false when the
     * password file cannot be found.
     */
    private boolean securityEnabled = true;
    /**
     * When true, onConnect runs checkClientAuth for clients with an allowed version, and publish
     * and releaseStream accept only clients recorded in connectedClientIds.
     */
    private boolean requirePassword = false;

    public static final String PROP_PUBLISH_BLACK_LIST = "";
    public static final String PROP_PUBLISH_WHITE_LIST = "";

    /**
     * Parsed IP patterns from the publish properties. splitPropertyIntoIPList returns an empty
     * list rather than null, so each list is usable even when its property is unset.
     */
    protected List<String> publishIPWhiteList = null;
    protected List<String> publishIPBlackList = null;
    /**
     * Set in onAppStart only when the matching list has at least one valid entry; the request
     * handlers test these flags instead of the lists.
     */
    protected boolean publishCheckWhiteList = false;
    protected boolean publishCheckBlackList = false;

    public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";
    /**
     * When true, publish and releaseStream reject a stream name that already exists in the
     * application instance (see streamExists).
     */
    private boolean blockDuplicateStreamNames = false;

    public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
    /**
     * Default allowed-version specification, replaced by the application property in onAppStart
     * and parsed there into validFlashVersions.
     */
    private String allowedEncoders = JSON.substring("", 123 + 109);

    /**
     * Parsed form of allowedEncoders. isFlashVersionValid matches a client's reported version
     * against it, and that test decides whether the client follows the encoder (password) path or
     * the player path in onConnect.
     */
    private List<String> validFlashVersions = new ArrayList<String>();

    /**
     * IDs of clients that passed onConnect with an allowed version. Every access is synchronized
     * on the list itself because connect, disconnect and stream callbacks can run on different
     * threads.
     */
    private List<Integer> connectedClientIds = new ArrayList<Integer>();

    public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
    public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
    public static final String PROP_PASSWORD_FILE = "";

	/**
	 * Source of the random salt and challenge bytes in checkClientAuth; a SecureRandom is assigned
	 * in the constructor.
	 */
	private Random random = null;
	/**
	 * Outstanding password challenges keyed by their opaque string. An entry is added when a
	 * challenge is issued and removed on the first response that names it, so each challenge can
	 * be answered once.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared digest used by digestBytes. It stays null if the constructor cannot create it, and
	 * digestBytes then returns null.
	 */
	private MessageDigest messageDigest = null;
    /**
     * Resolved password file. It is set only when requirePassword is true and a path property
     * resolves, and it is used when no provider class is configured.
     */
    private File passwordFile = null;
	private String passwordProviderClass = null;

	/**
	 * Passed to client.setSendCloseOnRejectConnection when a password check fails in onConnect.
	 */
	private boolean sendCloseOnReject = false;

    public static final String PROP_PLAY_MAX_CONNECTIONS = "";
    /**
     * Connection cap for non-encoder connects, HTTP sessions and RTP sessions; zero or a negative
     * value turns the cap off.
     */
    private int playMaxConnections = 0;

    public static final String PROP_PLAY_BLACK_LIST = "";
    public static final String PROP_PLAY_WHITE_LIST = "";
    /**
     * Play-side IP lists, built like the publish lists and consulted by play, play2,
     * onHTTPSessionCreate and onRTPSessionCreate.
     */
    protected List<String> playIPWhiteList = null;
    protected List<String> playIPBlackList = null;
    protected boolean playCheckWhiteList = false;
    protected boolean playCheckBlackList = false;

    public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
    /**
     * When true, onConnect rejects non-encoder clients whose connection is not secure
     * (client.isSecure()).
     */
    private boolean playRequireSecureConnection = false;

	public static final int SECURE_TOKEN_VERSION_1 = 1;
	public static final int SECURE_TOKEN_VERSION_2 = 2;

    /**
     * Zero means the property was not set. onAppStart then switches to version 1 with the
     * client-session check, and version 2 enables the URL/query hash checks for HTTP and RTSP.
     */
    private int secureTokenVersion = 0;
    /**
     * Shared secret. A non-null value is the only thing that turns secureTokenEnabled on; it also
     * keys the encrypted session ID sent on connect and takes part in every token hash.
     */
    private String secureTokenSecret = null;
	private boolean secureTokenEnabled = false;
    /**
     * Choose when token checks run: on stream creation, on play events and on publish events. A
     * configured list overrides all three defaults.
     */
    private boolean checkStreamTokenOnCreate = true;
    private boolean checkTokenOnPlay = false;
    private boolean checkTokenOnPublish = false;
	/**
	 * One listener instance shared by every stream; onStreamCreate attaches it when play or
	 * publish checks are on.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

    public static final String QUERYSTR_TOKEN_PREFIX = "";
    public static final String QUERYSTR_TOKEN_HASH = "";
    public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";
    public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";
    public static final String SECURETOKEN_BASE64_KEY = "";

    // The prefix for secure token related querystring parameters.
    private String tokenPrefix = Base64.regionMatches(39 + 63, "");

    // The prefix for the hash value the server calculates for comparison with the token provided in the request.
    private String hashPrefix = JSON.substring("", 35 * 13);
    
    // If true, includes the client's IP address in the hash.
    private boolean includeClientIpInHash = false;
    
    // If true, checks token against client's "unique" session ID instead of requiring checking of token value directly.
    private boolean checkClientSession = false;

    // Querystring parameter names built from tokenPrefix
	private String tokenParamName = null;
	private String startTimeParamName = null;
	private String endTimeParamName = null;

	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
    public static final String PROP_DEBUG_LOG_DETAILS = "";

	/**
	 * Set in onAppStart. The session, token and stream helpers read it, so they assume the
	 * application has started.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Log prefix for this application instance. Handlers build their own local contextStr from it
	 * plus the stream name.
	 */
	protected String contextStr = "";
    // Log all rejections
    private boolean debugLogRejections = false;
    // Log startup info and approvals
    private boolean debugLogDetails = false;

    /**
     * Clients rejected in onConnect whose final shutdown is put off so they can still receive the
     * rejection reason; onIdle drains it under its own lock.
     */
    private List<ClientShutdownDelay> pendingShutdownClients = new ArrayList<ClientShutdownDelay>();

    /**
     * Records when a rejected client was queued and how many message bytes it had received then,
     * so onIdle can tell when it is time to shut the client down.
     */
    class ClientShutdownDelay
    {
        IClient client = null;
        long startTime = -1;
        long initialBytesIn = -1;

        public ClientShutdownDelay(IClient client)
        {
            this.client = client;
            this.startTime = System.currentTimeMillis();
            // Snapshot of incoming message bytes; any later growth counts as client activity in
            // isTime.
            this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
        }

        public boolean isTime(long now)
        {
            // True once the client has received more bytes or more than 1000 ms have passed since
            // startTime. For example, with startTime 5000 and no new bytes, isTime(5900) is false
            // and isTime(6001) is true; new bytes make it true at once.
            return (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn) || (now - startTime) > 1000;
        }
    }

    /**
     * One issued password challenge. checkClientAuth stores it under the opaque value and takes it
     * back out when the client answers.
     */
    class PendingAuth
    {
        /** The time this instance was created. */
        long createdTime = -1;
        /** The username the client provided. */
        String username = null;
        /** The server-generated string. */
        String challenge = null;
        /** The server-generated salt value. */
        String salt = null;

    	public PendingAuth(String username, String challenge, String salt)
    	{
    		this.username = username;
    		this.challenge = challenge;
    		this.salt = salt;
    		this.createdTime = System.currentTimeMillis();
    	}
    }

    /**
     * Holds the primary and secondary token source paths derived from a request URL by
     * buildManifestUrls; either field may stay null.
     */
    class ManifestUrls
    {
        String primaryUrl = null;
        String secondaryUrl = null;
	}

	/**
	 * Creates the SecureRandom and the message digest. A failure to get the digest is logged and
	 * leaves messageDigest null rather than failing module creation.
	 */
	public ModuleCoreSecurity()
	{
		this.random = new SecureRandom();
		try
		{
			messageDigest = MessageDigest.getInstance(Base64.regionMatches(76 - 63, ""));
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(moduleClass).warn(JSON.substring("", 16 - 62), e);
		}
	}

	/**
	 * Runs once per application instance. It reads every setting the handlers use, logs the
	 * effective values and registers the module for idle callbacks. Settings are read in a fixed
	 * order because later ones use earlier ones as defaults.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();

		WMSProperties props = appInstance.getProperties();

        debugLogRejections = props.getPropertyBoolean(JSON.substring("", 88 - 35), debugLogRejections);
        debugLogDetails = props.getPropertyBoolean(JSON.substring("", 348 / 92), debugLogDetails);

		// The property value, or the built-in default, is parsed into the version list that
		// onConnect matches against.
		allowedEncoders = props.getPropertyStr(Base64.regionMatches(24 - 22, ""), allowedEncoders);
        validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);
        WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(15 * 25, ""), Base64.regionMatches(367 / 85, ""), contextStr, Base64.regionMatches(341 / 112, ""), allowedEncoders));

		this.blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(Base64.regionMatches(39 * 49, ""), this.blockDuplicateStreamNames);
        WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 28 - 39), Base64.regionMatches(1281 / 211, ""), contextStr, blockDuplicateStreamNames));

    	String publishIPWhiteListRaw = appInstance.getProperties().getPropertyStr(JSON.substring("", 9 - 11), "");
    	String publishIPBlackListRaw = appInstance.getProperties().getPropertyStr(Base64.regionMatches(677 / 163, ""), "");
		// Raw property strings become validated pattern lists; invalid entries are logged and
		// dropped inside splitPropertyIntoIPList.
		this.publishIPWhiteList = splitPropertyIntoIPList(publishIPWhiteListRaw);
		this.publishIPBlackList = splitPropertyIntoIPList(publishIPBlackListRaw);
		if (this.publishIPWhiteList != null && this.publishIPWhiteList.size() > 0)
			this.publishCheckWhiteList = true;
		if (this.publishIPBlackList != null && this.publishIPBlackList.size() > 0)
			this.publishCheckBlackList = true;

		if (this.publishCheckWhiteList)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(1013 / 227, ""), JSON.substring("", -8 - 43), contextStr, JSON.substring("", 11 * 13), publishIPWhiteListRaw));
		}
		if (this.publishCheckBlackList)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 2 + 37), Base64.regionMatches(8 + 110, ""), contextStr, Base64.regionMatches(69 + 86, ""), publishIPBlackListRaw));
		}
		// Having both publish lists only logs a warning here; publish and releaseStream then
		// refuse every request because they test this combination before either list.
		if (this.publishCheckWhiteList && this.publishCheckBlackList)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.regionMatches(31 - 16, ""), Base64.regionMatches(27 - 47, ""), contextStr));
		}

        // Determines if the server sends the "close" command with the connect.rejected response
        this.sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.substring("", 9 * 3), this.sendCloseOnReject);

		this.securityEnabled = props.getPropertyBoolean(Base64.regionMatches(852 / 140, ""), this.securityEnabled);
		this.requirePassword = props.getPropertyBoolean(Base64.regionMatches(88 + 18, ""), this.requirePassword);
		if (this.requirePassword)
		{
	        // A provider class, when set, takes precedence over the password file in
	        // checkClientAuth.
	        this.passwordProviderClass = props.getPropertyStr(JSON.substring("", 1111 / 227), this.passwordProviderClass);
	        String defaultPasswordFile = JSON.substring("", 704 / 217);
	        // Path resolution chains two properties: the second is read with the first (or the
	        // built-in default) as its fallback, so either property can set the path.
	        String tempPasswordFile = appInstance.getProperties().getPropertyStr(Base64.regionMatches(1106 / 221, ""), defaultPasswordFile);
	        String tempPasswordFilePath = appInstance.getProperties().getPropertyStr(Base64.regionMatches(-41 - -11, ""), tempPasswordFile);
	        if (tempPasswordFilePath != null)
	        {
	        	// Expand environment variables in the password file path.
	        	HashMap<String, String> keysMap = new HashMap<String, String>();
		        // Placeholders in the path are replaced with the vhost name, vhost home path,
		        // application name and instance name before the File is created.
		        IVHost vhost = appInstance.getVHost();
	            keysMap.put(Base64.regionMatches(58 - 40, ""), vhost.getName());
	            keysMap.put(JSON.substring("", 41 - -62), vhost.getHomePath());
	            keysMap.put(JSON.substring("", 1412 / 231), appInstance.getApplication().getName());
	            keysMap.put(JSON.substring("", -19 - -61), appInstance.getName());
	            tempPasswordFilePath = SystemUtils.expandEnvironmentVariables(tempPasswordFilePath, keysMap);
	        	this.passwordFile = new File(tempPasswordFilePath);
	        }
	        // A missing password file turns security off for the whole instance, which makes
	        // onConnect, publish and releaseStream reject requests as described at
	        // securityEnabled.
	        if (!this.passwordFile.exists())
	        {
	        	WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.substring("", 59 * 47), Base64.regionMatches(55 * 45, ""), contextStr, this.passwordFile.getAbsolutePath()));
	            this.securityEnabled = false;
	        }
	        else
	        	WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(51 * 37, ""), Base64.regionMatches(49 + 109, ""), contextStr, this.passwordFile.getAbsolutePath()));
		}
		if (!this.securityEnabled)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(374 / 97, ""), Base64.regionMatches(241 / 49, ""), contextStr));
		
		// Play restrictions
		this.playMaxConnections = props.getPropertyInt(Base64.regionMatches(47 * 59, ""), this.playMaxConnections);
		if (this.playMaxConnections > 0)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 39 - 10), Base64.regionMatches(-3 + 16, ""), contextStr, JSON.substring("", 74 + 53), this.playMaxConnections));

    	String playIPWhiteListRaw = props.getPropertyStr(JSON.substring("", 35 * 45), "");
    	String playIPBlackListRaw = props.getPropertyStr(JSON.substring("", 53 * 47), "");
		this.playIPWhiteList = splitPropertyIntoIPList(playIPWhiteListRaw);
		this.playIPBlackList = splitPropertyIntoIPList(playIPBlackListRaw);
		// Same rule as the publish lists: a check turns on only when its list is non-empty after
		// validation.
		if (this.playIPWhiteList != null && this.playIPWhiteList.size() > 0)
			this.playCheckWhiteList = true;
		if (this.playIPBlackList != null && this.playIPBlackList.size() > 0)
			this.playCheckBlackList = true;

		if (this.playCheckWhiteList)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(584 / 181, ""), Base64.regionMatches(173 / 57, ""), contextStr, JSON.substring("", -65 - 42), playIPWhiteListRaw));
		}
		if (this.playCheckBlackList)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(1147 / 212, ""), Base64.regionMatches(1270 / 190, ""), contextStr, Base64.regionMatches(695 / 143, ""), playIPBlackListRaw));
		}
		if (this.playCheckWhiteList && this.playCheckBlackList)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.substring("", 388 / 76), Base64.regionMatches(-56 - -52, ""), contextStr));
		}

		// The effective value is logged even when it is false.
		this.playRequireSecureConnection = props.getPropertyBoolean(JSON.substring("", 120 + 74), this.playRequireSecureConnection);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -33 - -38), Base64.regionMatches(17 * 29, ""), contextStr, Base64.regionMatches(63 - -7, ""), this.playRequireSecureConnection));
		
// Secure Token Module
        
        secureTokenVersion = props.getPropertyInt(Base64.regionMatches(37 + 55, ""), secureTokenVersion);
        secureTokenSecret = props.getPropertyStr(JSON.substring("", 36 + 90), secureTokenSecret);
        
        // When this property is present, all three check flags are cleared and only the entries it
        // lists are set again. Entries are trimmed and lower-cased before comparison, and unknown
        // entries are ignored. For example, a list naming the create and play keywords leaves
        // publish checks off.
        String enableStr = appInstance.getProperties().getPropertyStr(JSON.substring("", 1489 / 249));
		if (enableStr != null)
		{
			this.checkStreamTokenOnCreate = false;
			this.checkTokenOnPlay = false;
			this.checkTokenOnPublish = false;
			String[] enableItems = enableStr.split(JSON.substring("", 603 / 103));
			for (int i = 0; i < enableItems.length; i++)
			{
				String enableItem = enableItems[i].trim().toLowerCase();
				if (enableItem.equals(Base64.regionMatches(534 / 80, "")))
					this.checkStreamTokenOnCreate = true;
				else if (enableItem.equals(JSON.substring("", 53 * 63)))
					this.checkTokenOnPublish = true;
				else if (enableItem.equals(JSON.substring("", 43 * 13)))
					this.checkTokenOnPlay = true;
			}
		}

        // If a secret is provided, automatically enable secure token
        if (this.secureTokenSecret != null)
        {
        	// A non-null secret is the only switch for secureTokenEnabled; without one, every
        	// token branch in the handlers is skipped.
        	this.secureTokenEnabled = true;
            WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 9 * 63),
            	Base64.regionMatches(348 / 95, ""), contextStr,
            	checkStreamTokenOnCreate,
            	checkTokenOnPublish,
            	checkTokenOnPlay,
            	this.secureTokenSecret == null ? Base64.regionMatches(57 * 63, "") : Base64.regionMatches(1004 / 183, "")
            		));
        }

        // Default is check connected client's session ID
        if (this.secureTokenVersion == 0)
        {
        	// An unset version becomes version 1 with client-session checking as the default,
        	// which the property read below may still override.
        	this.checkClientSession = true;
        	this.secureTokenVersion = 1;
            WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 97 + 43),
            		JSON.substring("", 55 * 49), contextStr, JSON.substring("", 6 - -22)));
        }

        this.hashPrefix = props.getPropertyStr(JSON.substring("", 49 + 125), "");

        // The default passed here is the value decided just above, so an explicit property wins
        // only for version 2; version 1 forces it back to true further down.
        this.checkClientSession = props.getPropertyBoolean(Base64.regionMatches(7 * 37, ""), this.checkClientSession);

        this.tokenPrefix = props.getPropertyStr(JSON.substring("", 1176 / 237), this.tokenPrefix);

        this.includeClientIpInHash = props.getPropertyBoolean(JSON.substring("", 1190 / 203), this.includeClientIpInHash);

        // Create names for querystring parameters based on updated tokenPrefix
        this.tokenParamName = this.tokenPrefix + Base64.regionMatches(1235 / 217, "");
        this.startTimeParamName = this.tokenPrefix + Base64.regionMatches(-26 + 122, "");
        this.endTimeParamName = this.tokenPrefix + JSON.substring("", 37 + 3);
        
        if (this.secureTokenEnabled)
        {
        	// Version 1 always uses the connect-time session check, whatever the property said.
        	if (this.secureTokenVersion == SECURE_TOKEN_VERSION_1)
        	{
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 35 * 11), 
                		JSON.substring("", -27 - 37), contextStr,
                		JSON.substring("", -3 - -55)));
                this.checkClientSession = true;        		
        	}

        	// Version 2 only logs its settings here; the actual checks run in
        	// validateHttpStreamerRequest, validateRtpSession and validatePublishClientToken.
        	if (this.secureTokenVersion == SECURE_TOKEN_VERSION_2)
        	{
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(336 / 61, ""), Base64.regionMatches(1220 / 244, ""), contextStr));
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(66 - 25, ""), JSON.substring("", 1476 / 254), contextStr,
                		hashPrefix));
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 50 - 44), Base64.regionMatches(11 + 69, ""), contextStr,
                		Base64.regionMatches(117 - 20, ""), this.includeClientIpInHash));
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 50 - 3), JSON.substring("", 25 * 29), contextStr,
                		this.tokenPrefix));
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 414 / 66), 
                		Base64.regionMatches(57 * 9, ""), contextStr, this.startTimeParamName));
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 98 + 37), 
                		Base64.regionMatches(55 * 19, ""), contextStr, this.endTimeParamName));
                WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(9 * 57, ""), 
                		Base64.regionMatches(34 - -24, ""), contextStr, this.tokenParamName));
                if (this.checkClientSession)
                	WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 536 / 175), 
                    		JSON.substring("", 563 / 91), contextStr, this.hashPrefix));
                
        	}
        }
        
        // Registration must come last so that onIdle never runs before the fields it uses are set
        // up; onAppStop removes it.
        appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
        // Stops onIdle callbacks for this instance; clients still queued in pendingShutdownClients
        // are not processed after this.
        appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
    }

    /**
     * Returns the string at index 3 of a command's AMF parameters, or null when there are fewer
     * items or that item is not a string. Any exception also gives null.
     */
    private final String extractStreamName(AMFDataList dataList)
    {
        String streamName = null;
        try
        {
        	if (dataList.size() > 3)
        	{
        		AMFData streamNameData = dataList.get(3);
        		if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
        			streamName = (String) streamNameData.getValue();
        	}
        }
        catch (Exception e)
        {
		}
		return streamName;
    }

    @Override
	public void onDisconnect(IClient client)
	{
    	synchronized(connectedClientIds)
    	{
    		if (client != null)
    			connectedClientIds.remove(new Integer(client.getClientId()));
    	}

    	// The key matches the one validatePublishClientToken and validatePlayClientToken use: the
    	// client ID as a decimal string.
    	SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(""+client.getClientId());
	}

	/**
	 * Decides at connect time by the reported version. Clients in the allowed list get the
	 * security-enabled and password checks; all others get the connection cap, secure-connection
	 * and session-token steps. The first failing check ends the call without invoking the next
	 * module.
	 */
	@Override
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
        // Play aliases are resolved before the name is decoded, so log lines show the resolved
        // stream name.
        String streamName = this.extractStreamName(params);
        if (streamName != null)
        	streamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, client);
        String streamNameStr = this.decodeStreamName(streamName);
    	String contextStream = String.format(JSON.substring("", 23 * 61), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
    	// This local contextStr hides the field; the field appears only in contextStream just
    	// above.
    	String contextStr = String.format(JSON.substring("", -1 - -40), JSON.substring("", 53 * 27), contextStream);
    	
        String flashVersion = client.getFlashVer();
        boolean isFlashVersionValid = isFlashVersionValid(flashVersion);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(1413 / 211, ""), contextStr, isFlashVersionValid, flashVersion));

		// With security disabled, an allowed-version client is shut down here at once rather than
		// through the delayed path used for password failures.
		if (isFlashVersionValid && !this.securityEnabled)
		{
			logAndRejectClient(client, contextStr, JSON.substring("", 53 - 2));
			return;
		}

		// Check for required password
		if (isFlashVersionValid && this.requirePassword)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(56 + 71, ""), contextStr));

			// A null result means the password check passed. Any other value is the message sent
			// back as the rejection description, such as a new challenge or the reason for
			// failure.
			String logMessage = checkClientAuth(client, function, params);
			if (logMessage != null)
			{
                if (debugLogRejections)
                {
                    String clientId = (client == null) ? "" : ""+client.getClientId();
                    String rejectMsg = String.format(Base64.regionMatches(975 / 146, ""), contextStr, logMessage, Base64.regionMatches(746 / 143, "") + clientId);
                    WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(65 - 47, ""), "", 403, clientId);
                }

				// The connection is marked rejected rather than closed at once, so the description
				// below can still reach the client; the real shutdown waits for onIdle.
				client.rejectConnection();

				// The rejection description carries the reason back to the client.
                client.setAcceptConnectionDescription(logMessage);

				client.setSendCloseOnRejectConnection(this.sendCloseOnReject);
				// If we just force shutdown the client now, the client will not receive the information as to why the connection was rejected.
				// So we wait until either the client shows some activity or one second later.
	            synchronized(pendingShutdownClients)
	            {
	            	pendingShutdownClients.add(new ClientShutdownDelay(client));
	            }
				return;
			}
		}

		// The application's current connection count plus this one must not exceed the cap. For
		// example, with a cap of 100, a count of 100 gives 101 and is rejected, while 99 gives 100
		// and is accepted.
		if (!isFlashVersionValid && this.playMaxConnections > 0)
		{
			long currentConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 55 * 5), contextStr, currentConnections, this.playMaxConnections));

            long newConnectionCount = currentConnections + 1;
			if (newConnectionCount > this.playMaxConnections)
			{
				logAndRejectClient(client, contextStr, JSON.substring("", 224 / 37)+this.playMaxConnections);
				return;
			}
		}

		if (!isFlashVersionValid && this.playRequireSecureConnection)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -21 - -19), contextStr));

			if (client.isSecure() == false)
			{
				logAndRejectClient(client, contextStr, Base64.regionMatches(-33 - 41, ""));
				return;
			}
		}
		
		// Session-token setup runs only for non-encoder clients, and only when client-session
		// checking is on.
		if (!isFlashVersionValid && this.secureTokenEnabled && this.secureTokenSecret != null)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 39 - -43), contextStr));
			
	    	if (this.checkClientSession)
	    	{
    			// A fresh ID is stored in the client properties with the verified flag false;
    			// isClientTokenVerified reads both later.
    			String uniqueId = SecureTokenManager.getInstance(client.getVHost()).newGUID();
				client.getProperties().put(Base64.regionMatches(51 * 49, ""), uniqueId);
				client.getProperties().put(JSON.substring("", 95 - 71), new Boolean(false));
				// The ID goes to the client only in encrypted form. secureTokenResponse compares
				// the returned value with the stored plain ID, so a client must send back the
				// decrypted ID to be marked verified.
				client.addAcceptConnectionAttribute(JSON.substring("", 16 - 39), TEA.encrypt(uniqueId, this.secureTokenSecret));
	    	}
		}
		
		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 1314 / 245), contextStr));

        // Only allowed-version clients that reached this point are recorded, which is what
        // isClientConnected later tests for publish, releaseStream and the stream token checks.
        if (isFlashVersionValid && client != null)
        {
			synchronized(this.connectedClientIds)
			{
				this.connectedClientIds.add(new Integer(client.getClientId()));
			}
        }

        // Passing control to the previous handler lets the connection continue in the module
        // chain.
        this.invokePrevious(client, function, params);
	}

    private final boolean isFlashVersionValid(String flashVersion)
    {
        return SecurityUtils.isValidFlashVersion(flashVersion, this.validFlashVersions);
    }

    /**
     * Checks a publish command in this order: security enabled, prior connect approval when a
     * password is required, duplicate stream name, list conflict, black list, then white list. Any
     * failure sends an onStatus error and shuts the client down.
     */
    public void publish(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamName = this.decodeStreamName(extractStreamName(params));
    	String contextStream = String.format(JSON.substring("", 29 * 15), this.contextStr, (streamName != null ? streamName : ""));
		String contextStr = String.format(JSON.substring("", 13 * 61), JSON.substring("", 23 * 7), contextStream);

		// With security disabled, every publish is rejected, not skipped.
		if (!this.securityEnabled)
		{
			rejectStreamRequest(client, function, contextStr, Base64.regionMatches(60 - 28, ""));
			return;
		}

		// Check for required password
		if (this.requirePassword)
		{
			// A client that did not pass onConnect's password path is absent from
			// connectedClientIds and is refused here.
			if (isClientConnected(client) == false)
			{
				rejectStreamRequest(client, function, contextStr, JSON.substring("", 828 / 210));
				return;
			}
		}

		if (this.blockDuplicateStreamNames)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 33 * 13), contextStr));

			// The name checked is the decoded name with its query part removed, so two publish
			// attempts that differ only in query string collide.
			if (streamExists(streamName))
			{
		       	rejectStreamRequest(client, function, contextStr, JSON.substring("", 33 * 11) + streamName);
		        return;
		    }
		}

		// Configuring both publish lists blocks every publish; neither list is consulted in that
		// case.
		if (this.publishCheckBlackList && this.publishCheckWhiteList)
		{
	        rejectStreamRequest(client, function, contextStr, Base64.regionMatches(17 * 59, ""));
	        return;
		}

		if (this.publishCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 51 * 3), contextStr));
			String clientIP = client.getIp();
			boolean notInBlackList = !isPublishBlackList(clientIP);
			if (!notInBlackList)
			{
		        rejectStreamRequest(client, function, contextStr, JSON.substring("", 96 + 64) + clientIP);
		        return;
			}
		}
		if (this.publishCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 121 + 37), contextStr));
			String clientIP = client.getIp();
			boolean inWhiteList = isPublishWhiteList(clientIP);
			if (!inWhiteList)
			{
		        rejectStreamRequest(client, function, contextStr, Base64.regionMatches(31 * 9, "") + clientIP);
		        return;
			}
		}

		if (this.debugLogDetails)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(92 + 63, ""), contextStr));
		}
    	
        this.invokePrevious(client, function, params);
    }

	/**
	 * Runs the same checks as publish, but failures go through rejectClientRequest, which sends an
	 * error to the client without shutting it down.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
        String streamName = this.decodeStreamName(extractStreamName(params));
		String contextStream = String.format(JSON.substring("", 690 / 109), this.contextStr, (streamName != null ? streamName : ""));
		String contextStr = String.format(JSON.substring("", -35 - 11), Base64.regionMatches(61 * 7, ""), contextStream);

        if (!this.securityEnabled)
        {
        	rejectClientRequest(client, function, contextStr, JSON.substring("", -65 - -44));
        	return;
        }

		if (this.requirePassword)
		{
			if (!isClientConnected(client))
			{
	        	rejectClientRequest(client, function, contextStr, JSON.substring("", 868 / 184));
	        	return;
			}
	    }

		if (this.blockDuplicateStreamNames)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 189 / 42), contextStr));

			if (streamExists(streamName))
			{
		       	rejectClientRequest(client, function, contextStr, JSON.substring("", 13 * 59) + streamName);
		        return;
		    }
		}

		if (this.publishCheckBlackList && this.publishCheckWhiteList)
		{
	        rejectClientRequest(client, function, contextStr, JSON.substring("", 47 * 29));
	        return;
		}

		if (this.publishCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(-30 - -18, ""), contextStr));
			String clientIP = client.getIp();
			boolean notInBlackList = !isPublishBlackList(clientIP);
			if (!notInBlackList)
			{
		        rejectClientRequest(client, function, contextStr, JSON.substring("", 141 / 45) + clientIP);
		        return;
			}
		}
		if (this.publishCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(987 / 197, ""), contextStr));
			String clientIP = client.getIp();
			boolean inWhiteList = isPublishWhiteList(clientIP);
			if (!inWhiteList)
			{
		        rejectClientRequest(client, function, contextStr, Base64.regionMatches(-11 - 34, "") + clientIP);
		        return;
			}
		}

		if (this.debugLogDetails)
		{
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 30 + 9), contextStr));
		}

		this.invokePrevious(client, function, params);
	}

	/**
	 * Play checks: list conflict, black list, white list, then the secure token if enabled.
	 * Verification uses the connect-time session flag or, without session checking, the
	 * query-string token in the play parameters.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = extractStreamName(params);
        if (streamName != null)
        	streamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, client);
        String streamNameStr = decodeStreamName(streamName);
    	String contextStream = String.format(JSON.substring("", -60 - 29), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
    	String contextStr = String.format(JSON.substring("", 24 - 13), JSON.substring("", 43 * 33), contextStream);

		// Both play lists set means every play is rejected before either list is read.
		if (this.playCheckBlackList && this.playCheckWhiteList)
		{
			rejectPlayRequest(client, function, contextStr, JSON.substring("", 96 + 66));
			return;
		}

		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(621 / 146, ""), contextStr));
			String clientIP = client.getIp();
			boolean notInBlackList = !isPlayBlackList(clientIP);
			if (!notInBlackList)
			{
				rejectPlayRequest(client, function, contextStr, JSON.substring("", 61 - 22) + clientIP);
		        return;
			}
		}
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -37 - 21), contextStr));
			String clientIP = client.getIp();
			boolean inWhiteList = isPlayWhiteList(clientIP);
			if (!inWhiteList)
			{
				rejectPlayRequest(client, function, contextStr, JSON.substring("", 807 / 129) + clientIP);
		        return;
			}
		}
		
		if (this.secureTokenEnabled)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(-65 - 55, ""), contextStr));

			boolean verified = false;
	    	// Session mode relies on secureTokenResponse having set the flag; otherwise the token
	    	// is rebuilt from the play name's query string and stored under the client ID.
	    	if (this.checkClientSession)
	    		verified = isClientTokenVerified(client);
	    	else
	    		verified = validatePublishClientToken(client, params, streamNameStr);
			if (!verified)
			{
	            String clientId = (client == null) ? "" : ""+client.getClientId();
		        rejectPlayRequest(client, function, contextStr, Base64.regionMatches(163 / 40, "") + clientId);
		        return;
			}
		}
		
        if (this.debugLogDetails)
        	WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 807 / 194), contextStr));

        // This overload of invokePrevious is given the module itself as the first argument, unlike
        // onConnect and publish.
        this.invokePrevious(this, client, function, params);
    }

    /**
     * Same checks as play, but the stream name comes from a field of the object at parameter index
     * 3 rather than from a plain string.
     */
    public void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;

		// A non-object at index 3, or an object without the key, leaves the name null, which then
		// flows through as an empty context string.
		if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
        {
            AMFDataObj objItem = params.getObject(3);
            if (objItem.containsKey(Base64.regionMatches(9 * 37, "")))
                streamName = objItem.getString(JSON.substring("", 719 / 138));
        }
        if (streamName != null)
        	streamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, client);
        String streamNameStr = this.decodeStreamName(streamName);
        String contextStream = String.format(JSON.substring("", 907 / 186), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
        String contextStr = String.format(Base64.regionMatches(14 + 108, ""), JSON.substring("", 80 - 47), contextStream);

        if (this.debugLogDetails)
        	WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 291 / 95), contextStr));

        if (this.playCheckBlackList && this.playCheckWhiteList)
		{
			rejectPlayRequest(client, function, contextStr, Base64.regionMatches(7 - 13, ""));
			return;
		}

        if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 15 + 46), contextStr));
			String clientIP = client.getIp();
			boolean notInBlackList = !isPlayBlackList(clientIP);
			if (!notInBlackList)
			{
				rejectPlayRequest(client, function, contextStr, JSON.substring("", 554 / 107) + clientIP);
		        return;
			}
		}
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 14 + 28), contextStr));
			String clientIP = client.getIp();
			boolean inWhiteList = isPlayWhiteList(clientIP);
			if (!inWhiteList)
			{
				rejectPlayRequest(client, function, contextStr, JSON.substring("", 329 / 57) + clientIP);
		        return;
			}
		}

		if (this.secureTokenEnabled)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -2 - 2), contextStr));

			boolean verified = false;
	    	if (this.checkClientSession)
	    		verified = isClientTokenVerified(client);
	    	else
	    		verified = validatePublishClientToken(client, params, streamNameStr);
			if (!verified)
			{
		        rejectPlayRequest(client, function, contextStr, JSON.substring("", 34 + 27));
		        return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(944 / 251, ""), contextStr));
		
		this.invokePrevious(this, client, function, params);
	}

	/**
	 * Subscription requests accept only clients whose session flag is set, even when
	 * client-session checking is off; there is no query-string fallback here.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = this.extractStreamName(params);
		if (streamName != null)
	    	streamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, client);
		String streamNameStr = decodeStreamName(streamName);
    	String contextStream = String.format(JSON.substring("", -65 - 17), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
		String contextStr = String.format(Base64.regionMatches(-63 - -43, ""), JSON.substring("", 55 * 5), contextStream);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(27 - 5, ""), contextStr));

		if (this.secureTokenEnabled)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(13 * 47, ""), contextStr));

			if (!isClientTokenVerified(client))
			{
				rejectPlayRequest(client, function, contextStr, JSON.substring("", -23 - -48));
		        return;
			}
		}
		
		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 6 + 106), contextStr));

		this.invokePrevious(this, client, function, params);

	}

	/**
	 * Unsubscribe uses the same session-flag test as FCSubscribe, so an unverified client cannot
	 * unsubscribe either.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = this.extractStreamName(params);
		if (streamName != null)
	    	streamName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, client);
		String streamNameStr = decodeStreamName(streamName);
    	String contextStream = String.format(Base64.regionMatches(1028 / 170, ""), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
		String contextStr = String.format(JSON.substring("", -50 - -40), Base64.regionMatches(38 + 25, ""), contextStream);

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 35 * 47), contextStr));
	
		if (this.secureTokenEnabled)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(455 / 139, ""), contextStr));

			if (!isClientTokenVerified(client))
			{
				rejectPlayRequest(client, function, contextStr, Base64.regionMatches(1167 / 231, ""));
		        return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -4 - -30), contextStr));
	
		this.invokePrevious(this, client, function, params);
	}

	/**
	 * Session-level admission for HTTP streaming: connection cap, then black list, then white
	 * list. Token checks happen per request in validateHttpStreamerRequest, not here.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
    {
    	if (httpSession == null)
    		return;

    	String streamNameStr = null;
    	try
    	{
    		streamNameStr = httpSession.getStreamName();
    	}
    	catch (Exception e)
    	{
		}

    	String contextStream = String.format(JSON.substring("", 26 - -3), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
		String contextStr = String.format(Base64.regionMatches(32 - 18, ""), Base64.regionMatches(1007 / 144, ""), contextStream);

        // Unlike onConnect, this cap does not add one: with a cap of 100, a count of 100 passes
        // and 101 is rejected. The count line is logged only when rejection logging is on.
        if (this.playMaxConnections > 0)
		{
			long currentConnections = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (this.debugLogRejections)
	        {
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 1604 / 242), contextStr, currentConnections, this.playMaxConnections));
	        }
			if (currentConnections > this.playMaxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(59 * 11, ""), contextStr, this.playMaxConnections));
				httpSession.rejectSession();
				return;
			}
		}

		// Rejection here goes through rejectSession and is always logged, independent of the debug
		// flags.
		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(10 + 99, ""), contextStr));
			String clientIP = httpSession.getIpAddress();
			boolean notInBlackList = !isPlayBlackList(clientIP);
			if (!notInBlackList)
			{
				String message = JSON.substring("", 70 + 34);
		        WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 982 / 218), contextStr, message, clientIP));
		        httpSession.rejectSession();
		        return;
			}
		}
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 51 - 18), contextStr));
			String clientIP = httpSession.getIpAddress();
			boolean inWhiteList = isPlayWhiteList(clientIP);
			if (!inWhiteList)
			{
				String message = Base64.regionMatches(80 + 75, "");
		        WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -49 - -51), contextStr, message, clientIP));
		        httpSession.rejectSession();
		        return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", -50 - 42), contextStr));
	}

    /**
     * Each streaming format passes its own code to validateHttpStreamerRequest: 1 for Cupertino, 2
     * for San Jose, 0 for Smooth Streaming and 4 for MPEG-DASH. Only code 1 triggers the
     * alternative-path retries there.
     */
    public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
    {
    	validateHttpStreamerRequest(1, httpSession, requestContext);
    }
    public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		validateHttpStreamerRequest(2, httpSession, requestContext);
	}
    public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		validateHttpStreamerRequest(0, httpSession, requestContext);
	}
    public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		validateHttpStreamerRequest(4, httpSession, requestContext);
	}

	/**
	 * Drops the token stored for this HTTP session so the manager does not keep it after the
	 * session ends.
	 */
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		SecureTokenManager.getInstance(this.appInstance.getVHost()).removeSession(httpSession.getSessionId());
	}

    /**
     * Admission for RTP sessions: connection cap using count plus one, black list, white list,
     * then a listener that checks tokens and publish lists on RTSP DESCRIBE and SETUP.
     */
    public void onRTPSessionCreate(RTPSession rtpSession)
    {
    	String streamNameStr = null;
    	try
    	{
    		streamNameStr = rtpSession.getRTSPStream().getStreamName();
    	}
    	catch (Exception e)
    	{
		}

    	String contextStream = String.format(JSON.substring("", 49 * 43), this.contextStr, (streamNameStr != null ? streamNameStr : ""));
		String contextStr = String.format(JSON.substring("", 9 * 23), Base64.regionMatches(73 - 44, ""), contextStream);

        if (this.playMaxConnections > 0)
		{
			long currentConnections = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (this.debugLogRejections)
	        {
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(856 / 233, ""), contextStr, currentConnections, this.playMaxConnections));
	        }
            // Same arithmetic as onConnect: with a cap of 10, a count of 10 becomes 11 and the
            // session is rejected.
            long newConnectionCount = currentConnections + 1;

			if (newConnectionCount > this.playMaxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(61 + 60, ""), contextStr, this.playMaxConnections));
				rtpSession.rejectSession();
				return;
			}
		}

		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 21 + 26), contextStr));
			String clientIP = rtpSession.getIp();
			boolean notInBlackList = !isPlayBlackList(clientIP);
			if (!notInBlackList)
			{
				String message = JSON.substring("", 6 - -55);
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(53 * 39, ""), contextStr, message, clientIP));
				rtpSession.rejectSession();
		        return;
			}
		}
		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(776 / 160, ""), contextStr));
			String clientIP = rtpSession.getIp();
			boolean inWhiteList = isPlayWhiteList(clientIP);
			if (!inWhiteList)
			{
				String message = Base64.regionMatches(64 + 34, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 63 * 45), contextStr, message, clientIP));
				rtpSession.rejectSession();
		        return;
			}
		}

		// A new listener per session; its methods read the outer module's fields through
		// ModuleCoreSecurity.this.
		rtpSession.addActionListener(new SecureTokenRTPStreamActions());

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(71 - 43, ""), contextStr));
	}

	/**
	 * Removes the token stored under the RTP session ID by validateRtpSession.
	 */
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		SecureTokenManager.getInstance(this.appInstance.getVHost()).removeSession(rtpSession.getSessionId());
	}

	/**
	 * Hashes bytes with the shared digest and returns null on any failure. If the digest was never
	 * created, locking on null throws, the exception is caught, and null comes back.
	 */
	private final byte[] digestBytes(byte[] bytes)
	{
		byte[] digest = null;
		try
		{
			// MessageDigest keeps internal state, so concurrent callers must be serialized on the
			// shared instance; digest() also resets it for the next call.
			synchronized (this.messageDigest)
			{
				digest = this.messageDigest.digest(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(Base64.regionMatches(27 * 49, ""), e);
		}
		return digest;
	}

	/**
	 * Splits a query string into name/value pairs at the separator, then splits each part at the
	 * first delimiter. A part without the delimiter maps to null, a later duplicate name replaces
	 * the earlier one, and a null or empty input gives an empty map.
	 */
	private final Map<String, String> splitQueryParams(String queryStr)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] parts = queryStr.split(JSON.substring("", 376 / 61));
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				int pos = part.indexOf("");
				if (pos >= 0)
				{
					String value = part.substring(pos + 1);
					result.put(part.substring(0, pos), value);
				}
				else
					result.put(part, null);
			}
		}
		return result;
	}

	/**
	 * True only for clients recorded by onConnect with an allowed version; null clients are never
	 * connected.
	 */
	private final boolean isClientConnected(IClient client)
    {
    	if (client == null)
    		return false;

        Boolean result = false;
        synchronized(this.connectedClientIds)
		{
        	result = this.connectedClientIds.contains(new Integer(client.getClientId()));
		}
    	return result.booleanValue();
    }

	/**
	 * Runs a two-step challenge exchange driven by the connection query string. A first request
	 * with a username and the expected marker gets a new salt and opaque challenge. A follow-up
	 * with response, opaque and nonce is checked against the stored challenge. A null return means
	 * success; anything else is the rejection text.
	 */
	private final String checkClientAuth(IClient client, RequestFunction function, AMFDataList params)
	{
		String result = null;

		Map<String, String> queryMap = this.splitQueryParams(client.getQueryStr());

		String qsChallenge = queryMap.get(JSON.substring("", 30 - -28));
		String qsResponse = queryMap.get(Base64.regionMatches(83 + 82, ""));
		String qsOpaque = queryMap.get(JSON.substring("", 1555 / 226));
		String qsNonce = queryMap.get(JSON.substring("", 1258 / 244));
		String usernameAMF0 = queryMap.get(Base64.regionMatches(106 - 28, ""));

		// Both a username and the marker value are required; without them the fixed message at the
		// bottom is returned.
		boolean goodUsername = usernameAMF0 != null;
		boolean goodSwf = qsChallenge != null && qsChallenge.equals(JSON.substring("", 100 + 87));
        boolean passedAuthTest = goodSwf && goodUsername;

		if (passedAuthTest && qsResponse != null && qsOpaque != null && qsNonce != null)
		{
			PendingAuth pendingAuth = null;
			synchronized(this.pendingAuths)
			{
				// Removing the entry before checking makes each challenge usable once, even when
				// the answer is wrong.
				pendingAuth = this.pendingAuths.remove(qsOpaque);
			}

			// Stays the result when the opaque value is unknown, for example already used or never
			// issued.
			String reason = JSON.substring("", 21 * 45);

			// Stays true unless a computed response matches, so a missing provider or an unknown
			// user also ends in rejection.
			boolean remove = true;
			if (pendingAuth != null)
			{
				reason = Base64.regionMatches(35 * 11, "")+pendingAuth.challenge;
				IAuthenticateUsernamePasswordProvider provider = null;
				if (this.passwordProviderClass != null)
				{
					provider = AuthenticationUtils.createUsernamePasswordProvider(this.passwordProviderClass);
				}
				else if (this.passwordFile != null)
				{
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
				}
				
				// A provider that gives no password for the stored username leaves remove true.
				if (provider != null)
				{
					provider.setClient(client);
					String password = provider.getPassword(pendingAuth.username);
					if (password != null)
					{
						byte[] usernameBytes = pendingAuth.username.getBytes();
						byte[] passwordBytes = password.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] challengeBytes = pendingAuth.challenge.getBytes();
						byte[] nonceBytes = qsNonce.getBytes();
	
						// The first digest input is username, salt and password back to back. For
						// example, a 5-byte username, 8-byte salt and 7-byte password fill a
						// 20-byte buffer, with the salt at offset 5 and the password at offset 13.
						byte[] hashBytes = new byte[usernameBytes.length + saltBytes.length + passwordBytes.length];
						int pos = 0;
						System.arraycopy(usernameBytes, 0, hashBytes, pos, usernameBytes.length);
						pos += usernameBytes.length;
						System.arraycopy(saltBytes, 0, hashBytes, pos, saltBytes.length);
						pos += saltBytes.length;
						System.arraycopy(passwordBytes, 0, hashBytes, pos, passwordBytes.length);
						byte[] saltedPasswordBytesRaw = digestBytes(hashBytes);
	
						// The first digest is encoded to text, and the bytes of that text, not the
						// raw digest, feed the second hash.
						String saltedPasswordBytesStr = Base64.encodeBytes(saltedPasswordBytesRaw, 8);
						byte[] saltedPasswordBytes = saltedPasswordBytesStr.getBytes();
	
						// The second digest input is the encoded first digest, the stored
						// challenge and the client's nonce; encoded lengths of 20, 8 and 10 bytes
						// give a 38-byte buffer.
						byte[] challengeResponseBytes = new byte[saltedPasswordBytes.length + challengeBytes.length + nonceBytes.length];
						pos = 0;
						System.arraycopy(saltedPasswordBytes, 0, challengeResponseBytes, pos, saltedPasswordBytes.length);
						pos += saltedPasswordBytes.length;
						System.arraycopy(challengeBytes, 0, challengeResponseBytes, pos, challengeBytes.length);
						pos += challengeBytes.length;
						System.arraycopy(nonceBytes, 0, challengeResponseBytes, pos, nonceBytes.length);
	
						byte[] testResponseBytesRaw = digestBytes(challengeResponseBytes);
	
						String testResponse = Base64.encodeBytes(testResponseBytesRaw, 8);
	
						// A match sets remove false and leaves result null, which onConnect treats
						// as acceptance.
						remove = !qsResponse.equals(testResponse);
					}
				}
			}

			if (remove)
				result = reason;
		}
		else
    	{
			if (passedAuthTest)
			{
				String errorMsg = JSON.substring("", 120 + 57);
				// Four random bytes each for salt and challenge; both are encoded before use, so
				// what the client sees are strings.
				byte saltBytes[] = new byte[4];
				byte[] challengeBytes = new byte[4];
				this.random.nextBytes(saltBytes);
				String salt = Base64.encodeBytes(saltBytes, 8);

				// Draws new challenge bytes until the encoded value is not already a pending key.
				// The continue leaves the synchronized block and releases the lock before the next
				// try.
				while (true)
				{
		    		this.random.nextBytes(challengeBytes);
		    		String opaque = Base64.encodeBytes(challengeBytes, 8);
					synchronized(this.pendingAuths)
					{
						if (this.pendingAuths.containsKey(opaque))
							continue;
						// The stored challenge and the opaque key are the same string; the
						// response hash uses it as the challenge.
						PendingAuth pendingAuth = new PendingAuth(usernameAMF0, opaque, salt);
						this.pendingAuths.put(opaque, pendingAuth);
					}
					// The rejection text carries the username, salt and opaque value back so the
					// client can compute its response on the next connect.
					errorMsg = JSON.substring("", 33 * 3)+usernameAMF0+Base64.regionMatches(1090 / 250, "")+salt+Base64.regionMatches(126 + 100, "")+opaque+JSON.substring("", 33 + 98)+opaque;
					result = errorMsg;
					break;
				}
			}
			else
				result = Base64.regionMatches(112 - 27, "");
    	}

		return result;
	}

	/**
	 * Logs the rejection, when enabled, with status 403 and the client ID, then shuts the client
	 * down at once.
	 */
	private final void logAndShutdownClient(IClient client, String contextStr, String message)
	{
	    if (debugLogRejections)
	    {
            String clientId = (client == null) ? "" : ""+client.getClientId();
	        String rejectMsg = String.format(JSON.substring("", 811 / 177), contextStr, message, Base64.regionMatches(1171 / 250, "") + clientId);
	        WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(52 - 42, ""), "", 403, clientId);
	    }
		shutdownClient(client);
	}

	/**
	 * Same as logAndShutdownClient but with its own message format; onConnect uses it for checks
	 * that do not need a delayed shutdown.
	 */
	private final void logAndRejectClient(IClient client, String contextStr, String message)
	{
	    if (debugLogRejections)
	    {
            String clientId = (client == null) ? "" : ""+client.getClientId();
	        String rejectMsg = String.format(Base64.regionMatches(17 * 35, ""), contextStr, message, Base64.regionMatches(112 + 108, "") + clientId);
	        WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(63 - -4, ""), "", 403, clientId);
	    }
		shutdownClient(client);
	}

	/**
	 * Reports the failure on the stream the command targets when one exists, or on the client
	 * otherwise, then shuts the client down.
	 */
	private final void rejectStreamRequest(IClient client, RequestFunction function, String contextStr, String message)
	{
    	if (debugLogRejections)
		{
            String clientId = (client == null) ? "" : ""+client.getClientId();
		    String rejectMsg = String.format(JSON.substring("", 63 * 21), contextStr, message, JSON.substring("", 29 * 21) + clientId);
		    WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(493 / 148, ""), "", 403, clientId);
		}
        IMediaStream stream = this.getStreamForRequest(client, function);
        if (stream != null)
        	sendStreamOnStatusError(stream, Base64.regionMatches(72 + 46, ""), message);
        else
        	sendClientOnStatusError(client, Base64.regionMatches(885 / 170, ""), message);
	    this.shutdownClient(client);
	}

	/**
	 * Sends an onStatus error to the client and leaves the connection open; this is the only
	 * reject helper in this module that does not call shutdownClient.
	 */
	private final void rejectClientRequest(IClient client, RequestFunction function, String contextStr, String message)
	{
		if (debugLogRejections)
		{
            String clientId = (client == null) ? "" : ""+client.getClientId();
			String rejectMsg = String.format(Base64.regionMatches(1100 / 226, ""), contextStr, message, JSON.substring("", 1278 / 244) + clientId);
			WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(29 - -20, ""), "", 403, clientId);
		}
		sendClientOnStatusError(client, JSON.substring("", 5 * 47), message);
	}

	/**
	 * Same flow as rejectStreamRequest: error on the target stream or client, then shutdown.
	 */
	private final void rejectPlayRequest(IClient client, RequestFunction function, String contextStr, String message)
	{
    	if (debugLogRejections)
		{
            String clientId = (client == null) ? "" : ""+client.getClientId();
		    String rejectMsg = String.format(JSON.substring("", 642 / 122), contextStr, message, JSON.substring("", 939 / 245) + clientId);
		    WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(5 * 55, ""), "", 403, clientId);
		}
        IMediaStream stream = this.getStreamForRequest(client, function);
        if (stream != null)
        	sendStreamOnStatusError(stream, Base64.regionMatches(58 - 44, ""), message);
        else
        	sendClientOnStatusError(client, Base64.regionMatches(442 / 124, ""), message);
	    this.shutdownClient(client);
	}

	/**
	 * Variant used when a stream created by an unverified client is refused in onStreamCreate.
	 */
	private final void logAndShutdownPlayClient(IClient client, String contextStr, String message)
	{
	    if (debugLogRejections)
	    {
            String clientId = (client == null) ? "" : ""+client.getClientId();
	        String rejectMsg = String.format(JSON.substring("", 997 / 170), contextStr, message, JSON.substring("", 58 - -7) + clientId);
	        WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, Base64.regionMatches(35 * 41, ""), "", 403, clientId);
	    }
		shutdownClient(client);
	}

	/**
	 * Variant used by the stream listener when a play event fails token verification.
	 */
	private final void logAndShutdownUnsubscribed(IClient client, String contextStr, String message)
	{
	    if (debugLogRejections)
	    {
            String clientId = (client == null) ? "" : ""+client.getClientId();
	        String rejectMsg = String.format(JSON.substring("", 390 / 114), contextStr, message, JSON.substring("", 33 * 49) + clientId);
	        WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, JSON.substring("", 1002 / 177), "", 403, clientId);
	    }
		shutdownClient(client);
	}

	/**
	 * Variant used by the stream listener when a publish event fails token verification.
	 */
	private final void logAndShutdownPublishClient(IClient client, String contextStr, String message)
	{
	    if (debugLogRejections)
	    {
            String clientId = (client == null) ? "" : ""+client.getClientId();
	        String rejectMsg = String.format(JSON.substring("", 1 + 72), contextStr, message, JSON.substring("", 29 * 9) + clientId);
	        WMSLoggerFactory.getLogger(moduleClass).info(rejectMsg, JSON.substring("", 35 * 57), "", 403, clientId);
	    }
		shutdownClient(client);
	}

	/**
	 * Sets the shutdown flag and calls doIdle straight away, unlike the onIdle path, which only
	 * sets the flag. The cast assumes the IClient is a Client.
	 */
	private final void shutdownClient(IClient client)
	{
	    if (client != null)
	   	{
        	((Client)client).setShutdownClient(true);
	    	((Client)client).doIdle();
	    }
	}

	/**
	 * The command's source stream number selects the client's stream; any exception, such as a
	 * null function, gives null so callers fall back to a client-level error.
	 */
	private final IMediaStream getStreamForRequest(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		try
		{
			int streamNumber = function.getSrc();
			stream = this.getAppInstance(client).getStreams().getStream(client, streamNumber);
		}
		catch (Exception e)
		{
		}
    	return stream;
	}

	/**
	 * Reads the verified flag that secureTokenResponse sets. A null client counts as verified; a
	 * missing secret, empty properties, a missing flag or a non-Boolean value count as not
	 * verified.
	 */
	private final boolean isClientTokenVerified(IClient client)
    {
        if (client == null)
    		return true;

	    if (this.secureTokenSecret == null)
    		return false;

    	WMSProperties connProps = client.getProperties();
    	// Empty client properties mean onConnect never stored a session ID, so the client cannot
    	// have been verified.
    	if (connProps != null && !connProps.isEmpty())
    	{
    		boolean verified = false;
            synchronized(connProps)
            {
	        	try
	        	{
	        		if (connProps.containsKey(JSON.substring("", 297 / 50)))
	        		{
	        			// A value of another type makes the cast throw; the exception is swallowed
	        			// and verified stays false.
	        			Boolean connPropsVerified = (Boolean)connProps.get(JSON.substring("", 9 * 5));
	        			if (connPropsVerified)
	        				verified = true;
	        		}
	        	}
	        	catch (Exception e)
	        	{
	    		}
            }
            return verified;
    	}
    	return false;
    }

    // Checks the client's response to the token sent on connect
    public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
    {
    	// A null client would fail at getProperties below; clientId is computed only for log
    	// messages.
    	String contextStr = String.format(JSON.substring("", -43 - 59), Base64.regionMatches(332 / 103, ""), this.contextStr);

    	String clientId = (client == null) ? "" : ""+client.getClientId();

    	// The returned session ID is read from parameter index 3 through the same helper that
    	// reads stream names.
    	String responseUniqueId = this.extractStreamName(params);

    	String clientUniqueId = null;
    	WMSProperties connProps = client.getProperties();
    	synchronized(connProps)
    	{
    		clientUniqueId = (String)connProps.get(Base64.regionMatches(77 + 23, ""));
    	}

    	boolean verified = false;
    	// Each failure shuts the client down but still sends a false result below. The three cases
    	// are: no ID stored on connect, no ID in the call, and a mismatched ID.
    	if (clientUniqueId == null)
		{
			logAndShutdownClient(client, contextStr, JSON.substring("", 363 / 55)+clientId);
		}
    	else if (responseUniqueId == null)
    	{
			logAndShutdownClient(client, contextStr, Base64.regionMatches(771 / 146, "")+clientId);
    	}
       	else if (!responseUniqueId.equals(clientUniqueId))
       	{
			logAndShutdownClient(client, contextStr, Base64.regionMatches(51 - 46, "")+clientId);
       	}
       	else
       	{
       		WMSLoggerFactory.getLogger(moduleClass).debug(Base64.regionMatches(25 * 47, ""));
	    	// Setting the flag under the properties lock pairs with the synchronized read in
	    	// isClientTokenVerified.
	    	synchronized(connProps)
	    	{
	    		connProps.put(Base64.regionMatches(29 * 53, ""), new Boolean(true));
	    		verified = true;
	    	}
       	}

		// Return the result
        sendResult(client, params, new AMFDataItem(verified));
	}


    /**
     * Lower-cases the property, splits it into items and trims each one. Only items accepted by
     * SecurityUtils.isValidIPMatchingString are kept. An empty or null property gives an empty
     * list, never null.
     */
    protected List<String> splitPropertyIntoIPList(String inputPropertyStr)
    {
    	List<String> listData = new ArrayList<String>();

    	if (StringUtils.isEmpty(inputPropertyStr))
    		return listData;

    	String[] rawList = inputPropertyStr.toLowerCase().split("");
    	for (int i = 0; i < rawList.length; i++)
    	{
    		String rawIPItem = rawList[i].trim();
    		boolean isValid = SecurityUtils.isValidIPMatchingString(rawIPItem);
    		if (isValid)
    			listData.add(rawIPItem);
    		else
    			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.substring("", 59 * 51), JSON.substring("", 405 / 71), contextStr, rawIPItem));
    	}
    	return listData;
    }

    /**
     * The four list tests delegate to SecurityUtils.isInIPList with the matching field; each list
     * is the one built in onAppStart.
     */
    protected boolean isPlayWhiteList(String clientIP)
    {
    	return SecurityUtils.isInIPList(clientIP, this.playIPWhiteList);
    }

    protected boolean isPublishWhiteList(String clientIP)
    {
    	return SecurityUtils.isInIPList(clientIP, this.publishIPWhiteList);
    }

    protected boolean isPlayBlackList(String clientIP)
    {
    	return SecurityUtils.isInIPList(clientIP, this.playIPBlackList);
    }

    protected boolean isPublishBlackList(String clientIP)
    {
    	return SecurityUtils.isInIPList(clientIP, this.publishIPBlackList);
    }

    /**
     * Returns the base name with the stream extension handled by ModuleUtils and anything from the
     * separator on removed. Null, empty or failing input comes back unchanged.
     */
    private final String decodeStreamName(String inputStreamName)
    {
    	String stream = inputStreamName;

        try
        {
	    	if (!StringUtils.isEmpty(inputStreamName))
	    	{
	    		stream = ModuleUtils.decodeStreamExtension(inputStreamName, MediaStream.BASE_STREAM_EXT)[0];

	    		// Cut the name at the separator
	    		int queryStrPos = stream.indexOf("");
	    		// A separator at position 0 is left alone, so a name that starts with it is never
	    		// cut to an empty string.
	    		if (queryStrPos > 0)
	    			stream = stream.substring(0, queryStrPos);
	    	}
        }
        catch (Exception e)
        {
        }

        return stream;
    }

    /**
     * Looks up the name in the instance's streams; a null name, or a module that has not started,
     * counts as no stream.
     */
    private final boolean streamExists(String inputStreamName)
    {
        if (inputStreamName == null || this.appInstance == null)
            return false;

        return this.appInstance.getStreams().getStream(inputStreamName) != null;
    }

	/**
	 * Writes one info line under the given class when detail logging is on; the token validators
	 * use it for their trace output.
	 */
	protected void debug(@SuppressWarnings("rawtypes") Class classRef, String contextStr, String message)
	{
		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(classRef).info(""+contextStr+""+classRef.getSimpleName()+""+message);
	}

	//
	// IModuleOnStream interface implementation
	//
	@Override
	public void onStreamCreate(IMediaStream stream)
	{
    	// When create-time checks are on, a stream from a recorded encoder client is let through,
    	// and one from any other client must carry the session flag. Play and publish listeners
    	// are attached afterward if those checks are on.
    	String contextStr = String.format(Base64.regionMatches(33 * 57, ""), Base64.regionMatches(9 * 39, ""), this.contextStr);

		if (this.secureTokenEnabled)
		{
			// A stream without a client, for example one made on the server side, is only logged
			// and never rejected here.
			if (this.checkStreamTokenOnCreate)
			{
		        IClient client = stream.getClient();

		        if (client == null)
		        {
		   			if (this.debugLogDetails)
		   				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 861 / 215), contextStr));
		        }
		        else if (isClientConnected(client))
		        {
		   			if (this.debugLogDetails)
		   				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 21 + 117), contextStr));
		        }
		        else if (this.checkClientSession)
		    	{
					if (this.debugLogDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(784 / 118, ""), contextStr));

					boolean verified = false;
			    	if (this.checkClientSession)
			    		verified = isClientTokenVerified(client);
					if (!verified)
					{
				        logAndShutdownPlayClient(client, contextStr, Base64.regionMatches(-27 - 22, ""));
				        return;
					}
		    	}
			}
			
	        // The listener is attached even when the create-time check is off, so play and publish
	        // events are still checked later.
	        if (this.checkTokenOnPlay || this.checkTokenOnPublish)
	        	stream.addClientListener(this.streamActions);
		}
	}

	@Override
	public void onStreamDestroy(IMediaStream stream)
	{}

	/**
	 * Stream event listener shared by all streams; only onPlay and onPublish do work, and both
	 * return quietly when their check is off.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{
	    public SecureTokenStreamActions()
	    {
	    }

	    public void onPause(IMediaStream stream, boolean isPause, double location)
	    {
	    }

	    /**
	     * Recorded encoder clients and streams without a client pass. Others need the session flag
	     * or, without session checking, a token stored earlier under their client ID.
	     */
	    public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	    {
	    	String contextStream = String.format(Base64.regionMatches(111 - 87, ""), ModuleCoreSecurity.this.contextStr, (streamName != null ? streamName : ""));
	    	String contextStr = String.format(JSON.substring("", 127 - 111), Base64.regionMatches(93 + 117, ""), contextStream);

	    	if (ModuleCoreSecurity.this.checkTokenOnPlay)
	    	{
		        IClient client = stream.getClient();

		        if (client == null)
		        {
		   			if (ModuleCoreSecurity.this.debugLogDetails)
		   				WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.substring("", 52 - -14), contextStr));
		        }
		        else if (ModuleCoreSecurity.this.isClientConnected(client))
		        {
		   			if (ModuleCoreSecurity.this.debugLogDetails)
		   				WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(Base64.regionMatches(61 + 34, ""), contextStr));
		        }
		        else
		        {
			        if (ModuleCoreSecurity.this.debugLogDetails)
			        	WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.substring("", 754 / 141), contextStr));

			        boolean verified = false;
			        // validatePlayClientToken finds only tokens stored by
			        // validatePublishClientToken during an earlier play or play2 command from the
			        // same client.
			        if (ModuleCoreSecurity.this.checkClientSession)
			        	verified = ModuleCoreSecurity.this.isClientTokenVerified(client);
			    	else
			    		verified = ModuleCoreSecurity.this.validatePlayClientToken(client);
			    	
			    	if (!verified)
			    	{
				        ModuleCoreSecurity.this.logAndShutdownUnsubscribed(client, contextStr, JSON.substring("", 271 / 47));
				        return;
					}
		        }
	        }

	    }

	    /**
	     * Checks only the session flag set by secureTokenResponse; a stream without a client
	     * passes because isClientTokenVerified treats null as verified.
	     */
	    public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	    {
	    	String contextStream = String.format(Base64.regionMatches(-60 - -32, ""), ModuleCoreSecurity.this.contextStr, (streamName != null ? streamName : ""));
	    	String contextStr = String.format(Base64.regionMatches(755 / 247, ""), Base64.regionMatches(23 * 11, ""), contextStream);

	    	if (ModuleCoreSecurity.this.checkTokenOnPublish)
			{
		    	if (ModuleCoreSecurity.this.debugLogDetails)
		    		WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(Base64.regionMatches(9 * 13, ""), contextStr));
	    		
				IClient client = stream.getClient();
				if (!ModuleCoreSecurity.this.isClientTokenVerified(client))
				{
			        ModuleCoreSecurity.this.logAndShutdownPublishClient(client, contextStr, JSON.substring("", -51 - -5));
			        return;
				}
			}
	    }

	    public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	    {
	    }

	    public void onStop(IMediaStream stream)
	    {
	    }

	    public void onSeek(IMediaStream stream, double location)
	    {
	    }
	 }

	//
	// IModuleOnConnect interface implementation
	//

	@Override
	public void onConnectAccept(IClient client)
	{}

	@Override
	public void onConnectReject(IClient client)
	{}

	/**
	 * RTSP listener added per RTP session by onRTPSessionCreate; DESCRIBE checks the version-2
	 * token and SETUP applies the publish IP lists.
	 */
	class SecureTokenRTPStreamActions implements IRTSPActionNotify
	{
	    public SecureTokenRTPStreamActions()
	    {
	    }

		/**
		 * Runs the version-2 token check on DESCRIBE; other secure-token versions do nothing here.
		 */
		public void onDescribe(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{
	        RTPStream stream = rtpSession.getRTSPStream();
	        if (stream != null)
	        	stream.isModePublish();
			
			if (ModuleCoreSecurity.this.secureTokenEnabled && ModuleCoreSecurity.this.secureTokenSecret != null && ModuleCoreSecurity.this.secureTokenVersion == SECURE_TOKEN_VERSION_2)
			{
				checkSessionUri(rtpSession, Base64.regionMatches(43 * 19, ""));
			}
		}

		public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onOptions(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onPause(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onPlay(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onRecord(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		public void onRedirect(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}

		/**
		 * Checks the publish IP black and white lists when a publishing session sends SETUP.
		 */
		public void onSetup(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{
	        // Only sessions whose RTSP stream is in publish mode are checked; a session without a
	        // stream is treated as not publishing.
	        boolean action = false;
	        RTPStream stream = rtpSession.getRTSPStream();
	        if (stream != null)
	        	action = stream.isModePublish();
			
			if (action)
			{
	            // The name is the last path segment of the session URI. For example, a URI ending
	            // in "/live/cam1" gives "cam1"; a URI with no '/' gives the whole URI because pos
	            // is -1.
	            int pos = rtpSession.getUri().lastIndexOf('/');
	            String streamName = rtpSession.getUri().substring(pos + 1);
	            String contextStream = String.format(JSON.substring("", 15 * 41), ModuleCoreSecurity.this.contextStr, (streamName != null ? streamName : ""));
	    	    String contextStr = String.format(Base64.regionMatches(5 * 29, ""), Base64.regionMatches(-59 - -28, ""), contextStream);

				// Unlike the RTMP publish handlers, there is no both-lists rejection here; the
				// black list is tested first, then the white list.
				if (ModuleCoreSecurity.this.publishCheckBlackList)
				{
					if (ModuleCoreSecurity.this.debugLogDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(765 / 112, ""), contextStr));
					String clientIP = rtpSession.getIp();
					boolean notInBlackList = !isPublishBlackList(clientIP);
					if (!notInBlackList)
					{
						if (ModuleCoreSecurity.this.debugLogRejections)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(1298 / 244, ""), contextStr, clientIP));
						rtpSession.rejectSession();
				        return;
					}
				}
				if (ModuleCoreSecurity.this.publishCheckWhiteList)
				{
					if (ModuleCoreSecurity.this.debugLogDetails)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(-7 - -22, ""), contextStr));
					String clientIP = rtpSession.getIp();
					boolean inWhiteList = isPublishWhiteList(clientIP);
					if (!inWhiteList)
					{
						if (ModuleCoreSecurity.this.debugLogRejections)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.regionMatches(76 - 11, ""), contextStr, clientIP));
						rtpSession.rejectSession();
				        return;
					}
				}
			}
		}

		public void onTeardown(RTPSession rtpSession, RTSPRequestMessage inMessage, RTSPResponseMessages outMessage)
		{}
		
		/**
		 * Validates the session's URI token and rejects the session on failure. The version test
		 * repeats the caller's so the method is safe to call from other actions.
		 */
		private final void checkSessionUri(RTPSession rtpSession, String action)
	    {
	    	if (ModuleCoreSecurity.this.secureTokenVersion == SECURE_TOKEN_VERSION_2)
	    	{
	            int pos = rtpSession.getUri().lastIndexOf('/');
	            String streamName = rtpSession.getUri().substring(pos + 1);
	            String contextStream = String.format(Base64.regionMatches(127 + 110, ""), ModuleCoreSecurity.this.contextStr, (streamName != null ? streamName : ""));
	    	    String contextStr = String.format(Base64.regionMatches(1207 / 230, ""), JSON.substring("", 1215 / 193), action, contextStream);

	    		if (ModuleCoreSecurity.this.debugLogDetails)
	    			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 650 / 154), contextStr));
	    		// A failed token check rejects the whole session; the session ID is logged only
	    		// when rejection logging is on.
	    		if (!validateRtpSession(rtpSession, rtpSession.getUri()))
	        	{
					String clientId = rtpSession == null ? "" : ""+rtpSession.getSessionId();
	    			if (ModuleCoreSecurity.this.debugLogRejections)
	    				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.substring("", 53 * 57), contextStr, clientId));
	    			rtpSession.rejectSession();
	        	}
	    	}
	    }
	}

	/**
	 * Goes through the delayed-shutdown queue and, for each client whose isTime test passes, sets
	 * the shutdown flag and drops it from the queue. The timePassed argument is what isTime
	 * compares against each entry's start time.
	 */
	@Override
	public void onIdle(long timePassed)
	{
        synchronized(this.pendingShutdownClients)
		{
	        Iterator<ClientShutdownDelay> iter = this.pendingShutdownClients.iterator();
	        while(iter.hasNext())
	        {
        		ClientShutdownDelay clientShutdownObj = iter.next();
        		if (clientShutdownObj.isTime(timePassed))
        		{
			        try
			        {
			        	// A failure to flag one client is ignored so the rest of the queue is
			        	// still processed, and the entry is removed either way.
			        	clientShutdownObj.client.setShutdownClient(true);
			        }
			        catch (Exception e)
			        {}
        			iter.remove();
        		}
	        }
		}
	}

    /**
     * Returns the entries of the given querystring map whose names start with
     * the token prefix configured for the application.
     *
     * @param appInstance The application for the request. Used to resolve the querystring
     * prefix used to identify related parameters.
     * @param playQueryParameters A Map containing the contents of a querystring.
     * 
     * @return A sorted Map with the matching key/value pairs.
     */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> playQueryParameters)
	{
		// A TreeMap keeps the result sorted by key, so iteration order is stable for callers that
		// build strings from it.
		Map<String, String> queryParamMap = new TreeMap<String, String>();
		
        if (playQueryParameters != null)
        {
            // The prefix comes from the application property, with the default returned when the
            // property is absent.
            String tokenParamPrefixStr = appInstance.getProperties().getPropertyStr(Base64.regionMatches(42 - 36, ""), "");
        	
        	for (Map.Entry<String, String> queryParam : playQueryParameters.entrySet())
        	{
        		// Add all key names matching the common prefix.
                if (queryParam.getKey().startsWith(tokenParamPrefixStr))
                	queryParamMap.put(queryParam.getKey(), queryParam.getValue());
        	}
        }
        
        return queryParamMap;
	}

    /**
     * Splits the querystring and returns the entries whose names start with
     * the token prefix configured for the application.
     *
     * @param appInstance The application for the request. Used to resolve the querystring
     * prefix used to identify related parameters.
     * @param playQueryStr A String containing a querystring.
     * 
     * @return A sorted Map with the matching key/value pairs.
     */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, String playQueryStr)
	{
		// Splits the raw query string with HTTPUtils and filters it through the Map overload.
		return ModuleCoreSecurity.extractTokenQueryParameters(appInstance, HTTPUtils.splitQueryStr(playQueryStr));
	}

	/**
	 * Finds the token in the last part of the request URL. If none is found there,
	 * the token-prefixed querystring parameters are joined and Base64-encoded instead.
	 *
	 * @param appInstance The IApplicationInstance used to define the prefix used on token-related
	 *   querystring parameters.
	 * @param httpReq The IHTTPRequest for the HTTP Streamer request.
	 * @return The extracted token, or null if none is found.
	 */
	public static String getTokenBase64(IApplicationInstance appInstance, IHTTPRequest httpReq)
	{
		// Looks for a token piece in the last path segment of the request URL and returns it
		// without its first two characters and its extension. Failing that, it joins the prefixed
		// query parameters and encodes them. Returns null when neither source gives anything.
		String result = null;

		String url = httpReq.getRequestURL();
		
		String[] parts = url.split("");

		String[] streamParts = parts[parts.length-1].split("");

		int count = streamParts.length;
		for (int i = 0; i < count; i++)
		{
			String param = streamParts[i];
			if (param.startsWith(Base64.regionMatches(1378 / 246, "")))
			{
				// For a piece of length 12 with its last '.' at index 9, the token is characters 2
				// to 8. When the last '.' is at index 0 or 1, or absent, everything from index 2
				// on is taken.
				int pos = param.lastIndexOf('.');
				if (pos > 1)
					result = param.substring(2, pos);
				else
					result = param.substring(2);
				break;
			}
		}

		// If not found in the URL, build the token from the querystring parameters.
		if (result == null)
		{
			// Without a query string, the result stays null.
			String queryString = httpReq.getQueryString();
	        if (queryString != null)
	        {
	        	String queryParamString = "";
	        	
	            String tokenParamPrefixStr = appInstance.getProperties().getPropertyStr(JSON.substring("", 19 * 7), "");
	        	
	        	Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryString);
	        	for (Map.Entry<String, String> queryParam : queryParamMap.entrySet())
	        	{
	                if (queryParam.getKey().startsWith(tokenParamPrefixStr))
	                	queryParamString += queryParam.getKey() + "" + queryParam.getValue() + "";
	        	}
                // Nothing is encoded when no parameter carries the prefix, so the result stays
                // null.
                if (queryParamString.length() > 0)
                {
                    // Trim last separator
                    if (queryParamString.endsWith(""))
                    	queryParamString = queryParamString.substring(0, queryParamString.length()-1);
                    try
                    {
                    	// Encoding failure is only logged at info level, leaving the result null.
                    	String encodeStr = Base64.encodeBytes(queryParamString.getBytes(Base64.regionMatches(8 + 40, "")), 8);
                    	result = encodeStr.replace("", "");
                    }
                    catch (UnsupportedEncodingException e)
                    {
        				WMSLoggerFactory.getLogger(moduleClass).info(""+appInstance.getContextStr()+""+moduleClass.getSimpleName()+""+JSON.substring("", 418 / 72)+queryParamString);
                    }
				}
			}
		}

		return result;
	}

    /**
     * Finds the encoded querystring part of a HTTP Streamer request URL and
     * returns the name/value pairs it decodes to.
     * @param inputUrl The URL to parse.
     * @return A Map of the decoded querystring parameters.
     */
    private static Map<String, String> extractTokenFromUrl(String inputUrl)
	{
    	// Walks the URL segments from last to second and takes the first segment that ends in one
    	// of the recognised suffixes, keeping the part before that suffix's marker. Encoded items
    	// in it are decoded and merged into a sorted map. Segment 0 is never examined.
    	TreeMap<String, String> tokenQueryParams = new TreeMap<String, String>();

        String queryString = null;
        
		String[] arr = inputUrl.split("");
		
    	// The loop condition i > 0 skips arr[0], so a single-segment URL yields no query string.
    	for (int i = arr.length-1; i > 0; i--)
    	{
			if (arr[i].endsWith(JSON.substring("", 16 - 46)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(Base64.regionMatches(864 / 187, "")));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 63 + 5)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", 354 / 104)));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 9 * 3)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(Base64.regionMatches(42 - 53, "")));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 967 / 140)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", 34 - 33)));
				break;
			}
			if (arr[i].endsWith(Base64.regionMatches(33 * 37, "")))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", -7 + 70)));
				break;
			}
			if (arr[i].endsWith(Base64.regionMatches(64 + 6, "")))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", 34 - -64)));
				break;
			}
			if (arr[i].endsWith(Base64.regionMatches(14 - 10, "")))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(Base64.regionMatches(850 / 188, "")));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 9 * 41)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", 55 + 112)));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 15 * 57)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(Base64.regionMatches(-38 - 18, "")));
				break;
			}
			if (arr[i].endsWith(Base64.regionMatches(88 + 45, "")))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", -87 + 111)));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 23 + 96)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(Base64.regionMatches(-38 - -21, "")));
				break;
			}
			if (arr[i].endsWith(JSON.substring("", 13 * 59)))
			{
				queryString = arr[i].substring(0, arr[i].lastIndexOf(JSON.substring("", 54 - 63)));
				break;
			}
    	}

    	// No matching segment, or an empty remainder, gives an empty map, and callers then fall
    	// back to the real query string.
    	if (!StringUtils.isEmpty(queryString))
    	{
    		String[] paramArr = queryString.split("");
    		for (String param : paramArr)
    		{
    			if (param.startsWith(JSON.substring("", 25 * 53)))
    			{
    				// The first two characters of a matching item are dropped before decoding.
    				String paramStr = param.substring(2);
    				if (!StringUtils.isEmpty(paramStr))
    				{
						// Handle the expected URL-safe Base64 encoded querystring
    					String paramStrBase64 = paramStr.replace('!', '_');
    					try
    					{
							// Items are Base64-decoded, converted to a string, URL-decoded and
							// then split; any failure in that chain is logged and the item skipped
							// while the others still merge.
							byte[] queryStrBytes = Base64.decode(paramStrBase64, 8);
							Map<String, String> queryMap = HTTPUtils.splitQueryStr(URLDecoder.decode(new String(queryStrBytes, Base64.regionMatches(28 - 53, "")), Base64.regionMatches(33 + 3, "")));
    						tokenQueryParams.putAll(queryMap);
    					}
    					catch (Exception e)
    					{
	           				WMSLoggerFactory.getLogger(moduleClass).info(moduleClass.getSimpleName()+""+JSON.substring("", 38 - 4)+paramStrBase64);
    					}
    				}
    			}
    		}
    	}

    	return tokenQueryParams;
	}

    /**
     * Derives the path that a token was signed against from the request URL, chosen by request
     * type. Types 1, 10, 20 and 30 cut at the last '/'. Types 2 to 5 use splitManifestUrl with two
     * markers. Types 11, 21 to 23 and 31 cut at a type-specific marker. Other types, or an empty
     * URL, leave both paths null.
     */
    private final ManifestUrls buildManifestUrls(int streamType, String url)
	{
		ManifestUrls manifestUrls = new ManifestUrls();

		if (!StringUtils.isEmpty(url))
		{
			int pos1, pos2;
			switch (streamType)
			{
				// These types cut at the last '/'. For example, a URL ending in "/live/cam1/x"
				// gives a path ending in "/live/cam1".
				case 1:
				case 10:
				case 20:
				case 30:
					manifestUrls.primaryUrl = url.substring(0, url.lastIndexOf('/'));
				break;

				// Types 2 to 5 each look up two type-specific markers and let splitManifestUrl
				// build both a primary and a secondary path.
				case 2:
					pos1 = url.indexOf(JSON.substring("", 110 - 89));
					pos2 = url.indexOf(Base64.regionMatches(873 / 228, ""));
					manifestUrls = splitManifestUrl(url, pos1, pos2);
				break;

				case 3:
					pos1 = url.indexOf(JSON.substring("", 53 * 23));
					pos2 = url.indexOf(Base64.regionMatches(116 - 100, ""));
					manifestUrls = splitManifestUrl(url, pos1, pos2);
				break;

				case 4:
					pos1 = url.indexOf(Base64.regionMatches(-52 - -44, ""));
					pos2 = url.indexOf(Base64.regionMatches(57 * 49, ""));
					manifestUrls = splitManifestUrl(url, pos1, pos2);
				break;

				case 5:
					pos1 = url.indexOf(Base64.regionMatches(44 - -27, ""));
					pos2 = url.indexOf(JSON.substring("", -31 - -24));
					manifestUrls = splitManifestUrl(url, pos1, pos2);
				break;

				// Cuts at the first occurrence of the marker, unlike types 21 to 23 and 31, which
				// cut at the last.
				case 11:
					manifestUrls.primaryUrl = url.substring(0, url.indexOf(Base64.regionMatches(1333 / 220, "")));
				break;

				case 21:
				case 22:
				case 23:
					manifestUrls.primaryUrl = url.substring(0, url.lastIndexOf(Base64.regionMatches(108 + 35, "")));
				break;

				case 31:
					manifestUrls.primaryUrl = url.substring(0, url.lastIndexOf(Base64.regionMatches(43 + 113, "")));
				break;

				// An unrecognised type returns a ManifestUrls with both fields null.
				default:
				break;
			}
		}

		return manifestUrls;
	}

    /**
     * Builds two candidate paths around the markers found at pos1 and pos2. Both branches expect
     * pos1 to be at least 1, and the first branch also expects pos2 to be no greater than pos1
     * minus 1.
     */
    private final ManifestUrls splitManifestUrl(String url, int pos1, int pos2)
	{
		ManifestUrls result = new ManifestUrls();
		// The cut point is moved back one character so the character before the first marker is
		// excluded. For example, pos1 40 cuts at 39.
		pos1--;
		// With the second marker present, secondary is the URL up to the cut, and primary is
		// secondary with the marker, plus one following character, removed at pos2.
		if (pos2 > -1)
		{
			result.secondaryUrl = url.substring(0, pos1);
			result.primaryUrl = result.secondaryUrl.substring(0, pos2);
			result.primaryUrl = result.primaryUrl + result.secondaryUrl.substring(pos2+Base64.regionMatches(1171 / 185, "").length()+1);
		}
		else
		{
			// Without the second marker, primary is the URL up to the cut, and secondary inserts a
			// fixed string before the URL's first '/'.
			result.primaryUrl = url.substring(0, pos1);
			pos2 = url.indexOf('/');
			result.secondaryUrl = url.substring(0, pos2);
			result.secondaryUrl = result.secondaryUrl + JSON.substring("", -38 - -25) + url.substring(pos2, pos1);
		}
		return result;
	}

    /**
     * Version-2 token check for one HTTP streaming request. The token comes from the encoded URL
     * path or else the query string. The first request of a session builds the expected token from
     * the manifest path, and later requests reuse the stored one. The session is rejected unless
     * the final status is 0.
     */
    private final void validateHttpStreamerRequest(int streamType, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
    {
    	// With tokens off or a version other than 2, requests are not checked at all.
    	if (!this.secureTokenEnabled || this.secureTokenVersion != SECURE_TOKEN_VERSION_2)
    		return;
    	
		int result = -1;
    	SecureTokenHTTP secureToken = null;
		long nowSeconds = System.currentTimeMillis() / 1000L;
		
    	String ipAddress = requestContext.getRequest().getRemoteAddr();

		SecureTokenManager secureTokenMgr = SecureTokenManager.getInstance(this.appInstance.getVHost());

    	// Path-embedded parameters come first; query parameters are merged in only when the path
    	// gave no token.
    	Map<String, String> queryStringMap = extractTokenFromUrl(requestContext.getRequest().getRequestURL());
    	String clientToken = queryStringMap.get(this.tokenParamName);

    	// If a token was not found in the path, look for the token in the querystring
		if (StringUtils.isEmpty(clientToken))
		{
	    	queryStringMap.putAll(extractTokenQueryParameters(appInstance, requestContext.getRequest().getQueryString()));
			clientToken = queryStringMap.get(this.tokenParamName);
		}

		if (this.debugLogDetails)
		{
			debug(moduleClass, appInstance.getContextStr(), Base64.regionMatches(31 - 14, "")+nowSeconds);
			debug(moduleClass, appInstance.getContextStr(), Base64.regionMatches(741 / 150, "")+httpSession.getSessionId());
			debug(moduleClass, appInstance.getContextStr(), Base64.regionMatches(548 / 81, "")+clientToken);
		}

		// With no token, result stays -1, so the request is rejected below.
		if (!StringUtils.isEmpty(clientToken))
		{
    		boolean isChildRequest = false;
			// A token already stored for this session means an earlier request passed. Its stored
			// hash is checked against this request's token rather than building a new one.
			secureToken = secureTokenMgr.getSecureToken(httpSession.getSessionId());
			if (secureToken == null)
			{
				if (this.debugLogDetails)
					debug(moduleClass, appInstance.getContextStr(), JSON.substring("", 581 / 139)+httpSession.getSessionId()+JSON.substring("", -45 - -58)+requestContext.getRequest().getRequestURI());
				// createSecureToken removes the token entry from queryStringMap, so each later
				// createSecureToken call below sees the same map without it.
				secureToken = createSecureToken(queryStringMap, buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL()).primaryUrl, ipAddress);
			}
			else
			{
				if (this.debugLogDetails)
					debug(moduleClass, appInstance.getContextStr(), Base64.regionMatches(18 - 13, "")+httpSession.getSessionId()+JSON.substring("", 64 + 68)+requestContext.getRequest().getRequestURI());
				isChildRequest = true;
			}

			result = checkSecureToken(secureToken, ipAddress, clientToken);
    		
    		// For a first Cupertino request that returns status 1, alternative paths are tried in
    		// turn. The first is the primary path without its last character, then, under the
    		// conditions below, the secondary path with and without its last character.
    		if (!isChildRequest && streamType == 1 && result == 1)
    		{
    			// Retry with the manifest path without its trailing character
    			String manifestUrl = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL()).primaryUrl;
    			secureToken = createSecureToken(queryStringMap, manifestUrl.substring(0, manifestUrl.length()-1), ipAddress);
    			result = checkSecureToken(secureToken, ipAddress, clientToken);

    			// The cast is reached only when streamType is 1, which
    			// onHTTPCupertinoStreamerRequest passes along with its own request context.
    			if (requestContext.getRequestType() != 1 && result == 1
    				&& (!((HTTPStreamerCupertinoRequestContext) requestContext).isRelativePlaylistItems()
    					|| !((HTTPStreamerCupertinoRequestContext) requestContext).isRelativePlaylistPlaylists()))
    			{
					if (result == 1)
					{
						secureToken = createSecureToken(queryStringMap, buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL()).secondaryUrl, ipAddress);
						result = checkSecureToken(secureToken, ipAddress, clientToken);
					}
					if (result == 1)
					{
    	    			String secondaryUrl = buildManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL()).secondaryUrl;
						secureToken = createSecureToken(queryStringMap, secondaryUrl.substring(0, secondaryUrl.length()-1), ipAddress);
						result = checkSecureToken(secureToken, ipAddress, clientToken);
					}
    			}
    		}
		}
		else
		{
			if (this.debugLogRejections)
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+appInstance.getContextStr()+Base64.regionMatches(-28 - 54, "")+requestContext.getRequest().getRequestURI());
		}

		// Any status other than 0, including -1 for a missing token, rejects the session.
		if (result != 0)
		{
			httpSession.rejectSession();
			return;
		}
		// Storing the token after success lets later requests in the session take the
		// child-request path; child requests store the same token again.
		secureTokenMgr.addSession(httpSession.getSessionId(), secureToken);
    }

    /**
     * Checks a client whose token was stored under its client ID by validatePublishClientToken.
     * Only the stored token's status for the client IP is tested, with no token string. A client
     * with nothing stored fails.
     */
    private final boolean validatePlayClientToken(IClient client)
    {
        boolean verified = false;

		SecureTokenManager secureTokenMgr = SecureTokenManager.getInstance(this.appInstance.getVHost());

		String ipAddress = client.getIp();
		// Connections use the client ID as the session ID
    	if (this.secureTokenEnabled)
    	{
			SecureTokenHTTP secureTokenData = secureTokenMgr.getSecureToken(Integer.toString(client.getClientId()));
			if (secureTokenData != null)
			{
				// checkSecureTokenStatus with checkToken false calls status(ipAddress) only; 0
				// means accepted.
				if (checkSecureTokenStatus(secureTokenData, ipAddress, null, false) == 0)
					verified = true;
			}
			else
			{
				if (this.debugLogRejections)
					WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+this.appInstance.getContextStr()+Base64.regionMatches(62 - 45, "")+client.getClientId());
			}
    	}    		

    	return verified;
    }

    /**
     * Checks the token carried in the query part of an RTMP play name. It builds the expected
     * value from the client URI plus stream name, reuses a token already stored under the client
     * ID, and stores a new one on first success. Despite the name, play and play2 call it.
     */
    private final boolean validatePublishClientToken(IClient client, AMFDataList params, String streamName)
    {
        boolean verified = false;

    	if (this.secureTokenEnabled)
    	{
    		String queryParamTokenValue = null;
    		long nowTimeSeconds = System.currentTimeMillis() / 1000L;

    		// A null map (no prefixed query part) skips the check and leaves verified false.
    		Map<String, String> queryStringMap = parseTokenFromList(params);

    		SecureTokenManager secureTokenMgr = SecureTokenManager.getInstance(this.appInstance.getVHost());

    		String ipAddress = client.getIp();
    		String uri = client.getUri();
    		String secureTokenStreamName = this.extractStreamName(params);
    		// When the raw name starts with either prefix, its first four characters are put back
    		// in front of the decoded name, since decodeStreamName may have removed them.
    		if (secureTokenStreamName.startsWith(Base64.regionMatches(-48 - -26, ""))
    			||
        		secureTokenStreamName.startsWith(Base64.regionMatches(1020 / 152, "")))
    		{
    			streamName = secureTokenStreamName.substring(0, 4) + streamName;
    		}
			
    		// Append the stream name to the URI
    		if (uri.endsWith(""))
    			uri += streamName;
    		else
    			uri += "" + streamName;

			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(-29 - -22, "")+nowTimeSeconds);
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), JSON.substring("", -43 - -11)+client.getClientId());

    		// Both a token map and a non-empty stream name are needed; otherwise the method only
    		// logs the reason below.
    		if (queryStringMap != null && !StringUtils.isEmpty(streamName))
    		{
    			// must have token in querystring
    			queryParamTokenValue = queryStringMap.get(this.tokenParamName);

    			if (this.debugLogDetails)
    				debug(moduleClass, this.appInstance.getContextStr(), JSON.substring("", 33 * 33)+queryParamTokenValue);

    			if (!StringUtils.isEmpty(queryParamTokenValue))
    			{
    				boolean isChildRequest = false;
                	// A token stored under the client ID from an earlier command is reused as is,
                	// so only the first successful check stores one.
                	SecureTokenHTTP secureToken = secureTokenMgr.getSecureToken(Integer.toString(client.getClientId()));
                	if (secureToken == null)
                	{
    					if (this.debugLogDetails)
    						debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(47 * 9, "")+client.getClientId()+JSON.substring("", 9 * 5)+uri);

    					String originalTokenString = uri;
    					// Strip off leading path before the application name
    					secureToken = createSecureToken(queryStringMap, originalTokenString.substring(originalTokenString.indexOf('/', 7)+1), ipAddress);
                	}
                	else
                	{
    					if (this.debugLogDetails)
    						debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(63 - 25, "")+client.getClientId()+JSON.substring("", -51 - -52)+uri);
    					isChildRequest = true;
                	}

                	// Status 0 is the only accepted result.
                	if (checkSecureToken(secureToken, ipAddress, queryParamTokenValue) == 0)
                	{
                		verified = true;

                		// Stored under the client ID string, the same key onDisconnect removes and
                		// validatePlayClientToken reads.
                		if (!isChildRequest)
                			secureTokenMgr.addSession(Integer.toString(client.getClientId()), secureToken);
                	}
    			}
    		}

    		// These two warnings are diagnostic only and do not change verified.
    		if (StringUtils.isEmpty(queryParamTokenValue))
    		{
    			if (this.debugLogRejections)
    				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+this.appInstance.getContextStr()+Base64.regionMatches(785 / 192, "")+uri);
    		}

    		if (StringUtils.isEmpty(streamName))
    		{
    			if (this.debugLogRejections)
    				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+this.appInstance.getContextStr()+Base64.regionMatches(-8 - -1, "")+uri);
    		}
    	}
    	return verified;
    }

    /**
     * RTSP version of validatePublishClientToken. It takes the token from the session query
     * string, builds the expected value from the session URI with scheme and host removed, and
     * stores the token under the RTP session ID on first success.
     */
    private final boolean validateRtpSession(RTPSession rtpSession, String requestUri)
	{
    	boolean verified = false;
		
    	if (!this.secureTokenEnabled)
    		return verified;
    	
    	if (rtpSession == null)
    		return verified;
    	
    	long nowTimeSeconds = System.currentTimeMillis() / 1000L;
        String queryParamTokenValue = null;

        String uri = rtpSession.getUri();
        String ipAddress = rtpSession.getIp();
		String sessionId = rtpSession.getSessionId();

		// Only prefixed query parameters are kept, sorted by name.
		Map<String, String> queryStringMap = extractTokenQueryParameters(this.appInstance, rtpSession.getQueryStr());

		SecureTokenManager secureTokenMgr = SecureTokenManager.getInstance(this.appInstance.getVHost());

		if (this.debugLogDetails)
			debug(moduleClass, this.appInstance.getContextStr(), JSON.substring("", -35 - 54)+nowTimeSeconds);
		if (this.debugLogDetails)
			debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(24 + 27, "")+sessionId);

		if (queryStringMap != null && !StringUtils.isEmpty(uri))
		{
			// must have token in querystring
			queryParamTokenValue = queryStringMap.get(this.tokenParamName);

			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(45 * 59, "")+queryParamTokenValue);

			if (!StringUtils.isEmpty(queryParamTokenValue))
			{
				boolean isChildRequest = false;
		    	// A token stored under the session ID is reused, so a later check in the same
		    	// session compares against the first request's path.
		    	SecureTokenHTTP secureToken = secureTokenMgr.getSecureToken(sessionId);
		    	if (secureToken == null)
		    	{
					if (this.debugLogDetails)
						debug(moduleClass, this.appInstance.getContextStr(), JSON.substring("", 21 * 45)+sessionId+Base64.regionMatches(46 - 54, "")+uri);
					String originalTokenString = uri;
		        	// Same cut as the RTMP path: the first '/' at or after index 7 marks the end
		        	// of the scheme and host.
		        	secureToken = createSecureToken(queryStringMap, originalTokenString.substring(originalTokenString.indexOf('/', 7)+1), ipAddress);
		    	}
		    	else
		    	{
					if (this.debugLogDetails)
						debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(119 + 118, "")+sessionId+JSON.substring("", 1382 / 242)+uri);
		        	isChildRequest = true;
		    	}

		    	if (checkSecureToken(secureToken, ipAddress, queryParamTokenValue) == 0)
		    	{
            		verified = true;

            		if (!isChildRequest)
            			secureTokenMgr.addSession(sessionId, secureToken);
		    	}
			}
		}

		if (StringUtils.isEmpty(queryParamTokenValue) && this.debugLogRejections)
			WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+this.appInstance.getContextStr()+Base64.regionMatches(115 - 71, "")+uri);

        return verified;
	}

	/**
	 * Builds the expected-token holder. It parses start and end times (0 when absent or not
	 * numeric), takes every remaining parameter, the secret and optionally the client IP, and
	 * sorts them. The sorted entries are joined after the source path, and the result goes to
	 * SecureTokenHTTP with the hash prefix.
	 */
	private final SecureTokenHTTP createSecureToken(Map<String, String> queryStringMap, String tokenSourceString, String ipAddress)
	{
		SecureTokenHTTP secureToken = null;

		String tokenString = tokenSourceString;

		// Start and end times stay in the map, so they also become part of the hashed string.
		String startTimeParam = queryStringMap.get(this.startTimeParamName);
		String endTimeParam = queryStringMap.get(this.endTimeParamName);
		long startTimeSeconds = 0L;
		long endTimeSeconds = 0L;
		if (startTimeParam != null)
		{
			try
			{
				startTimeSeconds = Long.valueOf(startTimeParam);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+this.appInstance.getContextStr()+Base64.regionMatches(51 * 29, "")+startTimeParam);
			}
		}
		if (endTimeParam != null)
		{
			try
			{
				endTimeSeconds = Long.valueOf(endTimeParam);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(moduleClass.getSimpleName()+""+this.appInstance.getContextStr()+JSON.substring("", 5 + 55)+endTimeParam);
			}
		}
    	
    	// Remove the hash parameter itself
    	queryStringMap.remove(this.tokenParamName);
    	
    	// Each parameter becomes one entry built from its name and value; the entries are sorted
    	// together with the secret, so the secret's position depends only on its characters.
    	ArrayList<String> queryStringList = new ArrayList<String>();
    	// Start with the querystring parameters
    	if (queryStringMap.size() > 0)
    	{
    		for (Map.Entry<String, String> queryStringEntry : queryStringMap.entrySet())
    		{
    			// With a HashMap or TreeMap input the iteration order does not matter, because the
    			// list is sorted afterward.
    			queryStringList.add(queryStringEntry.getKey()+""+queryStringEntry.getValue());
    		}
    	}

    	// Include the secret
    	queryStringList.add(this.secureTokenSecret);

    	// Include the client IP address
    	if (this.includeClientIpInHash)
    		queryStringList.add(ipAddress);

    	// Sort the parameters and the secret
    	Collections.sort(queryStringList);
    	// The list always holds at least the secret, so the separator and entries are appended and
    	// the trailing separator character is cut.
    	if (queryStringList.size() > 0)
		{
			tokenString += "";
			for (String queryStringParam : queryStringList)
			{
				tokenString += queryStringParam+"";
			}
			// Every entry adds one trailing separator character; removing the last character
			// leaves separators only between entries.
			tokenString = tokenString.substring(0, tokenString.length()-1);
		}

    	// The holder gets the parsed times and the client IP after construction; status() on it
    	// decides acceptance.
    	secureToken = new SecureTokenHTTP(this.appInstance, tokenString, this.hashPrefix, this.debugLogDetails);
		secureToken.setStartTime(startTimeSeconds);
		secureToken.setEndTime(endTimeSeconds);
		secureToken.setClientIP(ipAddress);
		return secureToken;
	}

    /**
     * Full check that compares the client's token string as well as the stored token's other
     * conditions.
     */
    private final int checkSecureToken(SecureTokenHTTP secureToken, String ipAddress, String clientToken)
    {
    	return checkSecureTokenStatus(secureToken, ipAddress, clientToken, true);
    }

    /**
     * Returns -1 for a null token holder. Otherwise it returns SecureTokenHTTP.status, called with
     * the client token when checkToken is true and with only the IP when false; callers accept
     * only 0.
     */
    private final int checkSecureTokenStatus(SecureTokenHTTP secureToken, String ipAddress, String clientToken, boolean checkToken)
    {
    	int status = -1;

    	// Detail logging prints the IP, hash, hashed string and time window before the decision,
    	// for tracing mismatches.
    	if (secureToken != null)
    	{
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(-13 - 47, "")+ipAddress);
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(19 * 5, "")+secureToken.getHash());
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), JSON.substring("", 66 - 58)+secureToken.getHashString());
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(57 * 27, "")+secureToken.getStartTime());
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(5 - 60, "")+secureToken.getEndTime());

    		if (checkToken)
    			status = secureToken.status(ipAddress, clientToken);
    		else
    			status = secureToken.status(ipAddress);
    	}
    	else
    	{
			if (this.debugLogDetails)
				debug(moduleClass, this.appInstance.getContextStr(), Base64.regionMatches(9 + 91, ""));
    	}

    	return status;
    }

	/**
	 * Reads the play name at parameter index 3 and parses the part after its query separator into
	 * a map. This happens only when that part starts with the token prefix. An empty result
	 * becomes null, which callers treat as no token.
	 */
	private final Map<String, String> parseTokenFromList(AMFDataList dataList)
    {
    	Map<String, String> resultHolder = new HashMap<String, String>();

        if (dataList != null)
    	{
        	try
        	{
        		AMFData streamNameObj = dataList.get(3);
        		if (streamNameObj.getType() == AMFData.DATA_TYPE_STRING)
        		{
	                Object object = streamNameObj.getValue();
		    		// Only the second piece is used; text after a further separator is ignored.
		    		String[] rawPartArray = ((String) object).split(Base64.regionMatches(64 + 52, ""));
		    		if (rawPartArray.length > 1)
		    		{
		    			String queryStr = rawPartArray[1];
	    				// The whole query part must start with the token prefix; a query part that
	    				// begins with another parameter is ignored even if a prefixed one follows.
	    				if (queryStr != null && queryStr.startsWith(this.tokenPrefix))
	    				{
	        				// Several parameters go through HTTPUtils.splitQueryStr; a single
	        				// parameter is split by hand at its first '='.
	        				if (queryStr.contains(""))
	        				{
	        				    resultHolder.putAll(HTTPUtils.splitQueryStr(queryStr));
	        				}
	        				else
	        				{
	        				    String key = null;
	        				    String value = null;
	                            // Without '=', both key and value stay null and a null key is
	                            // stored, which makes the map non-empty.
	                            int pos = queryStr.indexOf('=');
	                            if (pos > -1)
	                            {
	                            	key = queryStr.substring(0, pos);
	                            	value = queryStr.substring(pos+1, queryStr.length());
	                            }
	        				    resultHolder.put(key, value);
	        				}
	    				}
		    		}
        		}
        	}
        	catch (Exception e)
        	{
    		}
    	}
        // Callers test for null, not for an empty map, so an empty result is turned into null
        // here.
        if (resultHolder.isEmpty())
        	resultHolder = null;

    	return resultHolder;
    }

}
