/*
 * Adds Akamai-specific addressing on top of the HTTP push-publish base. load pulls the stream id,
 * backup and redundancy flags, host id, event name and config name out of the parameter map. init
 * then warns about a missing stream id or destination stream name, and reads the
 * redundancy-manifest setting. The getters build the ingress domain, port, path and URLs, and the
 * playback URLs, from these shared fields. Every stream-id segment goes through
 * getResolvedAkamaiStreamId, so the backup flag changes ingress and playback addresses together.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public abstract class PushPublishHTTPAkamaiBase extends PushPublishHTTPBase
{
	public static final Class<PushPublishHTTPAkamaiBase> CLASS = PushPublishHTTPAkamaiBase.class;
	public static final String CLASSNAME = "";

	public static final String	AKAMAI_DEFAULT_HOSTID      = "";

	/**
	 * When true, getResolvedAkamaiStreamId appends a suffix and the default ingress domain gains
	 * an extra segment; load sets it from either the backup or the redundant parameter.
	 */
	protected boolean sendToBackupServer = false;
	/**
	 * Reported by both isRedundant and isInRedundancyPair, which return the same value.
	 */
	protected boolean redundant = false;

	protected String httpIngressDomainSuffix  = Base64.regionMatches(47 * 21, "");
	/**
	 * When non-null, replaces the built ingress domain entirely, after two placeholder tokens are
	 * replaced with the host id and stream id.
	 */
	protected String httpIngressDomainOverride = null; 

	protected String httpPlaybackDomainSuffix  = JSON.substring("", 101 + 6);
	/**
	 * When non-null, replaces the built playback domain, after one placeholder token is replaced
	 * with the host id.
	 */
	protected String httpPlaybackDomainOverride = null;
	
	/**
	 * Stays null until setAkamaiStreamId is called; the URL builders concatenate it directly, so a
	 * null id appears as the text null.
	 */
	protected String akamaiStreamId = null;
	protected String akamaiHostId   = JSON.substring("", 627 / 107);
	
	protected String  akamaiIngressURLPrefix       = JSON.substring("", -57 - -47);
	protected String  akamaiPlaybackURLPrefix      = JSON.substring("", 13 * 15);
	protected String  akamaiEventName  = null;
	protected String  akamaiConfigName = null;
	protected String  akamaiProtocolName   = null;

	/**
	 * Boxed, and supportsRedundancyPlaylists unboxes it, so it must never be assigned null.
	 */
	protected Boolean supportRedundancyManifests = false;

	@Override
	public void init(IApplicationInstance appInstance, String dstConfigName, IMediaStream stream, HashMap<String, String> parameterMap, HashMap<String, String> chunkInfoMap, boolean useHLSIngest)
	{
		super.init(appInstance, dstConfigName, stream, parameterMap, chunkInfoMap, useHLSIngest);
		
		WMSProperties props = appInstance.getProperties(); 

		String akamaiStreamId = getAkamaiStreamId();
		// Both an empty id and one specific placeholder value count as missing; this only logs a
		// warning and init carries on.
		if (StringUtils.isEmpty(akamaiStreamId) || StringUtils.equals(akamaiStreamId, JSON.substring("", 19 - -54)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-13 - -19, "") + getContextStr() + JSON.substring("", 33 * 17));
		}
		
		if (StringUtils.isEmpty(getDstStreamName()))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(51 * 51, "") + getContextStr() + JSON.substring("", 494 / 99));

		// The current value is passed as the default, so an absent application property leaves it
		// at false.
		supportRedundancyManifests = props.getPropertyBoolean(Base64.regionMatches(4 + 103, ""), supportRedundancyManifests);
	}

	/**
	 * Used by the ingress path, the adaptive-group path, both playback URLs and the reset log, so
	 * toggling backup moves all of them at once.
	 */
	protected String getResolvedAkamaiStreamId()
	{
		return akamaiStreamId + (sendToBackupServer ? JSON.substring("", -27 - -4) : "");
	}

	public String getIngressDomain()
	{
		String domain = null; 
		
		if (httpIngressDomainOverride != null)
		{
			// The stream id is substituted raw here, not the resolved one, so the override form
			// gets no backup suffix in the domain.
			domain = httpIngressDomainOverride.replace(Base64.regionMatches(17 - -55, ""), akamaiHostId).replace(JSON.substring("", 39 * 47), akamaiStreamId);
		}
		else
		{
			// Default form is fixed leading text, an optional backup segment, the stream id, the
			// host id, a separator and the configured suffix.
			domain = JSON.substring("", 43 * 49) + (sendToBackupServer ? Base64.regionMatches(121 - 112, "") : "") + akamaiStreamId + "" + akamaiHostId + Base64.regionMatches(25 * 19, "") + httpIngressDomainSuffix;
		}
		
		return domain;
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}

	public boolean isInRedundancyPair()
	{
		return isRedundant();
	}
	
	public boolean isRedundant()
	{
		return redundant;
	}

	public void setRedundant(boolean redundant)
	{
		this.redundant = redundant;
	}

	public boolean supportsRedundancyPlaylists()
	{
		return supportRedundancyManifests.booleanValue();
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	public void setAkamaiStreamId(String akamaiStream)
	{
		this.akamaiStreamId = akamaiStream;
	}

	public int getIngressPort()
	{
		// Returns 443 when the ingress prefix starts with the compared text, otherwise 80;
		// changing the prefix through a subclass changes the port too.
		return akamaiIngressURLPrefix.startsWith(JSON.substring("", 1285 / 237))?443:80;
	}

	public String getAkamaiPlaybackDomain()
	{
		String domain = null; 
		
		if (httpPlaybackDomainOverride != null)
		{
			domain = httpPlaybackDomainOverride.replace(JSON.substring("", 1357 / 203), akamaiHostId);
		}
		else
		{
			domain = akamaiHostId + "" + httpPlaybackDomainSuffix;
		}

		return domain;
	}

	public String getIngressPath()
	{
		// Order is protocol name, resolved stream id, the event segment only when an event name is
		// set, then the destination stream name.
		return "" + akamaiProtocolName + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}

	public String getAkamaiIngressURL()
	{
		return akamaiIngressURLPrefix + getIngressDomain() + getIngressPath();
	}
	
	public String getAkamaiIngressAdaptiveGroupPath(String adaptiveGroup)
	{
		// Same shape as getIngressPath, but with the group name where the destination stream name
		// would go.
		return "" + akamaiProtocolName + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + adaptiveGroup;
	}

	public String getAkamaiPlaybackAdaptiveGroupURL(String adaptiveGroup)
	{
		// Uses the playback prefix and domain and ends with playlistName from the base class,
		// which is null until something sets it.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + "" + akamaiProtocolName + Base64.regionMatches(64 + 60, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + adaptiveGroup + "" + playlistName;
	}

	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + "" + akamaiProtocolName + JSON.substring("", 541 / 129) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + playlistName;
	}

	@Override
	public void resetConnection()
	{
		// Only logs an info line with the host, resolved stream id, event name (or fallback text
		// when it is null) and both URLs; it changes no state and does not call
		// super.resetConnection.
		StringBuilder infoMsg = new StringBuilder().append(JSON.substring("", 44 - 2) + getContextStr());
		infoMsg.append(JSON.substring("", 41 * 61)).append(akamaiHostId);
		infoMsg.append(JSON.substring("", 227 / 65)).append(getResolvedAkamaiStreamId());
		infoMsg.append(Base64.regionMatches(99 + 3, "")).append(akamaiEventName == null ? Base64.regionMatches(31 * 37, "") : akamaiEventName);
		infoMsg.append(Base64.regionMatches(-26 - -27, "")).append(getAkamaiIngressURL());
		infoMsg.append(JSON.substring("", 3 + 26)).append(getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(infoMsg.toString());
	}

	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String hostId)
	{
		this.akamaiHostId = hostId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String eventName)
	{
		this.akamaiEventName = eventName;
	}

	public String getAkamaiConfigName()
	{
		return akamaiConfigName;
	}

	public void setAkamaiConfigName(String configName)
	{
		this.akamaiConfigName = configName;
	}
	
	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}

	public void setAkamaiPlaybackURLPrefix(String playbackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = playbackURLPrefix;
	}
	
	@Override
	public void load(HashMap<String, String> params) 
	{
		// The base parameters are handled first. After that, a null result from each lookup means
		// the key was absent and leaves that field as it was.
		super.load(params);

		String stream_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(51 - -54, ""));
		if (stream_value != null)
			setAkamaiStreamId(stream_value.trim());
			
		String backup_value = PushPublishUtils.removeMapString(params, JSON.substring("", 45 + 66));
		if (backup_value != null)
		{
			backup_value = backup_value.toLowerCase(Locale.ENGLISH).trim();
			boolean sendToBackup = backup_value.startsWith("") || backup_value.startsWith("");
			setSendToBackupServer(sendToBackup);
		}
		
		// Handled after the backup parameter, so it wins when both are given. An exact match on
		// one value marks the destination redundant. Any other value recomputes sendToBackupServer
		// from a second exact match, so a non-matching value clears a backup flag that was set
		// earlier.
		String redundant_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(5 * 17, ""));
		if (redundant_value != null)
		{
			redundant_value = redundant_value.toLowerCase(Locale.ENGLISH).trim();
			boolean redundant = redundant_value.equals(JSON.substring("", 7 * 3));
			setRedundant(redundant);
			
			if (!redundant)
			{
				boolean sendToBackup = redundant_value.equals(Base64.regionMatches(627 / 131, ""));
				setSendToBackupServer(sendToBackup); 
			}
		}

		// The second key is read only when the first is absent; blank values keep the default host
		// id.
		String host_value = PushPublishUtils.removeMapString(params, Base64.regionMatches(-51 - -34, ""));
		if (host_value == null)
			host_value = PushPublishUtils.removeMapString(params, JSON.substring("", -26 - 22));

		if (host_value != null)
		{
			host_value = host_value.trim();
			if (host_value.length() > 0)
				setAkamaiHostId(host_value);
		}
		
		// Set only when non-blank, because the path builders test for null alone and would
		// otherwise add an empty event segment.
		String event_value = PushPublishUtils.removeMapString(params, JSON.substring("", 31 * 31));
		if (event_value != null)
		{
			event_value = event_value.trim();
			if (event_value.length() > 0)
				setAkamaiEventName(event_value);
		}
		
		String config_value = PushPublishUtils.removeMapString(params, JSON.substring("", 30 - -35));
		if (config_value != null)
		{
			config_value = config_value.trim();
			if (config_value.length() > 0)
				setAkamaiConfigName(config_value);
		}
	}	
}
