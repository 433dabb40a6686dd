/*
 * Configures and drives a push of a live stream to an RTP destination. Settings arrive through
 * load() and the setters, which fill either one host and port or separate audio and video hosts
 * and ports. connect() turns them into an RTPDestination and starts a PushPublishRTPRunner thread,
 * which waits for the source stream and then calls setRTPPushPublishSession with the started
 * session. That callback records success and, when enabled, writes an SDP file under sdpDirPath;
 * disconnect() stops the session and deletes the file built from the same name parts. Connection
 * status and failure counts come from the session's outgoing message counter and the
 * messagesFailed field.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	
	public static final String SDPFILEEXTENSION = "";
	/**
	 * Default SDP directory; init() may replace it from properties and then expands the variables
	 * it contains.
	 */
	private String sdpDirPath = Base64.regionMatches(68 + 33, "");
	protected RTPPushPublishSession rtpPushPublishSession = null;

	/**
	 * True means one host and port carry audio and video; the setters for a differing audio or
	 * video host, or for a positive audio or video port string, switch it off.
	 */
	protected boolean singleStreamAV = true;
	
	/**
	 * -1 means unset; connect() and getContextStr() only use a port greater than zero.
	 */
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;

	protected String videoHost;

	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;
	
	// Transport Mode & time to live & multicast hops.
	//
	String hostType;
	/**
	 * Default TTL, also restored by setTimeToLive() when the value cannot be parsed.
	 */
	private int timeToLive=63;

	// The amount of time to wait for a live stream to begin publishing and be ready.
	//
	private long rtpStreamWaitTimeout = 5000;

	/**
	 * Writes an SDP file when the RTP session is set and removes it on disconnect.
	 * The file name is built from the source stream name converted by 'FileUtils.streamNameToValidFilename()'
	 * and the destination name.
	 * 
	 */
    public PushPublishRTP( )
    {
    	pushPublishType = 2;
    }

    @Override
	public void init(IApplicationInstance appInstance, String nameType, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> props, boolean test)
	{
	    super.init(appInstance, nameType, stream, params, props, test);

	    // Substitution values for the SDP directory path: vhost name, vhost home path, application
	    // name and instance name, applied by expandEnvironmentVariables below.
	    Map<String, String> vars = new HashMap<String,String>();
		vars.put(Base64.regionMatches(12 - -43, ""), appInstance.getVHost().getName());
		vars.put(Base64.regionMatches(-14 - 33, ""), appInstance.getVHost().getHomePath());
		vars.put(Base64.regionMatches(22 + 61, ""), appInstance.getApplication().getName());
		vars.put(Base64.regionMatches(64 + 56, ""), appInstance.getName());
	    
    	// read from the application instance properties.
		sdpDirPath =  appInstance.getProperties().getPropertyStr( JSON.substring("", 575 / 166) ,sdpDirPath);
		// override application conf from Push publish conf.
		sdpDirPath =  properties.getPropertyStr( JSON.substring("", 24 + 42) ,sdpDirPath);
		// Expansion runs after both property lookups, so a path from either the application or the
		// push publish settings can use the variables.
		sdpDirPath = SystemUtils.expandEnvironmentVariables(sdpDirPath, vars);
	}
	
	@Override
	public void connect()
	{
		try
		{
			// Resets the baseline so isConnected() compares the new session's counter against
			// zero.
			lastMessagesOutCount = 0;	//reset last message count
			mRtpDestination = new RTPDestination();
			
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);

			// Separate audio and video addresses are used only in split mode with differing pairs;
			// otherwise one address is chosen in the order hostname/port, audio pair, video pair.
			if(!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))
			{
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			else
			{
				// Example: hostname "" with port 0, and audioHost "h" with audioPort 5000, falls
				// through to the audio pair.
				if(hostname.length() > 0 && port > 0)
				{
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				}
				else if(audioHost.length() > 0 && audioPort > 0)
				{
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				}
				else if(videoHost.length() > 0 && videoPort > 0)
				{
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				}
				else
				{
					// No usable pair leaves the destination without a host; the error is logged
					// and the runner is still started.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(866 / 145, ""));
				}
			}
			mRtpDestination.setRTPWrapped(isRTPWrapped);

			// We have to give some time for the stream to finish publishing & codecs identified.
			PushPublishRTPRunner pushPublishRTPRunner = new PushPublishRTPRunner(this, mRtpDestination); 
			// connect() returns at once; the session arrives later, on the runner thread, through
			// setRTPPushPublishSession().
			pushPublishRTPRunner.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(530 / 121, ""), e);
		}
	}

	/**
	 * Writes the SDP text to f, creating missing parent directories; failures are logged rather
	 * than thrown, and the file is closed in the finally block.
	 */
	private final void writeSdpFile(File f,String psSDP) 
	{
		RandomAccessFile out = null;
		try
		{
			try 
			{
				// RandomAccessFile does not truncate an existing file, so deleting first keeps a
				// shorter new SDP from leaving old trailing bytes.
				if(f.exists())
				{
					try 
					{  
						f.delete(); 
					} catch(Exception ex) 
					{
						if (pushPublishStreamDebug)
							ex.printStackTrace();
					}       
				}
				File fd = f.getParentFile();
				if(fd != null && !fd.exists()) 
				{ try
				  { fd.mkdirs();} catch(Exception ex2) 
					{ 
					  if (pushPublishStreamDebug)  ex2.printStackTrace();
					}
				}
				out = new WowzaRandomAccessFile(f, Base64.regionMatches(41 * 19, ""));
				// getBytes() encodes with the platform default charset.
				out.write(psSDP.getBytes());
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 1047 / 180),e);
			}
		}
		finally 
		{
			try
			{
				if(out != null) 
					out.close();
		    	out = null;
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(31 * 37, ""),e);
			}

		}	
	}

	@Override
	public void disconnect() 
	{

    	try
    	{
    		// With no session (the runner never started one), the message baseline is left as it
    		// is.
    		if(rtpPushPublishSession!= null)
    		{
				RTPUtils.stopRTPPull(rtpPushPublishSession);
				rtpPushPublishSession = null;
				lastMessagesOutCount = 0;
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(56 - 3, ""), e);
    	}
    	
    	if(writeSDPFiles && removeSDPFiles)
    	{
    	    // The path uses the same parts as setRTPPushPublishSession(): sdpDirPath, the
    	    // filename-safe source name, the destination name from the last connect(), and the
    	    // extension, so it names the file written for that session.
    	    String destinationName = "" + mRtpDestination.getName();
    		File file = new File(sdpDirPath + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + destinationName + JSON.substring("", 984 / 190));
    	    // Remove our generated SDP file.  Ignore errors.
    		try
    		{
    			if(file.exists())
    				file.delete();
    		}catch(Exception fe) { }
    	}

	}
	
	@Override
	public void resetConnection(  ) 
	{
		disconnect();
		connect();
		// messagesFailed stays -1 until a session has been set; after that each reset adds one,
		// e.g. 0 becomes 1.
		messagesFailed = messagesFailed==-1?-1:messagesFailed + 1;
	}

	/**
	 * disconnect() runs at once; with a positive delay connect() runs later on a new single-thread
	 * executor, while the failure count is bumped before that connect happens.
	 */
	public void resetConnection(final int resetDelay) 
	{
		disconnect();
		if(resetDelay > 0)
		{
				Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() 
				{
					@Override
					public void run() 
					{
						connect();
					}
				}, resetDelay, TimeUnit.MICROSECONDS);
		}
		else
			connect();
		messagesFailed = messagesFailed==-1?-1:messagesFailed + 1;
	}	
	
	public RTPPushPublishSession getRTPPushPublishSession()
	{
		return rtpPushPublishSession;
	}
	
	/**
	 * Called from the runner thread once the RTP pull has started.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession)
	{
		this.rtpPushPublishSession = rtpPushPublishSession;				
		// If session was present then success.
		messagesFailed = messagesFailed==-1?0:messagesFailed;

		if(writeSDPFiles)
		{
			String sdpData = rtpPushPublishSession.getSDPData();
			if(sdpData != null)
			{
				// Rewrites the SDP so it names the configured destination address before it is
				// saved.
				sdpData = RTPUtils.updateSDPDestination(mRtpDestination, sdpData);
			}
			
		    String destinationName = "" + mRtpDestination.getName();
			File file = new File(sdpDirPath + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + destinationName + Base64.regionMatches(278 / 74, ""));
		    writeSdpFile(file,sdpData);
		}
	}
	
	@Override
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName() 
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String str) 
	{		
		// A null name is ignored and the previous name is kept.
		if(str==null)
			return;
		
		this.srcStreamName = str;
	}
	
	public boolean isSingleStreamAV() 
	{
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV) 
	{
		this.singleStreamAV = singleStreamAV;
	}

	public void setSingleStreamAV( String strSingleStreamAV ) 
	{		
 		this.singleStreamAV = Boolean.parseBoolean(strSingleStreamAV);
	}
	
	@Override
	public String getHostname() 
	{
		return hostname;
	}
		
	@Override
	public void setHost(String hostname) 
	{	
		if(hostname==null)
			return;
		
		// All three hosts take the same value, so single and split mode start from one address.
		this.hostname = hostname;
		this.videoHost = hostname;	 
		this.audioHost = hostname;
	}
		
	@Override
	public void setPort(int port) 
	{
		this.port = port;
		this.videoPort = port;	
		this.audioPort = port;
	}

	@Override
	public void  setPort(String portStr) 
	{
		if(portStr==null)
			return;
		
		this.port = getNumberFromString(portStr);
		// The string form sets the single, audio and video ports together, like setPort(int).
		this.audioPort = this.videoPort = this.port;		
	}
	
	public int getAudioPort() 
	{
		return audioPort;
	}

	/**
	 * Non-positive ports are ignored; unlike the string form, this does not switch singleStreamAV
	 * off.
	 */
	public void setAudioPort(int audioPort) 
	{
		if(audioPort > 0)
		{
			this.audioPort = audioPort;
		}
	}

	public  String getAudioHost() 
	{
		return audioHost;
	}

	public void setAudioHost(String audioHost) 
	{
		if(audioHost==null)
			return;
		
		this.audioHost = audioHost;
		
		// A host that differs, ignoring case, switches to split mode; a matching host never
		// switches it back on. An unset videoHost also counts as different.
		if(!this.audioHost.equalsIgnoreCase(videoHost))
			this.setSingleStreamAV(false);
	}

	public String getVideoHost() 
	{
		return videoHost;
	}

	public void setVideoHost(String videoHost) 
	{
		if(videoHost==null)
			return;
		
		this.videoHost = videoHost;
		
		if(!videoHost.equalsIgnoreCase(audioHost))
			this.setSingleStreamAV(false);
	}

	
	public void setAudioPort(String audioPortStr) 
	{
		if(audioPortStr==null)
			return;

		// Any positive port switches to split mode, even one equal to the video port.
		int audioPort = getNumberFromString(audioPortStr);
		if (audioPort > 0)
		{
			this.setSingleStreamAV(false);
			this.audioPort = audioPort;
		}
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPortStr) 
	{
		if(videoPortStr==null)
			return;
		
		int videoPort = getNumberFromString(videoPortStr);
		if (videoPort > 0)
		{
			this.setSingleStreamAV(false);
			this.videoPort = videoPort;			
		}
	}

	public boolean isRTPWrapped() 
	{
		return this.isRTPWrapped;
	}

	public void setRTPWrapped(String isRTPWrappedStr)
	{
		if(isRTPWrappedStr==null)
			return;
		
		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrappedStr);
	}
	
	public String getHostType() 
	{
		return hostType;
	}
	
	public void setHostType(String hostType) 
	{		
		if(hostType==null)
			return;
		this.hostType = hostType;
	}	
	
	public void setTimeToLive(String timeToLiveStr) 
	{	
		if(timeToLiveStr==null)
			return;
		
		try 
        {
			// On an unparsable value the TTL falls back to 63.
			this.timeToLive = Integer.parseInt(timeToLiveStr);
		} catch (NumberFormatException e) 
		{
			this.timeToLive = 63;
			if (pushPublishStreamDebug) e.printStackTrace();
		}
	}

	public int getTimeToLive() 
	{
		return timeToLive;
	}

	@Override
	public void load(HashMap<String, String> configList)
	{	
		super.load(configList);
		
		// Each key is removed from configList as it is read, so it is consumed here; an absent key
		// yields null, which the setters ignore.
		this.setHostType(PushPublishUtils.removeMapString(configList, Base64.regionMatches(1671 / 253, "")));		
		
		// Several keys feed the RTP-wrapped flag; each non-null value overwrites the previous, so
		// the last one present wins.
		this.setRTPWrapped(configList.remove(JSON.substring("", 19 * 5)));		
		this.setRTPWrapped(configList.remove(JSON.substring("", 25 - 21)));		
		this.setRTPWrapped(configList.remove(JSON.substring("", 63 * 29)));		
		this.setRTPWrapped(configList.remove(Base64.regionMatches(824 / 176, "")));		
		this.setRTPWrapped(PushPublishUtils.removeMapString(configList, JSON.substring("", 37 + 66)));		
		// singleStreamAV is read before the host and port setters, so split-mode switches made by
		// those later setters override it.
		this.setSingleStreamAV(PushPublishUtils.removeMapString(configList, Base64.regionMatches(23 * 45, "")));				
		this.setSrcStreamName(PushPublishUtils.removeMapString(configList, Base64.regionMatches(252 / 37, "")));
		this.setTimeToLive(PushPublishUtils.removeMapString(configList, JSON.substring("", 685 / 225)));
		// The video host is set before the audio host, so setAudioHost() compares against the
		// newly loaded video host.
		this.setVideoHost(PushPublishUtils.removeMapString(configList, JSON.substring("", 13 * 21)));
		this.setAudioHost(PushPublishUtils.removeMapString(configList, JSON.substring("", 682 / 99)));
		this.setVideoPort(PushPublishUtils.removeMapString(configList, Base64.regionMatches(-38 - -32, "")));
		this.setAudioPort(PushPublishUtils.removeMapString(configList,JSON.substring("", 86 + 104)));
		this.setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(configList, Base64.regionMatches(18 - -47, "")));
		
	}
	
	public long getRtpStreamWaitTimeout() 
	{
		return rtpStreamWaitTimeout;
	}

	public void setRtpStreamWaitTimeout(String valueStr) 
	{
	    if(valueStr == null) return;
	    
		// Milliseconds; the runner compares it with System.currentTimeMillis() differences.
		this.rtpStreamWaitTimeout = getNumberFromString(valueStr);
	}
	
	public void setRtpStreamWaitTimeout(long rtpStreamWaitTimeout)
	{
		this.rtpStreamWaitTimeout = rtpStreamWaitTimeout;
	}

	@Override
	public IPushPublishSession createPushPublishSession() 
	{
		IPushPublishSession mPushPublishSession = new PushPublishSessionRTP();
		// Links the session object back to this publisher.
		mPushPublishSession.setPushPublishImpl(this);
		return mPushPublishSession;
	}

	@Override
	public String getContextStr() 
	{
		String contextStr = "";
		
		// Same selection order as connect(), so the text describes the address actually used.
		if(!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))
		{
			contextStr =Base64.regionMatches(-24 - -1, "") + audioHost + "" + audioPort + JSON.substring("", -49 - -16) + JSON.substring("", 4 - -43) + videoHost + "" + videoPort;
		}
		else
		{
			if(hostname.length() > 0 && port > 0)
				contextStr = Base64.regionMatches(-52 - 22, "") + hostname + "" + port;
			else if(audioHost.length() > 0 && audioPort > 0)
				contextStr = JSON.substring("", 45 - -4) + audioHost + "" + audioPort;
			else if(videoHost.length() > 0 && videoPort > 0)
				contextStr = JSON.substring("", 439 / 74) + videoHost + "" + videoPort;
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(709 / 107, ""));
			}
		}				
		return contextStr;
	}

	public  RTPDestination getmRtpDestination()
	{
		return mRtpDestination;
	}
	
	
	private long messagesFailed = -1; // -1 until a session has been set; then counts connection resets.
	/**
	 * Messages-out count seen at the last getMessagesAttemptedCount() call; connect() and
	 * disconnect() reset it to zero.
	 */
	private long lastMessagesOutCount = 0;
	
	/**
	 * Connected only if the counter grew since the last getMessagesAttemptedCount() call: last
	 * 100, now 130 gives true; now 100 gives false; no session gives 0 and false.
	 */
	@Override
	public Boolean isConnected() 
	{
		Boolean isConnected = false;
		
		RTPSession rtpSession = null;
		long tmpLastMessageOutCount = 0;
		if(rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		
		if(rtpSession != null)
			tmpLastMessageOutCount = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
		
		if(tmpLastMessageOutCount > lastMessagesOutCount)
			isConnected = true;
		
		return isConnected;
	}

	@Override
	public long getMessagesAttemptedCount() 
	{
		long messagesAttempted = 0;
		
		RTPSession rtpSession = null;
		if(rtpPushPublishSession != null)
			rtpSession = rtpPushPublishSession.getRTPSession();
		
		if(rtpSession != null)
		{
			messagesAttempted = rtpSession.getIOPerformanceCounter().getMessagesOutCount();
			// Stores the baseline that the next isConnected() call compares against.
			lastMessagesOutCount = messagesAttempted;
		}
		
		return messagesAttempted;
	}

	@Override
	public long getMessagesRetriedCount() 
	{
		return 0;
	}

	@Override
	public long getMessagesFailedCount() 
	{
		// Both -1 (no session yet) and 0 report zero failures.
		return messagesFailed<=0?0:messagesFailed;
	}
}
