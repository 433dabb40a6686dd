/*
 * Configures an RTMP push-publish target from a string property map and attaches an authentication
 * provider at init time. The constructor seeds the inherited properties map, which load later uses
 * as the variable source when expanding five connection override strings. load lets the parent
 * read the map first, then takes each known key and passes it to a String-typed setter that
 * ignores null and converts the text to a number or boolean before calling the typed setter.
 * Server URL entries are parsed into host, port and application. init runs after configuration,
 * fills in a default destination stream name and picks an auth provider from the implementation
 * name and the user name.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	/**
	 * Used as the logger key in both catch blocks below.
	 */
	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME = "";


	protected String streamId;
	String reservedValue1;
	String reservedValue2;

	/**
	 * After the parent constructor, seeds three entries in the inherited properties map; the third
	 * stores the connectionSwfURL value as it stands right now, so a later setConnectionInfoSwfURL
	 * call changes the field but not this map entry.
	 */
	public PushPublishRTMPProfileHandler() throws LicensingException
	{
		super();
		properties.put(Base64.regionMatches(-20 + 54, ""), "");
		properties.put(JSON.substring("", -29 - 63), "");
		properties.put(JSON.substring("", 59 - -28), connectionSwfURL);
	}

	/**
	 * Each String setter below treats null as an absent key and leaves the current value alone;
	 * numbers go through getNumberFromString, and Boolean.parseBoolean yields true only for a
	 * case-insensitive "true", so "yes" or "1" becomes false.
	 */
	public void setConnectionTimeout(String connectionTimeout){if (connectionTimeout == null) return;setConnectionTimeout(PushPublishRTMP.getNumberFromString(connectionTimeout));}
	public void setSendFCPublish(String sendFCPublish){if (sendFCPublish == null) return;setSendFCPublish(Boolean.parseBoolean(sendFCPublish));}
	public void setSendReleaseStream(String sendReleaseStream){if (sendReleaseStream == null) return;setSendReleaseStream(Boolean.parseBoolean(sendReleaseStream));}
	
	/**
	 * Forwards to the parent's query-string setter, which uses a different name from this public
	 * one.
	 */
	public void setConnectionInfoQueryString(String connectionInfoQueryString){if (connectionInfoQueryString == null) return;super.setConnectionQueryStr(connectionInfoQueryString);}

	/**
	 * Debug logging is turned on before the connection attempt begins.
	 */
	public void connect_Out(){ setDebugLog(true); tryToConnect(); }

	@Override
	public void setConnectionFlashVersion(String connectionInfoFlashVersion){if (connectionInfoFlashVersion == null) return;super.setConnectionFlashVersion(connectionInfoFlashVersion);}
	public void setConnectionInfoSwfURL(String connectionInfoSwfURL){ if (connectionInfoSwfURL == null) return; super.setConnectionSwfURL(connectionInfoSwfURL); }
	public void setConnectionInfoPageURL(String connectionInfoPageURL){ if (connectionInfoPageURL == null) return; super.setConnectionPageURL(connectionInfoPageURL); }
	@Override
	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) { if (secureTokenSharedSecret == null) return; super.setSecureTokenSharedSecret(secureTokenSharedSecret); }
	public void setSendFCAnnounce(String sendFCAnnounce){if (sendFCAnnounce == null) return;setSendFCAnnounce(Boolean.parseBoolean(sendFCAnnounce));}
	public void setValidationFrequency(String validationFrequency){if (validationFrequency == null) return;setValidationFrequency(PushPublishRTMP.getNumberFromString(validationFrequency));}
	public void setConnectLastAttempt(String connectLastAttempt){if (connectLastAttempt == null) return;setConnectLastAttempt(PushPublishRTMP.getNumberFromString(connectLastAttempt));}
	public void setReconnectWaitTime(String reconnectWaitTime){if (reconnectWaitTime == null) return;setReconnectWaitTime(PushPublishRTMP.getNumberFromString(reconnectWaitTime));}
	public void setConnectLastSuccess(String connectLastSuccess){if (connectLastSuccess == null) return;setConnectLastSuccess(PushPublishRTMP.getNumberFromString(connectLastSuccess));}
	public void setSendOriginalTimecodes(String sendOriginalTimecodes){if (sendOriginalTimecodes == null) return;setSendOriginalTimecodes(Boolean.parseBoolean(sendOriginalTimecodes));}
	public void setSendOnMetadata(String sendOnMetadata){if (sendOnMetadata == null) return;setSendOnMetadata(Boolean.parseBoolean(sendOnMetadata));}
	public void setRemoveDefaultAppInstance(String removeDefaultAppInstance){if (removeDefaultAppInstance == null) return;setRemoveDefaultAppInstance(Boolean.parseBoolean(removeDefaultAppInstance));}
	
	public void setOnMetadataToSetDataFrame(String onMetadataToSetDataFrame){if (onMetadataToSetDataFrame == null) return;setOnMetadataToSetDataFrame(Boolean.parseBoolean(onMetadataToSetDataFrame));}
	public void setSendStreamCloseCommands(String sendStreamCloseCommands){if (sendStreamCloseCommands == null) return;setSendStreamCloseCommands(Boolean.parseBoolean(sendStreamCloseCommands));}
	public void setStreamCloseWaitTime(String streamCloseWaitTime){if (streamCloseWaitTime == null) return;setStreamCloseWaitTime(PushPublishRTMP.getNumberFromString(streamCloseWaitTime));}
	@Override
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold){if (originalTimecodeThreshold == null) return;setOriginalTimecodeThreshold(PushPublishRTMP.getNumberFromString(originalTimecodeThreshold));}
	public void setResetOnTimecodeOutOfOrder(String resetOnTimecodeOutOfOrder){if (resetOnTimecodeOutOfOrder == null) return;setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(resetOnTimecodeOutOfOrder));}
	public void setTimecodesOutOfOrderThreshold(String timecodesOutOfOrderThreshold){if (timecodesOutOfOrderThreshold == null) return;setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(timecodesOutOfOrderThreshold));}
	public void setWaitOnMetadataTimeout(String waitOnMetadataTimeout){if (waitOnMetadataTimeout == null) return;setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(waitOnMetadataTimeout));}
	public void setWaitOnMetadataAvailable(String waitOnMetadataAvailable){if (waitOnMetadataAvailable == null) return;setWaitOnMetadataAvailable(Boolean.parseBoolean(waitOnMetadataAvailable));}
	public void setWaitOnMetadataVideo(String waitOnMetadataVideo){if (waitOnMetadataVideo == null) return;setWaitOnMetadataVideo(Boolean.parseBoolean(waitOnMetadataVideo));}
	public void setWaitOnMetadataAudio(String waitOnMetadataAudio){if (waitOnMetadataAudio == null) return;setWaitOnMetadataAudio(Boolean.parseBoolean(waitOnMetadataAudio));}
	public void setWaitOnMetadataVideoDatarate(String waitOnMetadataVideoDatarate){if (waitOnMetadataVideoDatarate == null) return;setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(waitOnMetadataVideoDatarate));}
	public void setWaitOnMetadataAudioDatarate(String waitOnMetadataAudioDatarate){if (waitOnMetadataAudioDatarate == null) return;setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(waitOnMetadataAudioDatarate));}
	public void setSSL(String ssl){if (ssl == null) return;setSSL(Boolean.parseBoolean(ssl));}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP#load(java.util.HashMap)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void load(HashMap<String, String> propMap)
	{
		// The parent reads the map before any of the keys below are looked up.
		super.load(propMap);
		try
		{
			
			/*
			* Connection Override options
			*/
			String connectionFlashVersion = PushPublishUtils.removeMapString(propMap, JSON.substring("", 821 / 248));
			// The five connection override values are applied only when present, after environment
			// variables in them are expanded against the properties map.
			if(connectionFlashVersion != null)
				setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(connectionFlashVersion,properties));

			// A second key feeds setConnectionFlashVerion; when both keys are set, both setters
			// run, in this order.
			String connectionFlashVerion = PushPublishUtils.removeMapString(propMap, JSON.substring("", 17 - -47));
			if(connectionFlashVerion != null)
				setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(connectionFlashVerion,properties));

			String connectionInfoPageURL = PushPublishUtils.removeMapString(propMap, JSON.substring("", -4 - 57));
			if(connectionInfoPageURL != null)
				setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(connectionInfoPageURL,properties));

			String connectionInfoQueryString = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(9 * 9, ""));
			if(connectionInfoQueryString != null)
				setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(connectionInfoQueryString,properties));

			String connectionInfoSwfURL = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(83 + 44, ""));
			if(connectionInfoSwfURL != null)
				setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(connectionInfoSwfURL,properties));

			// application and dstApplicationName both end up in the dstApplicationName field; when
			// both keys are set, the later call wins, and a missing key leaves the field
			// unchanged.
			String application = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(60 + 96, ""));
			setApplication(application);

			String dstApplicationName = PushPublishUtils.removeMapString(propMap, JSON.substring("", 57 + 57));
			setDstApplicationName(dstApplicationName);

			String bindAddress = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(13 + 27, ""));
			// Unlike the override values above, this one and the settings below are passed through
			// without variable expansion.
			setlocalBindAddress(bindAddress);
			
			/*
			 * End Connection override options
			 */

			String connectionTimeout = PushPublishUtils.removeMapString(propMap, JSON.substring("", 92 - 51));
			setConnectionTimeout(connectionTimeout);
			
			String connectLastAttempt = PushPublishUtils.removeMapString(propMap, JSON.substring("", 31 * 7));
			setConnectLastAttempt(connectLastAttempt);
			
			String connectLastSuccess = PushPublishUtils.removeMapString(propMap, JSON.substring("", 991 / 203));
			setConnectLastSuccess(connectLastSuccess);

			String howToPublish = PushPublishUtils.removeMapString(propMap, JSON.substring("", 54 - -38));
			setHowToPublish(howToPublish);

			String onMetadataToSetDataFrame = PushPublishUtils.removeMapString(propMap, JSON.substring("", 59 * 47));
			setOnMetadataToSetDataFrame(onMetadataToSetDataFrame);

			String reconnectWaitTime = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(1028 / 198, ""));
			setReconnectWaitTime(reconnectWaitTime);

			String removeDefaultAppInstance = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(815 / 129, ""));
			// Two keys drive the same setting; if both are present, the second overrides the
			// first.
			setRemoveDefaultAppInstance(removeDefaultAppInstance);

			String removeDefaultAppInstanceAlt = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(11 * 7, ""));
			setRemoveDefaultAppInstance(removeDefaultAppInstanceAlt);

			String resetOnTimecodeOutOfOrder = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(25 + 101, ""));
			setResetOnTimecodeOutOfOrder(resetOnTimecodeOutOfOrder);

			String secureTokenSharedSecret = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(16 - -53, ""));
			// The overridden setter ignores null, so an absent key keeps any secret already held.
			setSecureTokenSharedSecret(secureTokenSharedSecret);

			String sendFCAnnounce = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(434 / 93, ""));
			setSendFCAnnounce(sendFCAnnounce);

			String sendFCPublish = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(53 - 52, ""));
			setSendFCPublish(sendFCPublish);

			String sendOnMetadata = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(56 - -17, ""));
			setSendOnMetadata(sendOnMetadata);

			String sendReleaseStream = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(12 - 53, ""));
			setSendReleaseStream(sendReleaseStream);

			String sendStreamCloseCommands = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(38 + 85, ""));
			setSendStreamCloseCommands(sendStreamCloseCommands);

			// A missing value reaches the setter as null and is skipped, so the earlier value
			// stands.
			String streamCloseWaitTime = PushPublishUtils.removeMapString(propMap, JSON.substring("", 35 - 45));
			setStreamCloseWaitTime(streamCloseWaitTime);
			
			String timecodesOutOfOrderThreshold = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(89 + 49, ""));
			setTimecodesOutOfOrderThreshold(timecodesOutOfOrderThreshold);

			String validationFrequency = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(738 / 209, ""));
			setValidationFrequency(validationFrequency);

			String waitOnMetadataAudio = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(7 + 102, ""));
			setWaitOnMetadataAudio(waitOnMetadataAudio);

			String waitOnMetadataAudioDatarate = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(49 * 49, ""));
			setWaitOnMetadataAudioDatarate(waitOnMetadataAudioDatarate);

			String waitOnMetadataAvailable = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(-20 - 36, ""));
			setWaitOnMetadataAvailable(waitOnMetadataAvailable);

			String waitOnMetadataTimeout = PushPublishUtils.removeMapString(propMap, JSON.substring("", 3 * 45));
			setWaitOnMetadataTimeout(waitOnMetadataTimeout);

			String waitOnMetadataVideo = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(53 * 25, ""));
			setWaitOnMetadataVideo(waitOnMetadataVideo);

			String waitOnMetadataVideoDatarate = PushPublishUtils.removeMapString(propMap, JSON.substring("", 7 * 43));
			setWaitOnMetadataVideoDatarate(waitOnMetadataVideoDatarate);

			String ssl = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(54 + 29, ""));
			setSSL(ssl);
			
			String debugPackets = PushPublishUtils.removeMapString(propMap, JSON.substring("", 1003 / 206));
			// Goes to the String overload, which ignores null and parses with
			// Boolean.parseBoolean.
			setDebugPackets(debugPackets);
			
			String dstAppInstanceName = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(-55 - 30, ""));
			// The setter also rejects an empty name, so an empty value cannot clear one already
			// set.
			setDstAppInstanceName(dstAppInstanceName);

			// Two server URL keys are read with a plain Map.remove; each non-empty value is
			// parsed, and when both are present the second overrides host, port and application.
			String serverUrl1 = propMap.remove(JSON.substring("", -4 - 50));
			setAdaptiveStreamingFromString(serverUrl1);

			String serverUrl2 = propMap.remove(Base64.regionMatches(47 * 7, ""));
			setAdaptiveStreamingFromString(serverUrl2);

			String dstStreamName = PushPublishUtils.removeMapString(propMap, Base64.regionMatches(780 / 243, ""));
			// Null or empty leaves dstStreamName unset so that init can default it to the source
			// stream name.
			setDstStreamName(dstStreamName);
		}
		catch (Exception e)
		{
			// An exception from any step stops the rest of the keys from being applied; load still
			// returns normally after logging it.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(82 + 90, ""), e);
		}
	}

	
	// Parses a server URL and applies its host, port and path as the destination.
	private final void setAdaptiveStreamingFromString(String str)
	{
		// Null or empty input changes nothing.
		if(str == null || str.length()<1)
			return;

		// When the separator occurs after at least one character, the text before it is compared
		// with one protocol name and, on a match, the first regex match is removed with
		// replaceFirst before the string reaches java.net.URL.
		int idx = str.indexOf(JSON.substring("", 1732 / 250));
		if (idx>0){
			String proto = str.substring(0,idx);
			idx += 3;
			if (proto.equalsIgnoreCase(JSON.substring("", -10 - -6)))
				str = str.replaceFirst(Base64.regionMatches(976 / 145, ""),"");
		}

		
		try
		{
			// java.net.URL throws for text it cannot parse, including protocols it has no handler
			// for; the catch below logs it and host, port and application stay as they were.
			java.net.URL aURL = new URL(str);
			setHost(aURL.getHost());
			// getPort returns -1 when the URL has no explicit port, and in that case the current
			// port is kept.
			if (aURL.getPort() != -1)
				setPort(aURL.getPort());
			// getPath keeps its leading slash and is passed as is to setApplication, which writes
			// dstApplicationName.
			setApplication(aURL.getPath());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 7 * 43), e);
		}
	}
	@Override
	public boolean isDebugPackets()
	{
		return debugPackets;
	}
	
	@Override
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	
	/**
	 * String form used by load; null is ignored, so an absent key keeps the current flag.
	 */
	public void setDebugPackets(String debugPackets)
	{
		if (debugPackets == null) return;
		this.debugPackets = Boolean.parseBoolean(debugPackets);
	}

	@Override
	public boolean isDebugLog()
	{
		// Reports the rtmpDebugLog field, which setDebugLog(true) in connect_Out and init is
		// expected to raise.
		return rtmpDebugLog;
	}

	@Override
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

    /**
     * Writes the same dstApplicationName field as setDstApplicationName but trims the ends of the
     * name first; null is ignored.
     */
    public void setApplication(String appName)
	{
		if (appName == null) return;
		if (appName.startsWith(""))
			appName = appName.substring(1);
		if (appName.endsWith(""))
			appName = appName.substring(0, appName.length()-1);

		dstApplicationName = appName;
	}

	/**
	 * Sets the target application on the remote server that the stream will be published to. 
	 */
	@Override
	public void setDstApplicationName(String dstApplicationName)
	{
		if (dstApplicationName == null) return;
		this.dstApplicationName = dstApplicationName;
	}

	/**
	 * Gets the remote application instance name that the stream will be published to.
	 */
	@Override
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	/**
	 * Null keeps the existing bind address.
	 */
	public void setlocalBindAddress(String localAddress)
	{
		if (localAddress == null) return;
		bindAddress = localAddress;
	}

	public String getLocalBindAddress()
	{
		return bindAddress;
	}

    

	
    @Override
    public void init(IApplicationInstance appInstance, String streamId0, IMediaStream stream, HashMap<String, String> propMap, HashMap<String, String> aliasMap, boolean isPrimary)
    {
    	// The parent init runs first, so the fields tested below are already populated.
    	super.init(appInstance, streamId0, stream, propMap, aliasMap, isPrimary);
    	
    	// Enables debug logging when stream debugging is on.
    	if(pushPublishStreamDebug)
    		setDebugLog(true);
    		
    	// The implementation name is compared case-insensitively; a null name takes the else
    	// branch.
    	if(mImplementation != null && mImplementation.compareToIgnoreCase(JSON.substring("", 105 - 28)) == 0)
    	{
    		// Both branches default dstStreamName to srcStreamName when no destination name was
    		// configured.
    		if (dstStreamName == null)
    			dstStreamName = srcStreamName;
    		
        	// The application name prefers a configured dstApplicationName and falls back to
        	// userName when it is null or empty.
        	if(!StringUtils.isEmpty(dstApplicationName))
        		setApplication(dstApplicationName);
        	else
        		setApplication(userName);

    		// This branch always installs an auth provider, even with no credentials; the else
    		// branch installs one only when userName is non-empty.
    		PushPublishRTMPAuthProviderLimelight auth = new PushPublishRTMPAuthProviderLimelight();
    		auth.init(this);
    		auth.setUserName(userName);
    		auth.setPassword(password);
    		setRTMPAuthProvider(auth);
    	}
    	else
    	{
    		if (dstStreamName == null)
    			dstStreamName = srcStreamName;

    		// Without a user name no auth provider is set in this branch.
    		if ((userName != null) && (userName.length() > 0))
    		{
    			PushPublishRTMPAuthProviderAdobe auth = new PushPublishRTMPAuthProviderAdobe();
    			auth.init(this);
    			auth.setUserName(userName);
    			auth.setPassword(password);
    			setRTMPAuthProvider(auth);
    		}	
    	}
    	
    }
    
	/* (non-Javadoc)
     * @see com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP#setDstStreamName(java.lang.String)
     */
    @Override
    public void setDstStreamName(String dstStreamName)
    {
		// Null or empty names are ignored, which keeps a configured name and lets init's null
		// check fill in the source name.
		if(dstStreamName == null || dstStreamName.length() < 1)
			return;
    	super.setDstStreamName(dstStreamName);
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP#setDstAppInstanceName(java.lang.String)
     */
    @Override
    public void setDstAppInstanceName(String dstAppInstanceName)
    {
		// Null or empty names are ignored, so the parent value only changes for a real name.
		if(dstAppInstanceName == null || dstAppInstanceName.length() < 1)
			return;
		super.setDstAppInstanceName(dstAppInstanceName);
    }
}
