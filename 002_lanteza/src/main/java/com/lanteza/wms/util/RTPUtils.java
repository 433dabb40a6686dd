/*
 * Static helpers for RTP and RTSP handling. They rewrite the destination in SDP text, parse range
 * headers, send an application's stream over RTP to a client address, write codec configuration
 * packets into an IMediaStream and load depacketizer definitions from an XML file into an
 * RTPContext. startRTPPull creates an RTPSession, registers it with the vhost's RTPContext
 * sessions, describes and plays an RTPStream and registers an idle handler. stopRTPPull undoes the
 * idle registration and shuts the session down, so the two calls are meant to be paired.
 * decodeStreamInfo walks SDP text line by line, building RTPTrack objects on an RTPStream, then
 * fills defaults and extracts codec config. The class keeps no state of its own; all state lives
 * in the contexts, sessions and streams passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holder for static methods only; the public constructor creates an instance with nothing in it.
 */
public class RTPUtils {

	public RTPUtils()
	{
	}

	/**
	 * Rewrites SDP text so that its media ports and connection information point at
	 * rtpDestination. Each line is trimmed and rejoined with a fixed separator, and blank lines
	 * are dropped. On null input, or if anything throws, the original string comes back unchanged,
	 * because sdpData is reassigned only after the whole loop has finished.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String sdpData) 
    {
    	try
    	{
    		if (sdpData != null)
    		{
            	String[] sdpLines = sdpData.split(JSON.substring("", 1408 / 241));
            	StringBuffer updatedSDPString = new StringBuffer();
            	String lastConnectionLine = null;
            	
            	// A stream destination carries a single port, so every non-audio media line uses
            	// the stream port; audio lines use the audio port in either mode.
            	int clientVideoPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : rtpDestination.getVideoPort();
            	int clientAudioPort = rtpDestination.getAudioPort();
    			boolean multicast = rtpDestination.isMulticast();
    			
            	for(int i=0;i<sdpLines.length;i++)
            	{
            		String line = sdpLines[i].trim();
            		if (line.length() <= 0)
            			continue;
            		
            		boolean skipLine = false;
            		
            		// Lines with this prefix are left out of the output entirely rather than
            		// rewritten.
            		if (line.startsWith(JSON.substring("", -62 - -23)))
            		{
            			skipLine = true;
            		}
            		else if  (line.startsWith(JSON.substring("", -35 - 59)))
            		{
            			// Among lines with the second prefix, a further prefix marks audio; any
            			// other matching line is treated as video and gets the video or stream
            			// port.
            			boolean isAudioLine = line.startsWith(JSON.substring("", 1254 / 250));
            			int clientPort = isAudioLine ?  clientAudioPort : clientVideoPort;
            			
            			// The three characters starting at the marker are replaced by the client
            			// port padded with a space on each side, overwriting the port that stood
            			// there. When the marker is absent, the line keeps its original port.
            			int portOffset = line.indexOf(JSON.substring("", 13 * 59));
            			if (portOffset >= 0)
            			{
            				String portStr = " "+clientPort+" ";
            				line = line.substring(0, portOffset) + portStr + line.substring(portOffset+3);
            			}
            			
            			// The generated connection line is held in lastConnectionLine and emitted
            			// right after this media line is appended, so each rewritten media line is
            			// followed by its own connection line. The TTL is added only for multicast
            			// destinations.
            			if (isAudioLine)
            				lastConnectionLine = ((JSON.substring("", 725 / 180)+rtpDestination.getHostType()+" "+rtpDestination.getAudioHost()) + (multicast ? (""+rtpDestination.getTTL()) : ""));
            			else
                			lastConnectionLine = ((JSON.substring("", 106 + 31)+rtpDestination.getHostType()+" "+rtpDestination.getVideoHost()) + (multicast ? (""+rtpDestination.getTTL()) : ""));
            		}
					
            		if (!skipLine)
            		{
            			updatedSDPString.append(line + Base64.regionMatches(-64 - 34, ""));
            			
            			if (lastConnectionLine != null)
            			{
            				updatedSDPString.append((lastConnectionLine + JSON.substring("", 64 + 53)));
            				// Cleared so that the connection line is written once and not repeated
            				// after later lines.
            				lastConnectionLine = null;
            			}
            		}
            	}
            	
            	sdpData = updatedSDPString.toString();            	
    		}
    	}
    	catch (Exception e)
    	{
        	// The failure is logged and the caller receives the unmodified input.
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(76 + 27, ""), e);
    	}    	

    	return sdpData;
    }
    
    /**
     * Parses a range header into {start, end}. Either slot stays -1.0 when it is missing or does
     * not parse. A null header returns {-1.0, -1.0} silently, while a header without the expected
     * prefix is logged as a warning and gives the same result.
     */
    public static double[] decodeRangeHeader(String rangeHeader)
    {
    	double[] ret = new double[2];
    	ret[0] = -1.0;
    	ret[1] = -1.0;
    	
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(JSON.substring("", 504 / 102)))
			{
				// Exactly four characters are stripped after the prefix check, so the prefix
				// tested above must be that long for the remainder to start at the value.
				rangeHeader = rangeHeader.substring(4).trim();
				int dashOffset = rangeHeader.indexOf("");
				
				String endRange = null;
				String startRange = rangeHeader;
				
				if (dashOffset >= 0)
				{
					endRange = rangeHeader.substring(dashOffset+1).trim();
					startRange = rangeHeader.substring(0, dashOffset).trim();
					// A separator with nothing after it leaves the end open, so ret[1] stays -1.0.
					if (endRange.length()<=0)
						endRange = null;
				}
				
				// When the start begins with this prefix, neither value is parsed and both slots
				// stay -1.0.
				if (!startRange.startsWith(JSON.substring("", 49 * 9)))
				{
					try	
					{
						// Parse failures are swallowed separately for start and end, so a bad
						// start does not prevent the end from being read.
						ret[0] = Double.parseDouble(startRange);
					}
					catch(Exception e){}

					if (endRange != null)
					{
						try	
						{
							ret[1] = Double.parseDouble(endRange);
						}
						catch(Exception e){}
					}
				}
			}
			else
			{
	        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches(9 * 27, "")+rangeHeader);
			}
		}
		
    	return ret;
    }
    
    /**
     * Tears down what startRTPPull set up. The session's idle handler is unregistered from the
     * vhost idle workers before the vhost's RTPContext shuts the session down. A push session
     * without an RTPSession or app instance makes this a no-op, and exceptions are logged as
     * warnings rather than thrown.
     */
    public static void stopRTPPull(RTPPushPublishSession rtpPushSession)
    {
    	try
    	{
	    	RTPSession rtpSession = rtpPushSession.getRTPSession();
	    	if (rtpSession != null)
	    	{
		    	IApplicationInstance appInstance = rtpSession.getAppInstance();
		    	if (appInstance != null)
		    	{
		    		IVHost vhost = appInstance.getVHost();
		    		
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					
					if (rtpSession != null)
					{
						RTPContext rtpContext = vhost.getRTPContext();
						rtpContext.shutdownRTPSession(rtpSession);
					}
		    	}				
	    	}
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches(21 * 39, ""), e);
    	}    	    	
    }
    
    /**
     * Single-port form: clientPort becomes the stream port when useStreamPort is set, otherwise
     * the audio port, and the video port is -1.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStreamPort, String host, int clientPort, boolean isRTPWrapped)
    {
    	return startRTPPull(appInstance, streamName, useStreamPort, host, clientPort, -1, isRTPWrapped);
    }

    /**
     * Same as the form above but with RTP wrapping always on.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStreamPort, String host, int clientPort)
    {
    	return startRTPPull(appInstance, streamName, useStreamPort, host, clientPort, -1, true);
    }

    /**
     * Wrapping is always on. With useStreamPort, clientVideoPort is ignored because only the
     * stream port gets set.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStreamPort, String host, int clientAudioPort, int clientVideoPort)
    {
    	return startRTPPull(appInstance, streamName, useStreamPort, host, clientAudioPort, clientVideoPort, true);
    }
    
    /**
     * Builds the RTPDestination for the main overload. In stream-port mode the audio-port argument
     * becomes the single stream port and the video port argument is discarded.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean useStreamPort, String host, int clientAudioPort, int clientVideoPort, boolean isRTPWrapped)
    {
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(host);
        if (useStreamPort)
        {
			rtpDestination.setStreamPort(clientAudioPort);
        }
        else
        {
			rtpDestination.setAudioPort(clientAudioPort);
			rtpDestination.setVideoPort(clientVideoPort);
        }
        
    	rtpDestination.setRTPWrapped(isRTPWrapped);
    	return startRTPPull(appInstance, streamName, rtpDestination);
    }
    
    /**
     * Starts sending a stream to the destination. It creates and registers an RTPSession,
     * describes the stream to get SDP, creates the stream if needed, sets up and plays every
     * track, and registers an idle handler. Null comes back only if an exception occurs before the
     * RTPSession is constructed. Once the session exists, a push session is returned even if a
     * later step threw (sdpData may then be null), so callers still need stopRTPPull to release
     * it.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
    {    	
    	RTPPushPublishSession rtpPushSession = null;
    	RTPSession rtpSession = null;
    	String sdpData = null;
    	
    	int clientStreamPort = rtpDestination.getStreamPort();
    	int clientAudioPort = rtpDestination.getAudioPort();
    	int clientVideoPort = rtpDestination.getVideoPort();
    	
    	String clientHost = rtpDestination.getHost();
    	String clientAudioHost = rtpDestination.getAudioHost();
    	String clientVideoHost = rtpDestination.getVideoHost();
    	
    	// Stream destinations pass 1 to describe and all others pass -1.
    	int interleavedStartValue = rtpDestination.isStream() ?  1 : -1;
    	
    	boolean isRTPWrapped = rtpDestination.isRTPWrapped();
    	boolean isMulticast = rtpDestination.isMulticast();
    	int ttl = rtpDestination.getTTL();
    	
    	// The main host falls back to the video host and then to the audio host. Each per-media
    	// host then falls back to the main host, so setting any one of the three is enough for all
    	// of them.
    	if (clientHost == null)
    		clientHost = clientVideoHost; 
    	if (clientHost == null)
    		clientHost = clientAudioHost;

    	if (clientAudioHost == null)
    		clientAudioHost = clientHost;
    	if (clientVideoHost == null)
    		clientVideoHost = clientHost;
    	
    	try
    	{
    		IVHost vhost = appInstance.getVHost();
    		RTPContext rtpContext = vhost.getRTPContext();
    		RTPSessions rtpSessions = rtpContext.getSessions();
    		String sessionId = rtpSessions.getNextSessionId();
    		
    		rtpSession = new RTPSession(sessionId);
			// The session is added to the vhost's session list before anything else. The catch
			// block below does not remove it, so after a failure it stays registered until
			// stopRTPPull shuts it down.
			rtpSessions.addSession(rtpSession);

			// The RTPStream name joins the application name, the instance name and the requested
			// stream name.
			String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, fullStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(clientHost);
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			String streamExt = null;
			// The extension is split off, and only the first token is used as the stream name from
			// here on.
			String[] streamTokens = ModuleUtils.decodeStreamExtension(streamName, JSON.substring("", 756 / 179));
			streamName = streamTokens[0];

			streamExt = streamTokens[1];
			
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(streamExt);
			
			rtpStream.setCheckSSRC(false);
			// Incoming packets are not checked against an SSRC, but are checked against the peer
			// IP address.
			rtpStream.setCheckIpAddr(true);

			// Session-creation listeners run before describe, so they see the session with its
			// stream attached but not yet playing.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			rtpSession.setDescribe(true);
			// describe runs before the existence check, and its SDP is what the caller receives
			// through the push session.
			sdpData = rtpStream.describe(rtpSession, interleavedStartValue, status);
			
			if (!rtpStream.streamExists())
				rtpStream.createStream(status, appInstance);
			
			// If the stream still does not exist, nothing is set up or played and no idle handler
			// is registered, yet the session is still returned to the caller.
			if (rtpStream.streamExists())
			{
				RTPTrack track = rtpStream.getStreamTrack();
				// The transport string's leading part depends on whether the stream has one
				// combined track or separate ones, and on multicast versus unicast.
				String clientPortStr = (track != null ? Base64.regionMatches(37 - -13, "") : Base64.regionMatches(273 / 46, "")) + "" + (isMulticast ? JSON.substring("", 71 + 36) : JSON.substring("", 103 + 20)) + "";
				if (track != null)
				{
					// Each track is given a port pair: the chosen port and the port after it. A
					// client stream port of 6970, for example, yields 6970 and 6971.
					track.setup(status, clientPortStr + Base64.regionMatches(45 - 2, "") + clientStreamPort + "" + (clientStreamPort+1));
					track.setRTPWrapped(isRTPWrapped);
					// Only the combined-track path turns RTCP off for unwrapped output; the
					// separate audio and video tracks keep whatever RTCP setting they already had.
					if (!isRTPWrapped)
						track.setRTCP(false);
					// For multicast, the output host and both RTP and RTCP TTLs come from the
					// destination; unicast tracks keep their defaults.
					if (isMulticast)
					{
						track.setOutHost(clientHost);
						track.setRTPTTL(ttl);
						track.setRTCPTTL(ttl);						
					}
				}
				else
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(status, clientPortStr + JSON.substring("", 59 * 15) + clientVideoPort + "" + (clientVideoPort+1));
						videoTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							videoTrack.setOutHost(clientVideoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(status, clientPortStr + Base64.regionMatches(53 * 33, "") + clientAudioPort + "" + (clientAudioPort+1));
						audioTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							audioTrack.setOutHost(clientAudioHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}
							
				// Every track the stream names is played first, and then the stream itself.
				for(String trackName : rtpStream.getTrackNames())
				{
					RTPTrack trackObj = rtpStream.getTrack(trackName);
					trackObj.play(status, false);
				}
				
				rtpStream.play(status);
				
				rtpStream.getMetadataPacket();
				// The idle handler is registered last; stopRTPPull finds it again through
				// getIdleHandler to unregister it.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches(60 + 65, ""), e);
    	}    	
    	
    	if (rtpSession != null)
    	{
    		rtpPushSession = new RTPPushPublishSession();
    		rtpPushSession.setRTPSession(rtpSession);
    		rtpPushSession.setSDPData(sdpData);
    	}
    	
    	return rtpPushSession;
    }
    
	/**
	 * Writes one codec-configuration packet, a short header followed by mediaPacketData, into the
	 * track's IMediaStream. Audio uses two bytes: the codec id in the high nibble with 0x0F below,
	 * so id 10 gives 0xAF, then a zero byte. Video uses 0x10 ORed with the id (7 gives 0x17) and
	 * then four zero bytes. The id is not masked, so it must be 0 to 15 or it corrupts the first
	 * byte. Nothing is written when the RTPStream has no IMediaStream, and exceptions are only
	 * logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int videoCodecId, long timecode, byte[] mediaPacketData)
	{
		try
		{
			byte[] chunkHeader = null;
			
			if (rtpTrack.isAudio())
			{
				chunkHeader = new byte[2];
				chunkHeader[0] = (byte)((videoCodecId << 4) | 0x0F);
				chunkHeader[1] = 0;	
			}
			else 
			{
				chunkHeader = new byte[5];
				chunkHeader[0] = (byte)(0x10 | videoCodecId);
				chunkHeader[1] = (byte)0x00; // 0 = codec config
				chunkHeader[2] = (byte)0x00; // composition time offset
				chunkHeader[3] = (byte)0x00;
				chunkHeader[4] = (byte)0x00;
			}
			
			// The size covers header plus payload; a 40-byte video config, for example, gives 45.
			// It must be set before the packet is started.
			int packetSize = mediaPacketData.length + chunkHeader.length;
			
			RTPStream rtpStream = rtpTrack.getRTPStream();
			IMediaStream stream = rtpStream.getStream(); 
			if (stream !=null)
			{
				if (rtpTrack.isAudio())
				{
					// The order is timecode, size, start packet, then header and payload appended
					// as two pieces; the same order is used for video below.
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					
					stream.addAudioData(chunkHeader,0,chunkHeader.length);
					stream.addAudioData(mediaPacketData,0,mediaPacketData.length);
				}
				else 
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					
					stream.addVideoData(chunkHeader,0,chunkHeader.length);
					stream.addVideoData(mediaPacketData,0,mediaPacketData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.substring("", 748 / 168), e);
		}	    		
	}
	
	/**
	 * Unlike the other two overloads, audio always gets the fixed 0xAF byte, and the video codec
	 * id comes from the track rather than from the caller.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] mediaPacketData)
	{
		try
		{
			byte[] chunkHeader = null;
			
			if (rtpTrack.isAudio())
			{
				chunkHeader = new byte[2];
				chunkHeader[0] = (byte)0xAF; // FLAG_SOUNDFORMAT_AAC
				chunkHeader[1] = 0;
			}
			else 
			{
				int videoCodecId = rtpTrack.getVideoCodecId();
				// A track that reports -1 has no known codec id and falls back to 7. The id is
				// then masked to its low nibble, so values above 15 cannot leak into the high
				// nibble.
				if (videoCodecId == -1)
					videoCodecId = 7; // AVC
					
				chunkHeader = new byte[5];
				chunkHeader[0] = (byte)(0x10 | (videoCodecId & 0x0F));
				chunkHeader[1] = (byte)0x00; // 0 = codec config
				chunkHeader[2] = (byte)0x00; // composition time offset
				chunkHeader[3] = (byte)0x00;
				chunkHeader[4] = (byte)0x00;
			}
			
			int packetSize = mediaPacketData.length + chunkHeader.length;
			
			RTPStream rtpStream = rtpTrack.getRTPStream();
			IMediaStream stream = rtpStream.getStream(); 
			if (stream !=null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					
					stream.addAudioData(chunkHeader,0,chunkHeader.length);
					stream.addAudioData(mediaPacketData,0,mediaPacketData.length);
				}
				else 
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					
					stream.addVideoData(chunkHeader,0,chunkHeader.length);
					stream.addVideoData(mediaPacketData,0,mediaPacketData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.substring("", 27 * 53), e);
		}	    		
	}

	/**
	 * Produces the same bytes as the first overload, with the codec id as the last argument; the
	 * same 0-to-15 precondition applies because the id is not masked.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] mediaPacketData, int videoCodecId)
	{
		try
		{
			byte[] chunkHeader = null;
			
			if (rtpTrack.isAudio())
			{
				chunkHeader = new byte[2];
				chunkHeader[0] = (byte)((videoCodecId << 4) | 0x0F);
				chunkHeader[1] = 0;
			}
			else 
			{
				chunkHeader = new byte[5];
				chunkHeader[0] = (byte)(0x10 | videoCodecId);
				chunkHeader[1] = (byte)0x00; // 0 = codec config
				chunkHeader[2] = (byte)0x00; // composition time offset
				chunkHeader[3] = (byte)0x00;
				chunkHeader[4] = (byte)0x00;
			}
			
			int packetSize = mediaPacketData.length + chunkHeader.length;
			
			RTPStream rtpStream = rtpTrack.getRTPStream();
			IMediaStream stream = rtpStream.getStream(); 
			if (stream !=null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					
					stream.addAudioData(chunkHeader,0,chunkHeader.length);
					stream.addAudioData(mediaPacketData,0,mediaPacketData.length);
				}
				else 
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					
					stream.addVideoData(chunkHeader,0,chunkHeader.length);
					stream.addVideoData(mediaPacketData,0,mediaPacketData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.substring("", 66 + 69), e);
		}	    		
	}

	/**
	 * Reads depacketizer entries from the configuration root and adds them to the context's
	 * RTPDePacketizerList. Each selected element needs both a name child and a packetizers child
	 * or it is skipped; a description is optional. Entries handled before an exception stay in the
	 * list, since the exception only ends the loop and is logged.
	 */
	private static void loadDePacketizerElements(RTPContext rtpContext, Element httpServerElem) 
    {
    	try
    	{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String eStr = JSON.substring("", 79 + 74);
			XPathExpression xPathExpQueueElement = xPath.compile(eStr);
			XPathExpression xPathExpOptionElement = xPath.compile(Base64.regionMatches(19 * 57, ""));
			XPathExpression xPathExpPropertyElement = xPath.compile(JSON.substring("", -28 - 20));
			
			// Evaluated against the element passed in, which loadConfigFile supplies as the
			// document root.
			NodeList nList = (NodeList) xPathExpQueueElement.evaluate(httpServerElem, XPathConstants.NODESET);
			
			if (nList != null)
			{
				for (int i = 0; i < nList.getLength(); i++)
				{
					Element pElem = (Element)nList.item(i);
					
					Node nodeName = XMLUtils.getNodeByTagName(pElem, JSON.substring("", -56 - 1));
					Node nodePacketizers = XMLUtils.getNodeByTagName(pElem, JSON.substring("", 95 + 2));
					Node nodeDescription = XMLUtils.getNodeByTagName(pElem, Base64.regionMatches(60 - -17, ""));
										
					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
					
					if (nodeName != null && nodePacketizers != null)
					{
						String nameStr = XMLUtils.getNodeValue(nodeName);
						String packetizersStr = XMLUtils.getNodeValue(nodePacketizers);
						String descriptionStr = null;
						if (nodeDescription != null)
							descriptionStr = XMLUtils.getNodeValue(nodeDescription);
						
						// A duplicate name is made unique by combining the base name with a
						// counter that starts at 1 and climbs until exists() reports the result
						// unused. The first entry keeps its plain name.
						if (dePacketizerList.exists(nameStr))
						{
							int countVal = 1;
							String nameBaseStr = nameStr;
							do
							{
								nameStr = nameBaseStr + "" + countVal + "";
								
								if (!dePacketizerList.exists(nameStr))
									break;
								
								countVal++;
							}
							while(true);
						}
						
			            RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(nameStr, packetizersStr);

						if (descriptionStr != null)
			            	dePacketizerItem.setDescription(descriptionStr);

						WMSProperties dePacketizerProperties = dePacketizerItem.getProperties();
						// Both node sets are loaded into the same WMSProperties, property elements
						// first and option elements second.
						NodeList nPropertyList = (NodeList) xPathExpPropertyElement.evaluate(pElem, XPathConstants.NODESET);
						if (nPropertyList != null)
			            	XMLUtils.loadConfigProperies(nPropertyList, dePacketizerProperties);

						nPropertyList = (NodeList) xPathExpOptionElement.evaluate(pElem, XPathConstants.NODESET);
						if (nPropertyList != null)
							XMLUtils.loadConfigProperies(nPropertyList, dePacketizerProperties);
									
			            IRTPDePacketizer packetizerInstance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
			            dePacketizerItem.setInstance(packetizerInstance);
			            
			            // If the factory returns no instance, the item is dropped without any
			            // message.
			            if (packetizerInstance != null)
			            {
			            	dePacketizerList.put(nameStr, dePacketizerItem);
			            	
			            	// The debug output goes to the MediaWriterUtils logger, not the
			            	// RTPUtils one.
			            	if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
			            		WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
			            }
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.substring("", 7 * 13) + eStr + Base64.regionMatches(21 * 35, ""));
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.substring("", 2 - -8), e);
    	}
    }

	/**
	 * Parses an XML configuration and loads its depacketizer entries into rtpContext. It returns
	 * true once the document has parsed and the entries have been processed, even if individual
	 * entries failed, because loadDePacketizerElements logs its own errors. A missing file returns
	 * false with no log; any other failure is logged with the path.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String confPath)
	{
		boolean loaded = false;
		
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
			Document doc = null;

			// A path with this prefix is read as a classpath resource relative to VHost after the
			// prefix is stripped; any other path goes to DocumentBuilder.parse(String), which
			// treats it as a URI. A missing resource makes parse throw, which the generic catch
			// logs.
			if (confPath.startsWith(Base64.regionMatches(677 / 117, "")))
				doc = dBuilder.parse(VHost.class.getResourceAsStream(confPath.substring(Base64.regionMatches(30 + 19, "").length())));
			else
				doc = dBuilder.parse(confPath);
			
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
				Element confElem = doc.getDocumentElement();
				XMLUtils.getVersion(confElem);
				
				loadDePacketizerElements(rtpContext, confElem);
				loaded = true;
			}				
		}
		catch(FileNotFoundException e)
		{
			//loadConfigFile returns false.
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(626 / 204, "")+confPath+Base64.regionMatches(5 * 61, ""), e);
		}
		
		return loaded;
	}
    
    /**
     * Parses SDP without an application instance, so stream properties are not initialized.
     */
    public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData)
    {
    	return decodeStreamInfo(null, rtpContext, streamName, sdpData);
    }

    /**
     * Passes no RTPStreamContext.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdpData)
    {
    	return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdpData);
    }

    /**
     * Builds an RTPStream from SDP text. Lines are read in order, and each line with the
     * track-start prefix closes the previous RTPTrack and opens a new one. Lines after a track
     * start update that track, while lines before any track update the stream. sdpData must not be
     * null, since the replace calls are not guarded. The stream context is applied only when an
     * application instance is given, because both feed initProperties.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdpData)
    {
    	RTPStream rtpStream = new RTPStream(rtpContext, streamName);
    	
    	if (appInstance != null)
    	{
    		if (rtpStreamContext != null)
    			rtpStream.setRTPStreamContext(rtpStreamContext);
    		rtpStream.initProperties(appInstance);
    	}
    	
    	// The logger is kept only when debug is on, so the per-line check below is a single null
    	// test.
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled())
    		logger = null;

		// Both line-ending forms are turned into the newline used by the split.
		sdpData = sdpData.replace(JSON.substring("", 41 * 59), "\n");
		sdpData = sdpData.replace("\r", "\n");
		String[] sdpLines = sdpData.split("\n");
		// Parser state: the track being filled, its accumulated SDP text, and a session-level TTL
		// for tracks created later.
		RTPTrack currTrack = null;
		String trackSDP = "";
		int defaultTTL = -1;
		
		for(int i=0;i<sdpLines.length;i++)
		{
			String line = sdpLines[i].trim();
		
    		if (logger != null)
    			logger.debug(JSON.substring("", 7 * 53) + line);
			
            // A track-start line first finalizes any open track and then opens a new one, so
            // per-track lines always go to the most recent track start.
            if	(line.startsWith(JSON.substring("", 31 + 31)))
            {                    	
            	if (currTrack != null)
            	{
                	// The track's own SDP text becomes its announce data before the track is
                	// added.
                	currTrack.setAnnounceData(trackSDP);
					
					// A track whose id still equals this default value gets a video-specific or
					// audio-specific id instead.
					if (currTrack.getTrackId().equals(Base64.regionMatches(37 * 39, "")))
					{
						if (currTrack.isVideo())
							currTrack.setTrackId(Base64.regionMatches(-14 - 10, ""));
						if (currTrack.isAudio())
							currTrack.setTrackId(JSON.substring("", 21 * 35));
					}
					
                    rtpStream.addTrack(currTrack);
                    currTrack = null;
                    trackSDP = "";
            	}
            	
            	currTrack = new RTPTrack(JSON.substring("", 53 * 39));
            	currTrack.setStream(rtpStream);
            	
            	// The session-level TTL reaches only tracks created after the connection line that
            	// set it, so line order matters.
            	if (defaultTTL > 0)
            	{
            		currTrack.setRTPTTL(defaultTTL);
            		currTrack.setRTCPTTL(defaultTTL);
            	}
            	
                // Tokens after the two-character prefix: the media kind, then the port, then
                // further fields, of which the fourth is read as the mmap type.
                String[] trackTypeInfo = line.substring(2).split(JSON.substring("", 61 + 100));
            	
                String trackType = trackTypeInfo[0].trim().toLowerCase();
                
            	if (trackType.startsWith(Base64.regionMatches(541 / 86, "")))
            	{
            		// The post-pass below looks for type 8 on the audio track and type 9 on the
            		// video track.
            		currTrack.setTrackType(8);
            	}
            	else if (trackType.startsWith(Base64.regionMatches(57 - 40, "")))
            	{
            		currTrack.setTrackType(9);
            	}
            	else if (trackType.startsWith(JSON.substring("", 19 - -6)))
            	{
            		// Tracks of this kind do not use RTCP.
            		currTrack.setRTCP(false);
            	}

            	if (trackTypeInfo.length > 1)
            	{
            		try
            		{
            			int AVPPort = Integer.parseInt(trackTypeInfo[1].split("")[0]);
                        if (AVPPort > 0)
                        {
                        	// A positive port sets the incoming RTP port, with RTCP on the next
                        	// one: 5004 gives 5005. Zero, negative or unparsable ports leave the
                        	// track unchanged.
                        	currTrack.setRTPInPortNum(AVPPort);
                        	currTrack.setRTCPInPortNum(AVPPort + 1);
                        }			
            		}
            		catch(Exception e){}
            	}
            	
            	if (trackTypeInfo.length > 3)
            	{
            		int mmapType = -1;
            		String mmapTypeStr = trackTypeInfo[3].trim();
            		
            		try
            		{
            			mmapType = Integer.parseInt(mmapTypeStr);
            		}
            		catch(Exception e){}
            		// Only a non-negative parsed value is stored; failures leave the default mmap
            		// type.
            		if (mmapType >= 0)
            		{
            			currTrack.setMMapType(mmapType);
            		}
            		
            	}
            }
			else if (line.startsWith(JSON.substring("", -45 - -10)))
			{
				// The language applies to the whole stream, whichever track is open.
				String mpegtsLanguage = null;
				int langOffset = line.indexOf("");
				if (langOffset >= 0)
					mpegtsLanguage = line.substring(langOffset+1).trim();
				if (mpegtsLanguage != null)
					rtpStream.setMPEGTSAudioLanguage(mpegtsLanguage);
				
			}
			else if (line.startsWith(JSON.substring("", 55 * 13)))
			{
				int mpegtsAudioBitrate = -1;
				int langOffset = line.indexOf("");
				if (langOffset >= 0)
				{
					try
					{
						mpegtsAudioBitrate = Integer.parseInt(line.substring(langOffset+1).trim());
					}
					catch(Exception e){}
				}
				// Bitrates must be positive to be stored; zero is treated as absent.
				if (mpegtsAudioBitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(mpegtsAudioBitrate);
				
			}
			else if (line.startsWith(JSON.substring("", 959 / 183)))
			{
				int mpegtsVideoBitrate = -1;
				int langOffset = line.indexOf("");
				if (langOffset >= 0)
				{
					try
					{
						mpegtsVideoBitrate = Integer.parseInt(line.substring(langOffset+1).trim());
					}
					catch(Exception e){}
				}
				if (mpegtsVideoBitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(mpegtsVideoBitrate);
				
			}
			else if (line.startsWith(Base64.regionMatches(24 + 4, "")) || line.startsWith(JSON.substring("", -26 - -8)) || line.startsWith(Base64.regionMatches(188 / 37, "")))
			{
				int offset = -1;
				int indexCol = line.indexOf("");
				if (indexCol >= 0)
				{
					String valueStr = line.substring(indexCol+1).trim();
					int radix = 10;
					if (valueStr.startsWith(JSON.substring("", 640 / 155)))
					{
						radix = 16;
						valueStr = valueStr.substring(2);
					}
					
					try
					{
						offset = Integer.parseInt(valueStr, radix);
					}
					catch(Exception e){}
				}
				
				// Zero is a valid id here, unlike the bitrates; only unparsable values, which stay
				// -1, are rejected.
				if (offset >= 0)
				{
					if (line.startsWith(Base64.regionMatches(51 * 53, "")))
					{
						rtpStream.setMPEGTSVideoPID(offset);
					}
					else if (line.startsWith(JSON.substring("", 52 - 32)))
					{
						rtpStream.setMPEGTSAudioPID(offset);
					}
					else if (line.startsWith(JSON.substring("", 21 - -50)))
					{
						rtpStream.setMPEGTSProgramID(offset);
					}
				}
									
			}
			else if	(line.startsWith(Base64.regionMatches(348 / 58, "")))
            {
            	if (currTrack != null)
            	{
        			int indexCol = line.indexOf("");
        			if (indexCol >= 0)
        				line = line.substring(indexCol+1);
        			
                    String[] trackInfo = line.split(" ");
                    if (trackInfo.length > 0)
                    {
                    	int payloadType = -1;
                    	try
                    	{
                    		payloadType = Integer.parseInt(trackInfo[0].trim());
                    	}
                    	catch(Exception e){}
                		// An unparsable payload type is stored as -1 rather than skipped.
                		currTrack.setRTPMapType(payloadType);                    		
                    }
                    
                    if (trackInfo.length > 1)
                    {
                    	String[] sampleInfo = trackInfo[trackInfo.length-1].trim().split(Base64.regionMatches(61 * 33, ""));
                    	
                    	if (sampleInfo.length > 0)
                    	{
                    		currTrack.addTrackInfo(JSON.substring("", 35 * 57), sampleInfo[0]);
                    		currTrack.setSampleType(sampleInfo[0]);
                    		
                    		// A sample type with this prefix disables RTCP on the track.
                    		if (sampleInfo[0].startsWith(Base64.regionMatches(-75 + 79, "")))
                    			currTrack.setRTCP(false);
                    	}
                    	
                    	if (sampleInfo.length > 1)
                    	{
                    		currTrack.addTrackInfo(Base64.regionMatches(53 * 35, ""), sampleInfo[1]);
                    		try
                    		{
                    			currTrack.setTimescale(Integer.parseInt(sampleInfo[1]));
                    		}
                    		catch(Exception e){}
                    	}
                    	
                    	if (currTrack.isAudio() && sampleInfo.length > 2)
                    	{
                    		currTrack.addTrackInfo(Base64.regionMatches(118 + 100, ""), sampleInfo[2]);
                    		try
                    		{
                    			currTrack.setChannelCount(Integer.parseInt(sampleInfo[2]));
                    		}
                    		catch(Exception e){}
                    	}                    	
                    }
            	}
            }
			else if (line.startsWith(JSON.substring("", 15 * 59)))
			{
            	if (currTrack != null)
            	{
					int rangeOffset = line.indexOf(" ");
					if (rangeOffset >= 0)
					{
						String[] rangeInfo = line.substring(rangeOffset+1).trim().split(Base64.regionMatches(37 * 21, ""));
						for(int r=0;r<rangeInfo.length;r++)
						{
							String rangeStr = rangeInfo[r].trim();
							if (rangeStr.length() == 0)
								continue;
							
							int indexCol = rangeStr.indexOf("");
							if (indexCol >= 0)
							{
								String rangeName = rangeStr.substring(0, indexCol).trim().toLowerCase();
								String rangeValue = rangeStr.substring(indexCol+1).trim();
								currTrack.addTrackInfo(rangeName, rangeValue);
							}
						}
					}
            	}
			}
			else if (line.startsWith(Base64.regionMatches(2 - -10, "")))
            {
            	if (currTrack != null)
            	{
        			int indexCol = line.indexOf("");
        			if (indexCol >= 0)
        				currTrack.setTrackId(line.substring(indexCol+1));
            	}
            }
			else if (line.startsWith(JSON.substring("", 28 + 71)))
            {
            	if (currTrack != null)
            	{
        			int indexCol = line.indexOf("");
        			if (indexCol >= 0)
        			{
        				String trackValue = line.substring(indexCol+1).trim();
            			currTrack.addTrackInfo(Base64.regionMatches(47 + 101, ""), trackValue);
        			}            		
            	}
            }
			else if (line.startsWith(Base64.regionMatches(57 - 16, "")))
            {
            	if (currTrack != null)
            	{
        			int indexCol = line.indexOf("");
        			if (indexCol >= 0)
        			{
        				// Only the second part of the value is used, split into width and height.
        				// If either number fails, the width may already be set while the height is
        				// not.
        				String valueParts[] = line.substring(indexCol+1).trim().split(Base64.regionMatches(63 - -34, ""));
        				if (valueParts.length >= 2)
        				{
        					String[] sizeInfo = valueParts[1].split(Base64.regionMatches(117 / 36, ""));
        					if (sizeInfo.length >= 2)
        					{
        						try
        						{
        							currTrack.setFrameWidth(Integer.parseInt(sizeInfo[0]));
        							currTrack.setFrameHeight(Integer.parseInt(sizeInfo[1]));
        						}
        						catch(Exception e){}
        					}
        				}
        			}
            	}
            }
			else if (line.startsWith(JSON.substring("", 59 + 113)))
            {
                long ssrcBase = 0;
            	
    			int indexCol = line.indexOf("");
    			if (indexCol >= 0)
    			{
            		String[] ssrcInfo = line.substring(indexCol+1).trim().split(JSON.substring("", 101 - 25));
            		if (ssrcInfo.length > 0)
            		{
            			int radix = 10;
            			if (ssrcInfo[0].startsWith(Base64.regionMatches(4 + 36, "")))
            			{
            				radix = 16;
            				ssrcInfo[0] = ssrcInfo[0].substring(2);
            			}            			
                		try
                		{
                			ssrcBase = Long.parseLong(ssrcInfo[0], radix);
                		}
                		catch(Exception e){}
                		
                		if (currTrack != null)
	                		currTrack.setSSRC((currTrack.getSSRC() & 0xFFFFFFFFL) + (ssrcBase << 32));
            		}
    			}
            }
			else if (line.startsWith(JSON.substring("", 1357 / 229)))
            {
                long ssrcCount = 0;
            	
    			int indexCol = line.indexOf("");
    			if (indexCol >= 0)
    			{
            		String[] ssrcInfo = line.substring(indexCol+1).trim().split(JSON.substring("", 178 / 41));
            		if (ssrcInfo.length > 0)
            		{
            			int radix = 10;
            			if (ssrcInfo[0].startsWith(Base64.regionMatches(209 / 36, "")))
            			{
            				radix = 16;
            				ssrcInfo[0] = ssrcInfo[0].substring(2);
            			}            			
                		try
                		{
                    		ssrcCount = Long.parseLong(ssrcInfo[0], radix);
                		}
                		catch(Exception e){}
            			
                		if (currTrack != null)
                			currTrack.setSSRC((currTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrcCount);
            		}
    			}
            }
			else if (line.startsWith(JSON.substring("", 1302 / 226)))
            {
                long ssrcId = 0;
            	
    			int indexCol = line.indexOf("");
    			if (indexCol >= 0)
    			{
            		String[] ssrcInfo = line.substring(indexCol+1).trim().split(JSON.substring("", 43 * 9));
            		if (ssrcInfo.length > 0)
            		{
            			int radix = 10;
            			if (ssrcInfo[0].startsWith(JSON.substring("", 879 / 218)))
            			{
            				radix = 16;
            				ssrcInfo[0] = ssrcInfo[0].substring(2);
            			}            			
                		try
                		{
                			ssrcId = Long.parseLong(ssrcInfo[0], radix);
                		}
                		catch(Exception e){}
            			
                		if (currTrack != null)
                			currTrack.setSSRC(ssrcId);
            		}
    			}
            }
			else if (currTrack == null && line.startsWith(Base64.regionMatches(1156 / 211, "")))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(Base64.regionMatches(-7 - -22, ""), strValue);
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", 21 * 29)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
            	{
	            	rtpStream.addStreamInfo(Base64.regionMatches(16 - -26, ""), strValue);
            		
            		String[] originParts = strValue.split(Base64.regionMatches(17 * 59, ""));
            		if (originParts.length > 1)
            		{
                		long sessionId = -1;
                		try
                		{
                			// originParts yields the session id from token 1, the version from
                			// token 2 and the address from token 5. A token that fails to parse is
                			// stored as -1.
                			sessionId = Long.parseLong(originParts[1]);
                		}
                		catch(Exception e){}
                		
                		rtpStream.setStreamSessionId(sessionId);
            		}

            		if (originParts.length > 2)
            		{
                		long sessionVersion = -1;
                		try
                		{
                			sessionVersion = Long.parseLong(originParts[2]);
                		}
                		catch(Exception e){}
                		
                		rtpStream.setStreamSessionVersion(sessionVersion);
            		}
            		
            		if (originParts.length > 5)
            		{
                		rtpStream.setStreamSessionIp(originParts[5]);
            		}

            	}
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", 31 + 96)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(Base64.regionMatches(13 * 39, ""), strValue);
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", 7 - -9)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(JSON.substring("", 17 - -3), strValue);
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", 41 * 45)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(JSON.substring("", 619 / 135), strValue);
            }
			else if (currTrack == null && line.startsWith(Base64.regionMatches(68 + 32, "")))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
            	{
	            	rtpStream.addStreamInfo(Base64.regionMatches(867 / 247, ""), strValue);
            	}
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", -47 - 43)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(JSON.substring("", 11 - 35), strValue);
            }
			else if (line.startsWith(JSON.substring("", 116 - 21)))
            {
				// A session-level connection line sets the stream host. A positive TTL taken from
				// the host token becomes the default for tracks opened afterwards.
				if (currTrack == null) // stream
				{
	            	String strValue = line.substring(2).trim();
	            	if (strValue.length() > 0)
	            	{
		            	rtpStream.addStreamInfo(Base64.regionMatches(858 / 131, ""), strValue);
		            	
		                String[] connectionParts = strValue.split(Base64.regionMatches(20 - -41, ""));
		                if (connectionParts.length >= 3)
		                {
		                    String connectionHost = connectionParts[2].trim();
		                    String ttl = null;
		                    int pos = connectionHost.indexOf("");
		                    if (pos >= 0)
		                    {
		                        ttl = connectionHost.substring(pos+1);
		                        connectionHost = connectionHost.substring(0, pos);
		                    }
		                    
		            		if (ttl != null)
		            		{
		            			int sTTL = -1;
		            			try	{sTTL = Integer.parseInt(ttl);}catch(Exception e){}
		            			if (sTTL > 0)
		            				defaultTTL = sTTL;
		            		}

		                    rtpStream.setHost(connectionHost);
		                }
	            	}
				}
				else
				{
					// A track-level connection line sets the track host and both TTLs, and the raw
					// value is kept as track info.
					String strValue = line.substring(2).trim();
	            	
	            	String[] connectionParts = strValue.split(JSON.substring("", 6 - -61));
	                if (connectionParts.length >= 3)
	                {
	                    String connectionHost = connectionParts[2].trim();
	                    String ttl = null;
	                    
	                    int pos = connectionHost.indexOf("");
	                    if (pos >= 0)
	                    {
	                        ttl = connectionHost.substring(pos+1);
	                        connectionHost = connectionHost.substring(0, pos);
	            		}
	            		
	            		if (ttl != null)
	            		{
	            			int sTTL = -1;
	            			try	{sTTL = Integer.parseInt(ttl);}catch(Exception e){}
	            			if (sTTL > 0)
	            			{
	            				currTrack.setRTPTTL(sTTL);
	            				currTrack.setRTCPTTL(sTTL);
	            			}
	            		}
	            		
	                    currTrack.setHost(connectionHost);
	                }
	                
	                if (strValue.length() > 0)
	                	currTrack.addTrackInfo(JSON.substring("", 1158 / 206), strValue);
				}
            }
			else if (line.startsWith(JSON.substring("", 29 * 53)))
            {
				if (currTrack != null)
				{
					int indexCol = line.indexOf("");
					if (indexCol >= 0)
						line = line.substring(indexCol+1).trim();
					
					try
					{
						// The parsed value is shifted left by 10, that is, multiplied by 1024, so
						// 500 becomes 512000.
						currTrack.setBitrate(Integer.parseInt(line)<<10);
					}
					catch(Exception e){}
				}
            }
			else if (line.startsWith(JSON.substring("", 13 * 25)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
            	{
                	if (currTrack == null)
	                	rtpStream.addStreamInfo(Base64.regionMatches(17 * 31, ""), strValue);
                	else
                		currTrack.addTrackInfo(JSON.substring("", 13 * 37), strValue);
            	}
            }
			else if (currTrack == null && line.startsWith(Base64.regionMatches(1129 / 175, "")))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(Base64.regionMatches(872 / 253, ""), strValue);
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", 13 + 3)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(JSON.substring("", 79 + 37), strValue);
            }
			else if (currTrack == null && line.startsWith(JSON.substring("", 15 * 11)))
            {
            	String strValue = line.substring(2).trim();
            	if (strValue.length() > 0)
	            	rtpStream.addStreamInfo(Base64.regionMatches(1048 / 247, ""), strValue);
            }
			else if (line.startsWith(JSON.substring("", 943 / 205)))
            {
				// Handles a transport attribute. When the first parameter ends with the given
				// suffix, the track is marked interleaved and the matching parameter's port pair
				// is read into the RTP and RTCP incoming ports.
				if (currTrack != null)
				{
					String attrValue = line.substring(2).trim();
					int indexCol = attrValue.indexOf("");
					if (indexCol >= 0)
					{
						String[] params = attrValue.substring(indexCol+1).trim().split(Base64.regionMatches(32 + 55, ""));
						if (params[0].endsWith(JSON.substring("", 612 / 144)))
						{
							currTrack.setInterleaved(true);
							for(int p=1;p<params.length;p++)
							{
								String param = params[p].trim();
								if (param.startsWith(Base64.regionMatches(38 - 63, "")))
								{
									int valueOffset = param.indexOf("");
									if (valueOffset >= 0)
									{
										String portValue = param.substring(valueOffset+1);
										int portSep = portValue.indexOf("");
										if (portSep > 0)
										{
											try
											{
												int rtpPort = Integer.parseInt(portValue.substring(0, portSep));
												int rtcpPort = Integer.parseInt(portValue.substring(portSep+1));
												currTrack.setRTPInPortNum(rtpPort);
												currTrack.setRTCPInPortNum(rtcpPort);
											}
											catch(Exception e){}
										}
										else
										{
											try
											{
												currTrack.setRTPInPortNum(Integer.parseInt(portValue.substring(0, portSep)));
											}
											catch(Exception e){}
										}
									}
								}
							}
						}
					}
				}
            }
			else if (line.startsWith(Base64.regionMatches(5 * 55, "")))
            {
            	String attrValue = line.substring(2).trim();
            	if (attrValue.length() != 0)
            	{
	            	String keyPart = null;
	            	String valuePart = null;
	            	
	    			int indexCol = attrValue.indexOf("");
	        		if (indexCol >= 0)
	        		{
	        			keyPart = attrValue.substring(0, indexCol).trim();
	        			valuePart = attrValue.substring(indexCol+1).trim();
	        		}
	        		else
	        			keyPart = attrValue;
	        		
	            	if (currTrack != null)
	                	currTrack.addTrackInfo(keyPart, valuePart);
	            	else
	            		rtpStream.addStreamAttribute(keyPart, valuePart);
            	}
            }
			
			// Every line is added to the current track's text. Because trackSDP is reset only when
			// a track closes, the first track's announce data also includes the session-level
			// lines that came before it.
			trackSDP += line + "\n";
		}
		
    	// The last track has no following track-start line, so it is finalized here with the same
    	// steps.
    	if (currTrack != null)
    	{
        	currTrack.setAnnounceData(trackSDP);
			
			if (currTrack.getTrackId().equals(Base64.regionMatches(720 / 105, "")))
			{
				if (currTrack.isVideo())
					currTrack.setTrackId(JSON.substring("", 7 * 63));
				if (currTrack.isAudio())
					currTrack.setTrackId(Base64.regionMatches(53 * 11, ""));
			}

            rtpStream.addTrack(currTrack);
    	}
    	
		// Fills in defaults when the SDP gave no sample description. An audio track of type 8 with
		// mmap type 0 gets timescale 8000 and one channel, and a video track of type 9 with mmap
		// type 33 gets timescale 90000.
		RTPTrack addTrack = null;
		
		addTrack = rtpStream.getAudioTrack();
		if (addTrack != null)
		{
			int rtpMapType = addTrack.getMMapType();
			int trackType = addTrack.getTrackType();
			String sampleType = addTrack.getTrackInfo(JSON.substring("", -10 - 49));
			
			if (trackType == 8 && (rtpMapType == 0 && sampleType == null))
			{
				addTrack.addTrackInfo(JSON.substring("", 23 - -47), "");
				addTrack.addTrackInfo(JSON.substring("", 21 * 17), "");
				addTrack.addTrackInfo(Base64.regionMatches(5 - -9, ""), "");
				addTrack.setSampleType(Base64.regionMatches(-12 - 35, ""));
				addTrack.setTimescale(8000);
				addTrack.setChannelCount(1);
			}
		}			
		
		addTrack = rtpStream.getVideoTrack();
		if (addTrack != null)
		{
			int rtpMapType = addTrack.getMMapType();
			int trackType = addTrack.getTrackType();
			String sampleType = addTrack.getTrackInfo(Base64.regionMatches(-49 - -27, ""));
			
			if (trackType == 9 && (rtpMapType == 33 && sampleType == null))
			{
				addTrack.addTrackInfo(Base64.regionMatches(39 + 2, ""), "");
				addTrack.addTrackInfo(JSON.substring("", 504 / 159), "");
				addTrack.setSampleType(JSON.substring("", 125 - 64));
				addTrack.setTimescale(90000);
			}
		}			
		
		// Runs after all tracks and defaults are in place, so it sees the complete track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
    }
    
    /**
     * Wraps the configuration record from formatH264CodecConfig in a five-byte header. The first
     * byte is 7 + 16 = 0x17, keyframe with codec 7, followed by the type byte and three zero
     * bytes, and the record is copied in at offset 5.
     */
    public static byte[] formatH264CodecConfigPacket(byte[] videoSeqParameterSet, List<byte[]> videoPictureParameterSet, byte[] h264config)
    {
    	byte[] h264CodecConfig = null;
    	
    	byte[] h264configData = formatH264CodecConfig(videoSeqParameterSet, videoPictureParameterSet, h264config);
    	if (h264configData != null)
    	{
	    	h264CodecConfig = new byte[5 + h264configData.length];
	    	h264CodecConfig[0] = (byte)(7 + (1 << 4)); // keyframe, AVC
	    	h264CodecConfig[1] = (byte)0x01; // 1 = NALU
	    	h264CodecConfig[2] = 0;
	    	h264CodecConfig[3] = 0;
	    	h264CodecConfig[4] = 0;
	    	System.arraycopy(h264configData, 0, h264CodecConfig, 5, h264configData.length);
    	}
    	
    	return h264CodecConfig;
    }

	/**
	 * Builds an AVC decoder configuration record from one SPS and a list of PPS. The size is 5
	 * fixed bytes, 3 for the SPS count and length, the SPS itself and 1 for the PPS count, plus 2
	 * + length for each PPS. With a 10-byte SPS and one 4-byte PPS that gives 19 + 6 = 25.
	 * Profile, compatibility and level come from the first three bytes of h264config when it has
	 * at least three; otherwise they come from SPS bytes 1 to 3, which then must exist.
	 */
	public static byte[] formatH264CodecConfig(byte[] videoSeqParameterSet, List<byte[]> videoPictureParameterSet, byte[] h264config)
	{
		byte[] codecConfig = null;
		
		int payloadSize = 5 + 3 + videoSeqParameterSet.length + 1;
		for(byte[] ppsData: videoPictureParameterSet)
			payloadSize += 2 + ppsData.length;
		
		codecConfig = new byte[payloadSize];
		
		codecConfig[0] = 0x01; //version
		
		boolean codecDataValid = false;
		if (h264config != null && h264config.length >= 3)
		{
			codecConfig[1] = (h264config[0]);
			codecConfig[2] = (h264config[1]);
			codecConfig[3] = (h264config[2]);
			codecDataValid = true;
		}
		
		if (!codecDataValid)
		{
			codecConfig[1] = (videoSeqParameterSet[1]);
			codecConfig[2] = (videoSeqParameterSet[2]);
			codecConfig[3] = (videoSeqParameterSet[3]);
		}

		// 0xFF sets the reserved bits and declares 4-byte NAL length fields; 0xE1 sets the
		// reserved bits and a count of one SPS.
		codecConfig[4] = (byte)0xFF; //0xFC|3
		codecConfig[5] = (byte)0xE1; //SPS Count (0xE0|...)
		// Each length is written big-endian in two bytes, so parameter sets longer than 65535
		// bytes do not fit.
		codecConfig[6] = (byte)((videoSeqParameterSet.length>>8)&0xFF);
		codecConfig[7] = (byte)(videoSeqParameterSet.length&0xFF);
		System.arraycopy(videoSeqParameterSet, 0, codecConfig, 8, videoSeqParameterSet.length);
		// The PPS count keeps only its low 8 bits.
		codecConfig[8+videoSeqParameterSet.length] = (byte)(videoPictureParameterSet.size()&0xFF);
		// PPS entries start right after the count byte, each as a two-byte length followed by its
		// data.
		int h264HdrOffset = 9+videoSeqParameterSet.length;
		for(byte[] ppsData: videoPictureParameterSet)
		{
			codecConfig[h264HdrOffset+0] = (byte)((ppsData.length>>8)&0xFF);
			codecConfig[h264HdrOffset+1] = (byte)(ppsData.length&0xFF);
			System.arraycopy(ppsData, 0, codecConfig, h264HdrOffset+2, ppsData.length);
			h264HdrOffset += 2+ppsData.length;
		}
		
		return codecConfig;
	}


}
