/*
 * Defines the contract for turning the AMF media packets of a stream into RTP packets for one
 * RTPTrack. init binds a packetizer to an application instance and session, handleAMFPacket and
 * flushPackets write to an output stream, getDescribeInfo builds the session description, and the
 * counters report traffic.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	/**
	 * Both video types use dynamic payload type 97, and all four audio and H.263 types below use
	 * 96, so numbers repeat across codecs.
	 */
	public static final int RTPTYPE_RFC3984H264	 	= 97;
	public static final int RTPTYPE_RFCXXXXH265	 	= 97;
	
	public static final int RTPTYPE_MPEG4AAC	 	= 96;
	public static final int RTPTYPE_MPEG4LATM	 	= 96;
	public static final int RTPTYPE_RFC2190H263	 	= 96;
	public static final int RTPTYPE_SPEEX	 		= 96;

	/**
	 * Fixed payload type numbers for MP3 audio (14) and MPEG-2 transport streams (33).
	 */
	public static final int RTPTYPE_MP3             = 14;
	public static final int RTPTYPE_MP2T			= 33;
	
	/**
	 * Line ending for session description text.
	 */
	public static final String CRLF_STR				= "\r\n";
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long currentTimecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);
	
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	
	public void extractStreamInfo(RTPTrack track, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket);
	
	/**
	 * The AAC implementation names the last two parameters contentVersion and timescale, and uses
	 * the last one as the timescale.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoCodecConfigPacket, AMFPacket audioCodecConfigPacket, int hasVideo, int hasAudio);
	
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	
	public void resetSequence();
	public int getNextSequence();
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
}
