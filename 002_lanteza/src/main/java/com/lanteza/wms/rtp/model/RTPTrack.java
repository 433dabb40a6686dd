/*
 * Represents one media track of an RTP stream: it holds the track's parsed session-description
 * values and codec configuration, owns its UDP ports or interleave channels, and moves packets in
 * and out. Inbound RTP and RTCP packets reach the two inner handlers, which refresh the stream and
 * pass them to the depacketizer created in setup. Outbound packets go through sendRTPMessage and
 * sendRCTPMessage, either framed onto a TCP stream or sent to a UDP out address. Most mutable
 * state is guarded by the owning RTPStream's stream lock, so setStream must be called before
 * nearly any other method. The usual order is announce (picks a depacketizer name), then
 * extractCodecConfigFromTrackInfo, setup (parses the transport and reserves ports), bind or
 * record/play, and finally shutdown.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Receives RTCP packets for the enclosing track; because it is a non-static inner class, the
	 * dePacketizer it uses is the enclosing RTPTrack's field read at call time, so packets are
	 * dropped until setup has created one.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress fromAddress, byte[] msgBuffer, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			// The touch and the depacketizer call share the stream lock so they cannot interleave
			// with setup or shutdown changing the depacketizer.
			synchronized (streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
				{
					dePacketizer.handleRTCPPacket(fromAddress, track, msgBuffer, offset, length);
				}
			}
			// Byte and message counters are updated outside the lock and are counted even when no
			// depacketizer consumed the packet.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);

				// The cast requires the stream's media stream to be a MediaStream; pending direct
				// messages are flushed under the same stream lock taken again.
				if (((MediaStream) mediaStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Same flow as the RTCP handler, but hands the bytes to handleRTPPacket; both handlers are
	 * created once per track and reused by ports and interleave sessions.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress fromAddress, byte[] msgBuffer, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized (streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
				{
					dePacketizer.handleRTPPacket(fromAddress, track, msgBuffer, offset, length);
				}
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1L);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1L);

				if (((MediaStream) mediaStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream) mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";

	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default audio samples per frame; getSamplesPerFrame returns it until setSamplesPerFrame
	 * changes it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	private String trackId = Base64.regionMatches(645 / 186, "");
	private RTPStream stream = null;

	/**
	 * Key/value attributes collected for the track; read and written only under the stream lock
	 * through addTrackInfo and getTrackInfo.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	
	/**
	 * 0 means a stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
	 * isVideo.
	 */
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);

	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Created in setup only in publish mode and released in shutdown; the inner handlers read it
	 * on every packet.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean autoAllocatedInterleave = false;
	/**
	 * Codec configuration bytes; the frame and display sizes are parsed from them lazily when
	 * first asked for.
	 */
	private byte[] codecConfig = null;
	private byte[] vps = null;
	private byte[] sps = null;
	private List<byte[]> spsMulti = null;
	private List<byte[]> ppsList = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next send failure is logged; after one logged failure the flag drops to
	 * false, and bind sets it back, so at most one error per bind is logged.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;

	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * A value of -1 means no local port has been reserved; addPorts also treats 0 as unreserved
	 * because it only skips when a number is above zero.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	private boolean useRTPDestination = false;

	private String rtspSetupURL = null;

	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * Cleared after the first successful decode in getProfileLevelIdBytes so its format warnings
	 * are logged once per track.
	 */
	private boolean profileLevelIdPending = true;

	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
	
	/**
	 * The SSRC is taken from the shared generator at construction, so each track starts with its
	 * own value unless setSSRC replaces it.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream RTPStream)
	{
		this.stream = RTPStream;
	}

	/**
	 * A null per-track value falls back to the stream's value, so the stream must be set first;
	 * getHost below follows the same rule.
	 */
	public String getOutHost()
	{
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}


	public boolean isStreamTrack()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 0);
		}
	}

	public boolean isAudio()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 8);
		}
	}

	public boolean isVideo()
	{
		synchronized (stream.getStreamLock())
		{
			return (trackType == 9);
		}
	}

	
	public int getTrackType()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy of the keys taken under the lock, so callers can iterate it while other
	 * threads add entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> ret = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			ret.addAll(trackInfo.keySet());
		}
		return ret;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = trackInfo.get(key);
		}
		return ret;
	}

	/**
	 * Returns -1 when the stream has no media stream yet, which setCodecConfig then treats as not
	 * H.265.
	 */
	public int getVideoCodecId()
	{
		int ret = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			ret = mediaStream.getPublishVideoCodecId();
		return ret;
	}
	
	public int getAudioCodecId()
	{
		int ret = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			ret = mediaStream.getPublishAudioCodecId();
		return ret;
	}
	
	/**
	 * Parses the stored codec configuration with the publish video codec id and copies all four
	 * sizes under the stream lock; audio tracks, a null configuration or an unparsable one leave
	 * the sizes as they were.
	 */
	private final void updateFrameSizeFromCodecConfig()
	{
		if (isVideo() && codecConfig != null)
		{
			ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if (configInfo != null)
			{
				synchronized (stream.getStreamLock())
				{
					frameWidth = configInfo.getFrameWidth();
					frameHeight = configInfo.getFrameHeight();	
					displayWidth = configInfo.getDisplayWidth();
					displayHeight = configInfo.getDisplayHeight();					
				}
			}
		}
	}

	/**
	 * Parsing happens only while the stored value is zero or negative; the nested lock taken by
	 * the parse is the same monitor, which Java allows to be re-entered.
	 */
	public int getDisplayWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateFrameSizeFromCodecConfig();
			// A missing display width falls back to the coded frame width, e.g. display 0 and
			// frame 1280 returns 1280.
			return displayWidth > 0 ? displayWidth:frameWidth;
		}
	}
	
	public int getFrameWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateFrameSizeFromCodecConfig();
			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateFrameSizeFromCodecConfig();
			return displayHeight > 0 ? displayHeight:frameHeight;
		}
	}
	
	public int getFrameHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateFrameSizeFromCodecConfig();
			return frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return (codecConfig != null);
		}
	}

	public byte[] getVPS()
	{
		byte[] ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = vps;
		}
		return ret;
	}
	
	public byte[] getSPS()
	{
		byte[] ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = sps;
		}
		return ret;
	}

	public List<byte[]> getSPSMulti()
	{
		List<byte[]> ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = spsMulti;
		}
		return ret;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = ppsList;
		}
		return ret;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = codecConfig;
		}
		return ret;
	}

	/**
	 * The SPS and PPS list are cleared first, so a configuration that fails to parse leaves them
	 * null rather than holding values from the previous one; vps and spsMulti are not touched
	 * here.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.ppsList = null;
			this.sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = null;
				// 12 is the H.265 video codec id
				if (getVideoCodecId() == 12)
					parts = H265Utils.breakApartHVCC(this.codecConfig, 0, this.codecConfig.length);
				else
					parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);

				// avcc/hvcc
				if (parts != null)
				{
					// The parts come from the HVCC parser when the codec id is 12 and from the
					// AVCC parser otherwise.
					ppsList = parts.ppss;
					sps = parts.sps;
				}
			}
		}
	}

	/**
	 * Returns null when the track-info entry is absent; otherwise the hex text is decoded to
	 * bytes.
	 */
	public byte[] getConfigBytes()
	{
		byte ret[] = null;
		String config = getTrackInfo(Base64.regionMatches(7 * 11, ""));
		if (config != null)
			ret = BufferUtils.decodeHexString(config);
		return ret;
	}

	/**
	 * Decodes a hex track-info value unless the stream asks to ignore it, returning null on
	 * absence or on a decode exception.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte ret[] = null;
		String profileLevelIdBytes = getTrackInfo(JSON.substring("", 27 * 63));
		RTPStream rtpStream = getStream();
		boolean ignoreProfileLevelId = rtpStream != null ? rtpStream.isRTPIgnoreProfileLevelId() : false;
		if (!ignoreProfileLevelId && profileLevelIdBytes != null)
		{
			try
			{
				ret = BufferUtils.decodeHexString(profileLevelIdBytes.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				ret = null;
			}

			// Validation and warnings run only on the first successful decode; later calls return
			// the bytes without checking them.
			if (ret != null && profileLevelIdPending)
			{
				profileLevelIdPending = false;
				// A three-byte value holds the profile in byte 0 and the level in byte 2; for
				// example hex 42E01F gives profile 66 and level 31, each checked against
				// H264Utils.
				if (ret.length == 3)
				{
					int profile = ret[0] & 0x000000FF;
					int level = ret[2] & 0x000000FF;

					boolean profileNameOk = H264Utils.isValidProfile(profile);
					boolean levelNameOk = H264Utils.isValidLevel(level);

					if (!profileNameOk)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.substring("", 817 / 156) + profile + JSON.substring("", 13 * 53)
																												+ BufferUtils.encodeHexString(ret));

					if (!levelNameOk)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(14 - -9, "") + level + JSON.substring("", 203)
																												+ BufferUtils.encodeHexString(ret));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.substring("", 931 / 158) + BufferUtils.encodeHexString(ret));
				}
			}
		}

		return ret;
	}

	/**
	 * Builds codec configuration from the session description values: for video it tries an H.264
	 * parameter-set list and then separate VPS/SPS/PPS entries, for audio it decodes a
	 * configuration string, and for any track it reads connection data into host, TTL and address
	 * count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte ret[] = null;

		byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spsMulti = null;
		List<byte[]> pps = null;

		// For video the local vps, sps, spsMulti and pps are copied to the fields at the end even
		// when null, so a call that finds nothing clears earlier parameter sets.
		if (isVideo())
		{
			if (ret == null)
			{
				String paramSets = getTrackInfo(Base64.regionMatches(17 + 116, ""));
				// The stream can disable the parameter-set list, in which case only the separate
				// VPS/SPS/PPS entries below are used.
				if (stream.isRTPIgnoreSPropParameterSets())
					paramSets = null;

				if (paramSets != null)
				{
					String[] paramSetsList = paramSets.split(JSON.substring("", -57 - 32));
					int ppsCount = 0;
					for (int i = 0; i < paramSetsList.length; i++)
					{
						String paramSet = paramSetsList[i].trim();
						if (paramSet.length() > 0)
						{
							byte[] paramSetBytes = Base64.decode(paramSet);
							if (paramSetBytes != null)
							{
								// The NAL unit type is the low five bits of the first byte; type 7
								// is an SPS and type 8 a PPS, and any other type is skipped.
								int nal_unit_type = (paramSetBytes[0] & 0x1f);
								if (nal_unit_type == 7)
								{
									sps = paramSetBytes;
									// Every SPS goes into spsMulti, while sps keeps the last one
									// seen, which is the one handed to formatH264CodecConfig.
									if (spsMulti == null)
										spsMulti = new ArrayList<byte[]>();
									spsMulti.add(paramSetBytes);
								}
								else if (nal_unit_type == 8)
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									pps.add(paramSetBytes);
									ppsCount++;
								}
							}
						}
					}

					// A configuration is built only when at least one SPS and one PPS were found;
					// a formatting exception is logged and leaves ret null.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							ret = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(31 + 1, ""), e);
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.substring("", 3 * 45));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.substring("", 106 + 65));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(56, ""));
					}
				}

				// These three entries are used only when all are present; a result built from them
				// replaces any H.264 configuration made above.
				String strVPS = getTrackInfo(Base64.regionMatches(101 + 49, ""));
				String strSPS = getTrackInfo(Base64.regionMatches(48 - -15, ""));
				String strPPS = getTrackInfo(Base64.regionMatches(806 / 181, ""));
				if (strVPS != null && strSPS != null && strPPS != null)
				{
					RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
					configInfo.vps = Base64.decode(strVPS);
					
					if (strSPS != null)
					{
						String[] spsList = strSPS.split(JSON.substring("", 1050 / 252));
						for (int i = 0; i < spsList.length; i++)
						{
							String spsListItem = spsList[i].trim();
							if (spsListItem.length() > 0)
							{
								byte[] spsListItemBytes = Base64.decode(spsListItem);
								if (spsListItemBytes != null)
								{
									// The first decoded SPS becomes configInfo.sps and all of
									// them, including that one, are kept in psps.
									if (configInfo.psps == null)
									{
										configInfo.psps = new ArrayList<byte[]>();
										configInfo.sps = spsListItemBytes;
									}
									configInfo.psps.add(spsListItemBytes);
								}
							}
						}
					}
					
					if (strPPS != null)
					{
						String[] ppsList = strPPS.split(JSON.substring("", 41 * 55));
						for (int i = 0; i < ppsList.length; i++)
						{
							String ppsListItem = ppsList[i].trim();
							if (ppsListItem.length() > 0)
							{
								byte[] ppsListItemBytes = Base64.decode(ppsListItem);
								if (ppsListItemBytes != null)
								{
									if (configInfo.ppss == null)
									{
										configInfo.ppss = new ArrayList<byte[]>();
									}
									configInfo.ppss.add(ppsListItemBytes);
								}
							}
						}
					}
					
					// The HVCC is built only when the VPS, an SPS, the SPS list and the PPS list
					// all decoded, and only then do the H.265 parameter sets replace the locals.
					if (configInfo.vps != null && configInfo.sps != null && configInfo.psps != null && configInfo.ppss != null)
					{
						ret = H265Utils.codecConfigInfoToHVCC(configInfo);
						vps = configInfo.vps;
						sps = configInfo.sps;
						spsMulti = configInfo.psps;
						pps = configInfo.ppss;
					}
				}
			}
		}
		else if (isAudio())
		{
			// When the sample type matches, the configuration string is Base64 decoded; the hex
			// entry read next, if present, overrides that result.
			String sampleType = getTrackInfo(JSON.substring("", 2 - -24));
			if (sampleType != null)
			{
				if (sampleType.equalsIgnoreCase(JSON.substring("", 7 - 52)))
				{
					String configStr = getTrackInfo(JSON.substring("", 368 / 58));
					if (configStr != null)
					{
						ret = Base64.decode(configStr);
					}
				}
			}

			String configStr = getTrackInfo(JSON.substring("", 25 * 53));
			if (configStr != null)
			{
				ret = BufferUtils.decodeHexString(configStr);
			}
		}

		// A null result keeps the existing codecConfig rather than clearing it.
		if (ret != null)
			codecConfig = ret;

		if (isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsMulti = spsMulti;
			this.ppsList = pps;
		}

		// Connection data on the track wins; the stream-level value is used only when the track
		// has none.
		String connectionData = getTrackInfo(Base64.regionMatches(43 - 1, ""));
		if (connectionData == null)
			connectionData = getStream().getStreamInfo(JSON.substring("", 13 * 59));
		if (connectionData != null)
		{
			String[] connectionParams = connectionData.split(JSON.substring("", 55 + 49));
			// Fewer than three fields means no address, so host, TTL and address count are left
			// unchanged.
			if (connectionParams.length >= 3)
			{
				String addressPort = connectionParams[2];
				String addressParams[] = null;
				if (addressPort.indexOf("") >= 0)
				{
					addressParams = addressPort.split("");
					if (addressParams.length > 0)
						host = addressParams[0];
					if (addressParams.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressParams[1]);
						}
						catch (Exception e)
						{

						}
						// An unparsable or negative TTL leaves both TTLs at their current values;
						// a valid one sets RTP and RTCP alike.
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (addressParams.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(addressParams[2]);
						}
						catch (Exception e)
						{

						}
						// Zero is accepted as an address count here, while unparsable or negative
						// values are ignored.
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
				}
				else
				{
					// Without the separator the whole third field is taken as the host.
					host = addressPort;
				}
			}
		}

	}

	/**
	 * The out-port accessors synchronize on this track object, not on the stream lock used by most
	 * other accessors.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no virtual host; bind, unbind and addPorts call methods on
	 * the result directly.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;

		IVHost vhost = stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();

		return rtpContext;
	}

	/**
	 * Opens the UDP sockets for this track unless it uses an RTP destination or interleaved TCP,
	 * in which case only the packetizer flag and the error-log flags are updated.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);

		if (!useRTPDestination && !interleaved)
		{
			String host = getBindAddress();
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();

			boolean isRTPMulticast = false;

			// Multicast is judged from the bind address when publishing and from the out host when
			// playing.
			if (getRTPStream().isModePublish())
				isRTPMulticast = NetworkUtils.isAddressMulticast(host);
			else
				isRTPMulticast = NetworkUtils.isAddressMulticast(outHost);

			// Unicast tracks without a reserved port get a pair from the context, with RTCP at the
			// RTP number plus one, e.g. 6970 and 6971; multicast tracks keep their configured
			// numbers.
			if (!isRTPMulticast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}

			// 1 - publish, 2 - play
			int portSocketType = getRTPStream().isModePublish() ? 1 : 2;

			// Ports are created once and reused on later binds; only handler, TTL, address count
			// and the bind itself are reapplied each time.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(host, rtpInPortNum, outHost, rtpOutPortNum, isRTPMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(portSocketType);
			}
			// When RTCP is off, for example after setup saw a single destination port, no RTCP
			// socket is created.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(host, rtcpInPortNum, outHost, rtcpOutPortNum, isRTPMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(portSocketType);
				}
			}

		}
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}

	/**
	 * Shuts down both ports and returns reserved port numbers to the context, then marks both
	 * numbers unreserved with -1.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext context = getRTPContext();
			// An even RTP number with RTCP right after it is released as one pair, e.g. 6970/6971;
			// otherwise each number is released separately, e.g. 6971 and 6973.
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
				context.releaseUDPPortPair(rtpInPortNum);
			else
			{
				context.releaseUDPPortPair(rtpInPortNum);
				context.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * Unbinds first, then lets the depacketizer release its state for this track before dropping
	 * the reference; the status argument is not used.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	// local TCP address, local UDP address, or multicast address.
	private final String getBindAddress()
	{
		String trackHost = null;
		boolean isMulticast = false;

		String host = getHost();
		if (host != null && host.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(host);
		}

		// Multicast hosts and non-RTSP streams bind to the track host, while unicast RTSP binds to
		// the stream's RTSP bind address.
		if (isMulticast || !stream.isRTSP())
			trackHost = getHost();
		else
			trackHost = stream.getRTSPBindIpAddress();

		return trackHost;
	}

	/**
	 * Does nothing when either number is already above zero; otherwise both are taken as one
	 * consecutive pair from the RTP context.
	 */
	public void addPorts()
	{
		if (rtpInPortNum > 0 || rtcpInPortNum > 0)
			return;

		rtpInPortNum = getRTPContext().acquireUDPPortPair();
		rtcpInPortNum = rtpInPortNum + 1;
	}

	public void setRTPInPortNum(int inPortNum)
	{
		this.rtpInPortNum = inPortNum;
	}

	public void setRTCPInPortNum(int inPortNum)
	{
		this.rtcpInPortNum = inPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Only interleaved tracks register, mapping the RTP and RTCP channel numbers to this track's
	 * two handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * The lock flag suppresses binding; play below behaves the same way.
	 */
	public void record(RTPRequestStatus requestStatus, boolean lock)
	{
		if (!lock)
			bind();
	}

	public void play(RTPRequestStatus requestStatus, boolean lock)
	{
		if (!lock)
			bind();
	}

	public void pause(RTPRequestStatus requestStatus)
	{

	}

	public int getTimescale()
	{
		synchronized (stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized (stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = sampleType;
		}
		return ret;
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Unlike unbind, this only drops the port references; it neither shuts the ports down nor
	 * releases their numbers.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Parses the best-matching transport, then creates the depacketizer when publishing or chooses
	 * a destination, interleave channels or ports when playing, and finally reserves UDP ports if
	 * the track is unicast UDP.
	 */
	public void setup(RTPRequestStatus requestStatus, String transport)
	{
		try
		{
			String transportResponse = null;
			boolean udpMulticast = false;
			boolean isRTPDemandMatch = false;
			if (transport != null)
			{
				String responseList = getRTPStream().transportFindBestMatch(transport);
				String responseParams[] = responseList.split(Base64.regionMatches(-38 - 31, ""));
				for (int i = 0; i < responseParams.length; i++)
				{
					String responseParam = responseParams[i].trim();
					if (responseParam.length() > 0)
					{
						// The first non-empty parameter is kept whole as the transport response
						// used for the play-mode checks below.
						if (i == 0)
						{
							transportResponse = responseParam;
						}

						// Each parameter is matched by prefix: two prefixes set or clear the
						// multicast flag, one gives destination ports, one a TTL and one
						// interleave channels.
						if (responseParam.startsWith(JSON.substring("", -14 - -64)))
						{
							udpMulticast = true;
						}
						else if (responseParam.startsWith(JSON.substring("", -64 - -37)))
						{
							udpMulticast = false;
						}
						else if (responseParam.startsWith(JSON.substring("", 48 - -18)))
						{
							int q = responseParam.indexOf("");
							if (q >= 0)
								responseParam = responseParam.substring(0, q);
							q = responseParam.indexOf("");
							if (q < 0)
								q = responseParam.indexOf("");
							if (q >= 0)
							{
								String destPortStr = responseParam.substring(q + 1);
								String destPorts[] = destPortStr.split(Base64.regionMatches(25 + 73, ""));
								// Two numbers set the RTP and RTCP out ports; a single number sets
								// only the RTP port and turns RTCP off, and parse errors leave the
								// ports as they were.
								if (destPorts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(destPorts[0]);
										rtcpOutPortNum = Integer.parseInt(destPorts[1]);
									}
									catch (Exception destPortsEx)
									{
									}
								}
								else if (destPorts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(destPorts[0]);
										setRTCP(false);
									}
									catch (Exception destPortsEx)
									{
									}
								}
							}
						}
						else if (responseParam.startsWith(JSON.substring("", 29 * 51)))
						{
							int q = responseParam.indexOf("");
							if (q >= 0)
							{
								String ttlStr = responseParam.substring(q + 1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch (Exception ttlEx)
								{

								}
								// Only a TTL above zero is applied, to both RTP and RTCP.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (responseParam.startsWith(JSON.substring("", 212 / 69)))
						{
							// The interleaved flag is set as soon as the prefix matches, even if
							// no channel numbers follow; channels are read the same way as
							// destination ports.
							interleaved = true;
							int q = responseParam.indexOf("");
							if (q < 0)
								q = responseParam.indexOf("");
							if (q >= 0)
							{
								String destPortStr = responseParam.substring(q + 1);
								String destPorts[] = destPortStr.split(Base64.regionMatches(3 + 98, ""));
								if (destPorts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(destPorts[0]);
										rtcpOutPortNum = Integer.parseInt(destPorts[1]);
									}
									catch (Exception destPortsEx)
									{
									}
								}
								else if (destPorts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(destPorts[0]);
										setRTCP(false);
									}
									catch (Exception destPortsEx)
									{
									}
								}
							}
						}
					}
				}
			}

			// Everything below runs under the stream lock so packet handlers see a consistent
			// depacketizer and port state.
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized (stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean multicast = false;
							String host = getBindAddress();

							if (host != null)
								multicast = NetworkUtils.isAddressMulticast(host);

							// Waiting for a first end is kept only for multicast UDP; interleaved
							// or unicast RTSP tracks start without it.
							boolean waitForFirstEnd = true;
							if (isInterleaved() || !(multicast))
								waitForFirstEnd = false;

							setWaitForFirstEnd(waitForFirstEnd);
						}
						
						// A missing depacketizer item is only logged, leaving the track without a
						// depacketizer, so incoming packets are then ignored by the handlers.
						if (dePacketizerItem != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(27 * 39, "") + getSampleType() + "");
						}

						if (dePacketizer != null)
							dePacketizer.startup(this);

					}
					else if (transportResponse != null)
					{
						// client play
						RTPDestination rtpDestination = null;

						RTPStream stream = getRTPStream();
						rtpDestination = stream.getRTPDestination();

						// Use the UDP destination from setRTPDestination(RTPDestination) if available an RTP over UDP is requested				
						if (rtpDestination != null)
						{
							// The preset destination is used only when its multicast setting
							// matches the requested transport; a mismatch removes it from the
							// stream.
							isRTPDemandMatch = (udpMulticast == rtpDestination.isMulticast());
							if (isRTPDemandMatch)
							{
								useRTPDestination = true;
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
							{
								stream.setRTPDestination(null);
							}
						}

						if (!useRTPDestination)
						{
							// For MPEG-TS output the transport prefix decides whether packets are
							// sent with or without RTP wrapping.
							if (stream.isMPEGTSOut())
							{
								if (transportResponse.startsWith(Base64.regionMatches(731 / 181, "")))
									rtpWrapped = false;
								else if (transportResponse.startsWith(Base64.regionMatches(1417 / 221, "")))
									rtpWrapped = true;
							}

							// When the client asked for interleaving the track takes the next two
							// channels from the stream, e.g. 4 for RTP and 5 for RTCP, and records
							// that they were auto-allocated.
							if (transportResponse.endsWith(JSON.substring("", 690 / 210)) && !interleaved)
							{
								int p0 = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								autoAllocatedInterleave = true;
								rtpOutPortNum = p0;
								rtcpOutPortNum = p0 + 1;
							}
						}
					}

					if (!useRTPDestination && !interleaved)
					{
						boolean multicast = false;
						String host = getHost();
						if (host != null && host.length() > 0)
							multicast = NetworkUtils.isAddressMulticast(host);

						// Setting both numbers to 0 makes addPorts reserve a fresh pair instead of
						// keeping ports from the session description.
						if (!multicast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}

						addPorts(); // bind is called later
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("", 100 - 86), e);
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = dePacketizer;
		}
		return ret;
	}

	public String getRTPDePacketizerName()
	{
		String ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = dePacketizerName;
		}
		return ret;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves the depacketizer name from the RTP context if none was set; when none is found the
	 * request gets status 461.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if (dePacketizerName == null)
			{
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			if (dePacketizerName == null)
			{
				RTSPStatics.setStatus(requestStatus, 461, JSON.substring("", 845 / 202));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(954 / 223, ""), e);
		}
	}

	/**
	 * Extends the best-matching transport with destination details: the preset RTP destination,
	 * auto-allocated interleave channels, or the server's connection address and local ports;
	 * other interleaved tracks get the match unchanged.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream stream = getRTPStream();
		String responseList = stream.transportFindBestMatch(transportStr);
		String inSSRC = "";
		// In mode 1 the SSRC is formatted as upper-case hex and appended to every branch below.
		if (stream.getMode() == 1)
		{
			long ssrc = getSSRC();
			String ssrcStr = Long.toHexString(ssrc);
			while (ssrcStr.length() < 8)
				ssrcStr = "" + ssrcStr;
			ssrcStr = ssrcStr.toUpperCase();
			inSSRC = Base64.regionMatches(-61 - 5, "") + ssrcStr;
		}

		// Use the UDP destination from setRTPDestination(RTPDestination) if available an RTP over UDP is requested				
		if (useRTPDestination)
		{
			RTPDestination rtpDestination = stream.getRTPDestination();
			if (rtpDestination != null)
			{
				// A single-stream destination uses its one host and port; otherwise video and
				// audio tracks use their own.
				String destUri = rtpDestination.isStream() ? rtpDestination.getHost() : (isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost());
				int destPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());

				// The port pair is the destination port and the next one, e.g. 5000 and 5001,
				// followed by the destination TTL.
				responseList = responseList + Base64.regionMatches(1067 / 164, "") + destUri + JSON.substring("", 15 * 21) + destPort + "" + (destPort + 1) + JSON.substring("", 21 * 17) + rtpDestination.getTTL() + inSSRC;
			}
		}
		else if (autoAllocatedInterleave)
		{
			responseList = responseList + JSON.substring("", 811 / 218) + rtpOutPortNum + (isRTCP() ? ("" + rtcpOutPortNum) : "") + inSSRC;
		}
		else if (!interleaved)
		{
			// Falls back to the track host when the stream has no RTSP connection address or it
			// equals the compared value.
			String connectionIP = getStream().getRTSPConnectionIpAddress();
			if (connectionIP == null)
				connectionIP = getHost();
			else if (connectionIP.equals(JSON.substring("", 375 / 55)))
				connectionIP = getHost();

			// The advertised ports are the local ones reserved by addPorts, with the RTCP port
			// omitted when RTCP is off.
			responseList = responseList + Base64.regionMatches(11 + 5, "") + connectionIP +
					JSON.substring("", 1549 / 254) + getRTPInPortNum() + (isRTCP() ? ("" + getRTCPInPortNum()) : "") + inSSRC;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.substring("", 43 * 53) + responseList);
		return responseList;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		synchronized (stream.getStreamLock())
		{
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long lastFrameSeen)
	{
		stream.checkSendMetadata(lastFrameSeen, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int mapType)
	{
		this.rtpMapType = mapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mapType)
	{
		this.mMapType = mapType;
	}

	/**
	 * A positive MPEG-TS bitrate on the stream for the track's type overrides the stored bitrate;
	 * otherwise the stored value, -1 by default, is returned.
	 */
	public int getBitrate()
	{
		int ret = bitrate;

		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int audioBitrate = stream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					ret = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = stream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					ret = videoBitrate;
			}
		}

		return ret;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * The address is built once from the stream's out host and kept; while the out port is not
	 * above zero it stays null and is retried on the next call.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int out = getRTPOutPortNum();
			if (out > 0)
			{
				rtpOutAddress = new InetSocketAddress(host, out);
			}
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int out = getRTCPOutPortNum();
			if (out > 0)
			{
				rtcpOutAddress = new InetSocketAddress(host, out);
			}
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved tracks write a framed packet to the given output stream; UDP tracks send through
	 * the RTP port to the out address, and nothing is sent when that address is null.
	 */
	public void sendRTPMessage(OutputStream out, byte[] msgBuffer, int offset, int length)
	{
		if (interleaved)
		{
			byte h0 = 0;
			try
			{
				// The four-byte header is a '$' marker, the channel number and a two-byte payload
				// length written by BufferUtils.intToByteArray.
				byte[] RTPHeaderBytes = new byte[4];
				RTPHeaderBytes[h0++] = '$';
				// Only the low seven bits of the channel are kept, e.g. channel 130 is written as
				// 2.
				RTPHeaderBytes[h0++] = (byte) (rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(length, RTPHeaderBytes, h0, 2);

				out.write(RTPHeaderBytes, 0, RTPHeaderBytes.length);
				out.write(msgBuffer, offset, length);

			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.substring("", 39 * 55), e);
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress outAddress = getRTPOutAddress();
			if (outAddress != null)
			{
				getRTPPort().sendResponse(msgBuffer, offset, length, outAddress);
			}
		}

		// Outbound counters are updated on every call, whichever branch ran and whether or not the
		// write succeeded.
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);
	}

	/**
	 * Mirrors sendRTPMessage for the RTCP channel, but returns the number of bytes written: header
	 * plus payload on a successful interleaved write, 0 for UDP sends or failures.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] msgBuffer, int offset, int length)
	{
		int sent = 0;
		if (interleaved)
		{
			byte h0 = 0;
			try
			{
				byte[] RTPHeaderBytes = new byte[4];
				RTPHeaderBytes[h0++] = '$';
				RTPHeaderBytes[h0++] = (byte) (rtcpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(length, RTPHeaderBytes, h0, 2);

				out.write(RTPHeaderBytes, 0, RTPHeaderBytes.length);
				out.write(msgBuffer, offset, length);
				sent += RTPHeaderBytes.length + length;

			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.regionMatches(256 / 58, ""), e);
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress outAddress = getRTCPOutAddress();
			if (outAddress != null)
			{
				getRTCPPort().sendResponse(msgBuffer, offset, length, outAddress);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1L);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1L);

		return sent;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Both publish codec setters do nothing when there is no stream or media stream yet.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(videoCodecId);
		}
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(audioCodecId);
		}
	}
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspURL)
	{
		this.rtspSetupURL = rtspURL;
	}

	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long seq)
	{
		this.rtpInfoSeq = seq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long ntp)
	{
		this.rtpInfoNTPTime = ntp;
	}

}
