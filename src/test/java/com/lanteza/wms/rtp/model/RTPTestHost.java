/*
 * Sets up the RTMP test vhost and application instance, registers a stream type whose streams
 * record the media written to them, and builds RTPStream objects attached to a fresh RTP session.
 * newStream calls init every time, so any test can start from it. interleaved reverses RTSP
 * interleaving and is used to read back what a packetizer wrote.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RtmpTestSupport's vhost and application instance behind the licence checks, with a stream type
 * "capture" whose streams keep each whole audio and video packet written to them: the live stream
 * type drops every packet without a licence (LiveReceiver.addVideoData). Tests using it end with
 * RtmpTestSupport.shutdown().
 */
public class RTPTestHost
{
	/**
	 * Name of the stream type that init registers and that every stream from newStream uses.
	 */
	public static final String CAPTURE = "capture";
	public static VHost vhost;
	public static IApplicationInstance appInstance;

	/**
	 * Rebuilds each packet from the chunks MediaStream feeds it: a start call opens a buffer and
	 * addData appends to it. When the buffer reaches the size the stream reports for that packet,
	 * it is recorded as an AMFPacket.
	 */
	public static class CaptureStream extends MediaStream
	{
		public final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private ByteArrayOutputStream audio = null;
		private ByteArrayOutputStream video = null;

		/**
		 * Left empty, because recording into packets is all this stream does.
		 */
		public void publish()
		{
		}

		public void trim()
		{
		}

		public void startAudioPacket()
		{
			audio = new ByteArrayOutputStream();
		}

		public void startVideoPacket()
		{
			video = new ByteArrayOutputStream();
		}

		/**
		 * Needs startAudioPacket first, otherwise audio is null. The packet is recorded only when
		 * the buffer size equals getAudioSize exactly, so the chunks of one packet must add up to
		 * it.
		 */
		public void addAudioData(byte[] data, int offset, int len)
		{
			audio.write(data, offset, len);
			if (audio.size() == getAudioSize())
				add(8, getAudioTC(), audio.toByteArray());
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			video.write(data, offset, len);
			if (video.size() == getVideoSize())
				add(9, getVideoTC(), video.toByteArray());
		}

		/**
		 * Copies the whole payload into a new AMFPacket of type 8 or 9, stamped with the stream's
		 * timecode for that packet.
		 */
		private void add(int type, long timecode, byte[] data)
		{
			AMFPacket packet = new AMFPacket(type, 0, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(timecode);
			packets.add(packet);
		}
	}

	/**
	 * Runs again on every newStream call; the put replaces the earlier capture definition with an
	 * equal one.
	 */
	public static synchronized void init() throws Exception
	{
		RtmpTestSupport.init();
		vhost = RtmpTestSupport.vhost;
		appInstance = RtmpTestSupport.appInstance;
		vhost.getStreamTypes().getStreamDefs().put(CAPTURE, new StreamItem(CAPTURE, CaptureStream.class.getName(), null));
	}

	/** A new session of the vhost's RTP context holding stream, in mode 1 (play) or 2 (publish). */
	public static RTPStream newStream(String name, int mode) throws Exception
	{
		init();
		RTPContext rtpContext = vhost.getRTPContext();
		// Each stream gets its own session, numbered from the RTP context's session list.
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		RTPStream stream = new RTPStream(rtpContext, name);
		stream.setRTSP(true);
		stream.setMode(mode);
		session.addRTSPStream(stream);
		stream.setAppName("live");
		stream.setAppInstanceName("_definst_");
		stream.setStreamName(name);
		// With the capture type, createStream builds a CaptureStream, which tests get back through
		// getStream.
		stream.setStreamType(CAPTURE);
		return stream;
	}

	/** Splits RTSP interleaved output ('$', channel, 16 bit length, packet) into its packets; channel in [0] of each. */
	public static List<byte[]> interleaved(byte[] wire)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		// The loop needs four header bytes, so a trailing piece shorter than that is ignored; a
		// length that runs past the end makes arraycopy throw.
		while (pos + 4 <= wire.length)
		{
			if (wire[pos] != '$')
				throw new IllegalStateException("no interleave marker at " + pos);
			// The length is big-endian: bytes 0x01 0x2c give 300, so the packet holds 301 bytes
			// with the channel first.
			int len = ((wire[pos + 2] & 0xff) << 8) | (wire[pos + 3] & 0xff);
			byte[] packet = new byte[len + 1];
			packet[0] = wire[pos + 1];
			System.arraycopy(wire, pos + 4, packet, 1, len);
			packets.add(packet);
			pos += 4 + len;
		}
		return packets;
	}
}
