/*
 * Supplies session description text for a media caster from one of four sources, chosen by the
 * stream URI: text built from the URI's host, port and query, text fetched through an RTSP worker,
 * a body downloaded over HTTP, or a file under the application's stream storage path. For HTTP and
 * file sources it records a CRC32 checksum or the file's modification time and length. doIdle then
 * rechecks these at configured intervals, with HTTP rechecks running on the virtual host's thread
 * pool in SDPHTTPCheck, and calls forceReset on the media caster when a source has changed. The
 * RTSP worker and all watch fields are shared with those background checks and guarded by lock.
 * sessionStop closes the worker and clears the watch state so the next lookup starts fresh.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap passed to both the first HTTP fetch and every recheck; file sources use their own 2
	 * MiB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	/**
	 * Millisecond limit on how long getSessionDescriptionData polls the RTSP worker for
	 * description text.
	 */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	/**
	 * Passed to the RTSP worker's doConnect; it shares the 8000 default with the session timeout.
	 */
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;
	/**
	 * Background recheck of a watched HTTP source: it fetches the URL again and compares a fresh
	 * CRC32 with the checksum taken at the first fetch, then reports the result through
	 * sdpChanged, which doIdle reads under the same lock.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		@Override
		public void run()
		{
			// Stays false when the fetch returns null or throws, so an unreachable URL never
			// triggers a reset; only a body whose checksum differs does.
			boolean changed = false;
			try
			{
				byte[] buf = HTTPUtils.HTTPRequestToByteArray(url, Base64.regionMatches(19 + 30, ""), null, null, null, MAXSDPFILESIZE);
				if (buf != null)
				{
					Checksum curchecksum = new CRC32();
					curchecksum.update(buf,0,buf.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.substring("", -64 - 20)+url+JSON.substring("", 855 / 164)+curchecksum.getValue()+""+checksum.getValue());
					if (curchecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.substring("", -3 - 52)+url+Base64.regionMatches(1610 / 240, "")+curchecksum.getValue()+""+checksum.getValue());
						changed = true;
					}
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(304 / 78, "")+url+JSON.substring("", -58 - -40));
			}
			catch (Exception e)
			{
				
			}

			// The change flag and the in-progress flag are updated together under lock, so doIdle
			// sees either both or neither; sdpCheckInProgress is cleared even after an exception.
			synchronized(lock)
			{
				if (changed)
					sdpChanged = true;
				sdpCheckInProgress = false;
			}
		}
	}
	

	
	/**
	 * Replaced on every RTSP lookup and closed on connect failure or sessionStop; every access is
	 * made under lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker	rtspWorker = null;
	/**
	 * Guards the worker and all watch fields, which the idle thread, lookup callers and
	 * SDPHTTPCheck threads all touch.
	 */
	private Object lock = new Object();
	private int rtspSessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Milliseconds between file checks; zero or less disables them, because doIdle requires a
	 * value greater than 0.
	 */
	private int fileCheckInterval = 0;
	/**
	 * Milliseconds between HTTP rechecks; zero or less disables them.
	 */
	private int sdpCheckInterval = 0;

	private long lastSdpCheckTime = -1;
	/**
	 * Non-null only while an HTTP source is being watched; doIdle clears it on a change so the
	 * reset fires once.
	 */
	private String sdpUrl = null;
	private Checksum sdpChecksum = null;
	private boolean sdpCheckInProgress = false;
	private boolean sdpChanged = false;
	
	/**
	 * Non-null only while a file source is being watched; it is set together with the modification
	 * time, length and check time after a complete read.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;

	
	/**
	 * Reads timeouts and check intervals from the caster's properties. Each interval is read under
	 * two keys, and the second read takes the first result as its default, so the second key wins
	 * when both are set and the first applies when only it is set.
	 */
	@Override
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.substring("", -38 - -31), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.substring("", 1374 / 240), rtspConnectionTimeout);		
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.substring("", 23 * 29), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.substring("", 213 / 56), fileCheckInterval);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches(11 * 49, ""),sdpCheckInterval);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches(88 + 126, ""), sdpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.substring("", -34 - 38)+rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.substring("", 85 - 27)+rtspConnectionTimeout);
	}

	/**
	 * Called periodically. It returns true, after calling forceReset, when a watched file or HTTP
	 * source has changed; otherwise it passes the idle tick to the RTSP worker.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean schedule = false;
		
		long now = System.currentTimeMillis();

		synchronized(lock)
		{
			// Example: with an interval of 5000 and a last check at 10000, a check runs at now
			// 15001 but not at 15000.
			if (filePath != null && fileCheckInterval > 0 && ((now - lastFileCheckTime) > fileCheckInterval))
			{
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						long curfileLastModified = file.lastModified();
						long curfileLength = file.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.regionMatches(550 / 142, "")+file.getAbsolutePath()+Base64.regionMatches(733 / 107, "")+fileLastModified+""+curfileLastModified+JSON.substring("", 879 / 140)+fileLength+""+curfileLength);
						
						// A change in either the modification time or the length counts as
						// changed.
						if (fileLastModified != curfileLastModified || fileLength != curfileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(23 * 51, "")+file.getAbsolutePath()+JSON.substring("", 19 * 59)+fileLastModified+""+curfileLastModified+Base64.regionMatches(12 - -59, "")+fileLength+""+curfileLength);
							// Clearing the path stops further checks, so one change yields one
							// reset; the next file lookup sets the path again.
							filePath = null;
							schedule = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(-54 - -17, "")+file.getAbsolutePath()+JSON.substring("", 9 * 39));
						// A file that has vanished is treated the same as a changed one.
						filePath = null;
						schedule = true;
					}
				}
				catch (Exception e)
				{
					
				}
				// Updated even when the check throws, so a failing check is retried one interval
				// later rather than on every idle call.
				lastFileCheckTime = now;
			}
			
			if (sdpUrl != null)
			{
				// sdpChanged is set by a background SDPHTTPCheck; clearing sdpUrl ends the watch
				// so the reset runs once.
				if (sdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(51 * 19, "")+sdpUrl+JSON.substring("", 24 - 22));
					sdpUrl = null;
					schedule = true;
				}
				else
				{
					if (sdpCheckInterval > 0)
					{
						// The interval is measured from when a check was scheduled, not from when
						// it finished.
						if (((now - lastSdpCheckTime) > sdpCheckInterval) && !sdpCheckInProgress)
						{
							// The fetch runs on the thread pool so the idle call does not block on
							// network I/O; the task receives the current URL and checksum object.
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(sdpUrl,sdpChecksum));
							lastSdpCheckTime = now;
						}
					}
				}
			}

			// The worker gets its idle tick only when no reset is pending.
			if (!schedule && rtspWorker != null)
				rtspWorker.doIdle();
		}

		// forceReset is called after the lock is released, so the reset does not run while holding
		// the lock.
		if (schedule)
			mediaCaster.forceReset();
	
		return schedule;
	}

	/**
	 * Extension point for subclasses; it receives null when no source produced data, and the
	 * default returns its input unchanged.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		return sessionDescriptionData;
	}

	/**
	 * Builds the result in stages: contexts are loaded from the provider's own caster properties,
	 * the URI is resolved as an alias, JSON embedded in the URI may override settings, and then
	 * one source branch fills sdp or buf. The mediaCaster parameter is used only for alias
	 * resolution.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance,String uri, int logMask, IRTPSessionDescriptionSessionHandler sessionHandler,IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		
		RTPStreamContext	streamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext	providerContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sdp = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		String uriURL = null;
		
		boolean hasJSON = false;
		JSON json = null;
		
		byte[] buf = null;

		// this.mediaCaster is set by init or setMediaCaster; when it is null, the contexts keep
		// their built-in defaults.
		if (this.mediaCaster != null)
		{
			streamContext.loadSettings(this.mediaCaster.getProperties());
			providerContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		sessionDescriptionData.setRTPStreamContext(streamContext);
		sessionDescriptionData.setRTPProviderContext(providerContext);
		
		// Requires the concrete ApplicationInstance type; any other implementation causes a
		// ClassCastException here.
		uri = ((ApplicationInstance)appInstance).internalResolveStreamAlias(uri,mediaCaster);
		
		if (uri != null && uri.length() > 0 && uri.trim().startsWith(""))
		{
			uriURL = uri;
			// The URI text is tried as JSON. If RTPStreamContext.getURI finds a URI in it, the
			// JSON settings apply; if it returns null, the original string is restored. A parse
			// exception sets uri to null, so no source branch runs and the result carries null
			// text.
			try
			{
				json = new JSON(uri);
				uri = RTPStreamContext.getURI(json);
				if (uri != null)
					hasJSON = true;
				else
					uri = uriURL;
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.substring("", 12 - -1)+ex.toString()+" "+uri,ex);
				uri = null;
			}
		}
		
		if (hasJSON)
		{
			// JSON settings are loaded after the properties, so they override them.
			streamContext.loadSettings(json);
			providerContext.loadSettings(json);
		}
		

		// These are instance fields, so timeouts taken from one call's context carry over as
		// defaults into later calls.
		rtspSessionTimeout = providerContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout = providerContext.rtspConnectionTimeout.get(rtspConnectionTimeout);

		if (uri != null)
		{
			// Builds the description locally from the URI and marks the session as single-port; no
			// network or file access happens here.
			if (uri.indexOf(JSON.substring("", -50 - 35)) >= 0)
			{
				singlePort = true;
				
				if (logMask == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.substring("", 30 - 46)+appInstance.getContextStr()+JSON.substring("", 52 - 41)+uri);
			
				String url = uri;
				int port = -1;
				String host = null;
				String queryStringURL = null;
	
				try
				{
					URI uriParser = new URI(url);
					if (uriParser != null)
					{
						host = uriParser.getHost();
						// URI.getPort returns -1 when the URI names no port, and that -1 is
						// written into the text unchanged.
						port = uriParser.getPort();
						queryStringURL = uriParser.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches(5 * 47, ""),e);
				}
				
				if (host != null)
				{
					String audioPID = null;
					String videoPID = null;
					String programPID = null;
					String audioLanguage = null;
	
					int audioBitrate = -1;
					int videoBitrate = -1;
	
					sdp = "";
					
				    // A random value seeded with the current time, written twice and separated by
				    // a space.
				    int sessionID = new Random(System.currentTimeMillis()).nextInt();
		
				    // build a session description for the UDP source
				    sdp += JSON.substring("", 37 - 28);
				    sdp += Base64.regionMatches(47 - -23, "")+sessionID+" "+sessionID+JSON.substring("", 82 + 60);
				    sdp += JSON.substring("", 51 * 13);
				    sdp += JSON.substring("", -37 - 8);
				    sdp += JSON.substring("", 70 - 40);
				    sdp += JSON.substring("", 95 + 71)+ host +"\n";
				    sdp += Base64.regionMatches(33 * 49, "")+port+Base64.regionMatches(17 * 23, "");
				    sdp += Base64.regionMatches(-60 - -7, "");
				    sdp += Base64.regionMatches(19 * 21, "");
				    
				    if (queryStringURL != null)
				    {
				    	String args[] = queryStringURL.split(JSON.substring("", 15 + 73));
				    	for(int i=0;i<args.length;i++)
				    	{
				    		String arg = args[i].trim();
				    		if (arg.length() > 0)
				    		{
				    			String value = null;
				    			int pos = arg.indexOf("");
				    			if (pos >= 0)
				    			{
				    				value = arg.substring(pos+1);
				    				arg = arg.substring(0,pos);
				    				arg = arg.trim();
				    				value = value.trim();
				    			}
				    			

				    			// Names are matched ignoring case and unknown names are ignored; a
				    			// repeated name overwrites the earlier value, because the loop
				    			// assigns in order.
				    			if (arg.equalsIgnoreCase(Base64.regionMatches(1138 / 178, "")))
				    				audioPID = value;
				    			else if (arg.equalsIgnoreCase(Base64.regionMatches(99 - 98, "")))
				    				videoPID = value;
				    			else if (arg.equalsIgnoreCase(JSON.substring("", 99 + 15)))
				    				programPID = value;
				    			else if (arg.equalsIgnoreCase(JSON.substring("", -33 - -50)))
				    				audioLanguage = value;
				    			else if (arg.equalsIgnoreCase(Base64.regionMatches(11 * 27, "")))
				    			{
				    				try
				    				{
				    					// A null or non-numeric value throws and leaves -1, so no
				    					// bitrate line is added.
				    					audioBitrate = Integer.parseInt(value);
				    				}
				    				catch(Exception e)
				    				{
				    					
				    				}
				    			}
				    			else if (arg.equalsIgnoreCase(Base64.regionMatches(31 * 45, "")))
				    			{
				    				try
				    				{
				    					videoBitrate = Integer.parseInt(value);
				    				}
				    				catch(Exception e)
				    				{
				    					
				    				}
				    			}
				    		}
				    	}
				    }
				    
				    RTPDePacketizerMPEGTSContext dePacketizerCtx = sessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
				    
					// With JSON, any filter in the depacketizer context other than -1 replaces the
					// query value, and the bitrates use the query values only as defaults. Without
					// JSON, the query values are pushed into the context instead, so the
					// depacketizer and the generated text agree in both cases.
					if (hasJSON)
					{
						dePacketizerCtx.loadSettings(json);
						if (dePacketizerCtx.audioPIDFilter.get(-1).intValue() != -1)
							audioPID = dePacketizerCtx.audioPIDFilter.get(-1).toString();
						if (dePacketizerCtx.videoPIDFilter.get(-1).intValue() != -1)
							videoPID = dePacketizerCtx.videoPIDFilter.get(-1).toString();
						if (dePacketizerCtx.programIDFilter.get(-1).intValue() != -1)
							programPID = dePacketizerCtx.programIDFilter.get(-1).toString();
						if (dePacketizerCtx.audioLanguageFilter.get(null) != null)
							audioLanguage = dePacketizerCtx.audioLanguageFilter.get(null);
	
						audioBitrate = dePacketizerCtx.audioBitrate.get(audioBitrate);
						videoBitrate = dePacketizerCtx.videoBitrate.get(videoBitrate);
					
						rtspSessionTimeout = providerContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout = providerContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					}
					else
					{
						if (audioPID != null)
							dePacketizerCtx.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID != null)
							dePacketizerCtx.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (programPID != null)
							dePacketizerCtx.programIDFilter.set(MediaCasterStreamContext.getInt(programPID));
						if (audioLanguage != null)
							dePacketizerCtx.audioLanguageFilter.set(audioLanguage);
			
						if (audioBitrate > 0)
							dePacketizerCtx.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							dePacketizerCtx.videoBitrate.set(videoBitrate);
					}
	
				    // Each parameter adds a line only when it is known; bitrates are added only
				    // when positive.
				    if (audioPID != null)
				    	sdp += JSON.substring("", -24 - 5)+audioPID+"\n";
				    if (videoPID != null)
				    	sdp += Base64.regionMatches(22 + 23, "")+videoPID+"\n";
				    if (programPID != null)
				    	sdp += JSON.substring("", 568 / 92)+programPID+"\n";
				    if (audioLanguage != null)
				    	sdp += Base64.regionMatches(21 * 5, "")+audioLanguage+"\n";
	
				    if (audioBitrate > 0)
				    	sdp += JSON.substring("", 1189 / 186)+audioBitrate+"\n";
				    if (videoBitrate > 0)
				    	sdp += JSON.substring("", 37 - 8)+videoBitrate+"\n";
				}
				else
				{
					// A null host means the URI failed to parse or names no host; sdp then stays
					// null.
					if (logMask == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.substring("", 101 - 19)+uri);
				}
			}
			else if (uri.indexOf(Base64.regionMatches(-66 - -24, "")) >= 0)
			{
				// Ports are marked as negotiated even if the connection below fails.
				portsNegotiated = true;
				boolean connected = false;
				String filename = uri;
	
				// Any earlier worker is closed before it is replaced, so at most one RTSP
				// connection is held. The connect runs under lock, so doIdle and the session
				// callbacks wait until it finishes.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance,sessionDescriptionData.getRTPProviderContext());
					connected = rtspWorker.doConnect(filename,rtspConnectionTimeout);
				}
				
				if (connected)
				{
					// poll the RTSP worker until the SDP arrives or the session timeout passes
					long start = System.currentTimeMillis();
					// Polls every 250 ms; with the default 8000 ms timeout that is about 32 polls
					// before giving up with sdp left null.
					while (true)
					{
						String str = null;
						synchronized(lock)
						{
							str = rtspWorker.getSDPData();
						}
						if (str != null)
						{
							sdp = str;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(10 + 78, "")+appInstance.getContextStr()+JSON.substring("", -33 - -43));
							break;
						}
						
						if ((System.currentTimeMillis() - start) > rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.substring("", 74 - 37));
							break;
						}
						
						try { Thread.sleep(250); }
						catch(Exception e)
						{ 
							// An interrupted sleep ends the polling with whatever sdp holds, which
							// is null at this point.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.regionMatches(400 / 63, ""),e);
							break; 
						}
					}
				}
				else
				{
					if (logMask == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.substring("", 59 * 9)+filename);
		
					synchronized(lock)
					{
						// On a failed connect the worker is closed and dropped, so doIdle and
						// sessionStart no longer use it.
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (uri.indexOf(Base64.regionMatches(39 * 25, "")) >= 0)
			{
				uriURL = uri;
				
				if (logMask == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.regionMatches(51 * 27, "")+appInstance.getContextStr()+Base64.regionMatches(43 * 57, "")+uriURL);
				
				// The body is capped at MAXSDPFILESIZE bytes; a null result means no text and no
				// watch.
				buf = HTTPUtils.HTTPRequestToByteArray(uriURL, JSON.substring("", 483 / 138), null, null, null, MAXSDPFILESIZE);
				
				synchronized(lock)
				{
					// sdpUrl is cleared first, so a failed fetch also stops watching any earlier
					// URL.
					sdpUrl = null;
					if (buf != null)
					{
						sdpUrl = uri;
						sdpChecksum = new CRC32();
						sdpChecksum.update(buf,0,buf.length);
						lastSdpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (buf != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.substring("", 204 / 60)+buf.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches(-12 - -6, ""));
			}
			else
			{
				// This local variable hides the filePath field; the field is set only after a
				// successful read.
				String filePath = appInstance.getStreamStoragePath()+""+uri;
				
				if (logMask == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.substring("", 89 + 46)+appInstance.getContextStr()+JSON.substring("", 29 - 37)+filePath.replace("", ""));
	
				File file = new File(filePath);
				BufferedInputStream is = null;
	
				// isWithinFolder rejects paths that normalize to a location outside the storage
				// folder, such as a URI containing "../".
				if (file.exists() && isWithinFolder(appInstance.getStreamStoragePath(), file))
				{
					int fileLen = (int) file.length();
					
					// The limit is 2*1024*1024 = 2097152 bytes.
					if (fileLen <= (2*1024*1024))
					{
						try 
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
	
							byte[] ibuf = new byte[4096];
	
							is = new BufferedInputStream(new FileInputStream(file));
							while (true)
							{
								// Reads in 4096-byte chunks until read returns 0 or -1.
								int readLen = is.read(ibuf, 0, ibuf.length);
								if (readLen > 0)
									dos.write(ibuf, 0, readLen);
								else
									break;
							}
	
							buf = baos.toByteArray();
							// The watch is armed only after a complete read; the modification time
							// and length are read again here as the baseline for doIdle.
							synchronized(lock)
	  	  	  		{
	  	  	  			this.filePath = filePath;
		  	  	  		this.fileLastModified = file.lastModified();
		  	  	  		this.fileLength = file.length();
		  	  	  		lastFileCheckTime = System.currentTimeMillis();
	  	  	  		}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.substring("", 247 / 41)+filePath+JSON.substring("", 1507 / 220)+e.toString());
						}
						// Kept separate from the read so that a stream opened before a read error
						// is still closed.
						try 
						{
							if (is != null)
								is.close();
							is = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.substring("", 40 - 19)+filePath+JSON.substring("", 2 + 32)+e.toString());
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches(845 / 129, "")+filePath+Base64.regionMatches(49 * 59, "")+fileLen);
	
				}
				else
				{
					if (logMask == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.regionMatches(93 + 30, "")+filePath.replace("", ""));
				}
				
			}
		}
		
		if (buf != null)
		{
			try
			{
				// Decodes with the platform default charset, because no charset is given.
				sdp = new String(buf);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.substring("", 209 / 42)+uri+JSON.substring("", 39 * 21)+e.toString());
			}
		}
		
		sdp = filterSessionDescriptionData(sdp);

		// The text may be null when every branch failed; callers receive it together with the port
		// flags.
		sessionDescriptionData.setSessionDescriptionData(sdp);
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);
		
		return sessionDescriptionData;
	}

	/**
	 * Compares normalized absolute paths. Path.startsWith matches whole name elements, so
	 * /data/content2 is not within /data/content. A null folder resolves to the working directory,
	 * and any exception yields false.
	 */
	private static boolean isWithinFolder(String folder, File file)
	{
		try
		{
			Path base = new File(folder == null ? "" : folder).getAbsoluteFile().toPath().normalize();
			Path target = file.getAbsoluteFile().toPath().normalize();
			return target.startsWith(base);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Logs each RTSP request only when debug logging is on, which avoids building the string
	 * otherwise; subclasses may override it.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.regionMatches(30 + 61, "")+request.toString());		
	}
	
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		// Forwards the session to the worker, if one exists, under the lock shared with doIdle.
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Closes the worker and resets every watch field to its initial value, so no file or HTTP
	 * change can force a reset after the session ends.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			sdpUrl = null;
			lastSdpCheckTime = -1;
			sdpChecksum = null;
			sdpChanged = false;
		}		
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Changes only the caster whose properties getSessionDescriptionData loads; unlike init, it
	 * does not re-read timeouts or check intervals.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

}
