/*
 * Decides on each play call which packets are due and pushes them through the RTP packetizers. For
 * a live stream it walks the source stream's play packet buffer by sequence number and remembers
 * the last one sent. For a file it reads from the RTP stream's media reader with a cursor,
 * allowing timecodes up to the wall-clock time elapsed since a base, plus a read-ahead. All
 * per-client state is guarded by one lock, which can be swapped for the RTP stream's own lock, and
 * reset returns that state to the start. After every start, video is held back until a key frame,
 * and each batch ends with a flush of every packetizer.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the stream an RTSP client plays over RTP: the packets of a live stream, or of the file the
 * RTP stream's media reader has open (paced by the clock), through the packetizers of the RTP
 * stream's tracks.
 */
public class RTPPlayer
{
	/**
	 * Milliseconds past the paced timecode that a file may be read ahead.
	 */
	public static final int DEFAULT_VODREADAHEAD = 1000;

	private IMediaStream parent = null;
	/**
	 * Guards all the fields below. setLock replaces it, so the player and the RTP stream can share
	 * one monitor.
	 */
	private Object lock = new Object();

	// live
	private long lastSeq = -1;
	/**
	 * Sequence numbers to start at, -1 for none. They are used once, at the next start, and then
	 * cleared.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	/**
	 * Set at every start, so that video is dropped until a key frame arrives.
	 */
	private boolean waitForKeyFrame = true;

	// on demand
	private PlaylistCursor cursor = new PlaylistCursor();
	private long[] writeStats = new long[8];
	/**
	 * Pacing anchor: vodBaseTC is the timecode that was due at wall time vodBaseTime. -1 means the
	 * next play sets the anchor.
	 */
	private long vodBaseTC = -1;
	private long vodBaseTime = -1;
	/**
	 * Once set, playVOD sends nothing until reset or resetVODThrottling clears it.
	 */
	private boolean vodEnded = false;
	private int vodReadAhead = DEFAULT_VODREADAHEAD;

	public RTPPlayer(IMediaStream parent)
	{
		this.parent = parent;
	}

	/**
	 * @param lock the lock the RTP stream guards its state with
	 */
	public void setLock(Object lock)
	{
		// A null lock is ignored, so the monitor is never null.
		if (lock != null)
			this.lock = lock;
	}

	public void setTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			this.targetAudioSeq = seq;
		}
	}

	public void setTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			this.targetVideoSeq = seq;
		}
	}

	/**
	 * Starts over: a live stream from its newest key frame (or the target packets), a file from the
	 * RTP stream's start timecode.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			waitForKeyFrame = true;
			cursor = new PlaylistCursor();
			vodBaseTC = -1;
			vodBaseTime = -1;
			vodEnded = false;
		}
	}

	/**
	 * Restarts the pacing of a file so that the timecode goes out now.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodBaseTC = timecode;
			vodBaseTime = System.currentTimeMillis();
			vodEnded = false;
		}
	}

	private final IRTPPacketizer getPacketizer(RTPTrack track)
	{
		return track == null ? null : track.getRTPPacketizer();
	}

	/**
	 * A single stream track, when the RTP stream has one, carries both audio and video. Otherwise
	 * the track is picked by packet type, and any other type gets none.
	 */
	private final RTPTrack getTrack(RTPStream rtpStream, int type)
	{
		if (rtpStream == null)
			return null;
		RTPTrack track = rtpStream.getStreamTrack();
		if (track != null)
			return track;
		if (type == AMFPacket.AMFDATA_TYPE_AUDIO)
			return rtpStream.getAudioTrack();
		if (type == AMFPacket.AMFDATA_TYPE_VIDEO)
			return rtpStream.getVideoTrack();
		return null;
	}

	/**
	 * @return the RTP sequence number the next video packet goes out with
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		IRTPPacketizer packetizer = getPacketizer(getTrack(rtpStream, AMFPacket.AMFDATA_TYPE_VIDEO));
		// Returns 1 when there is no packetizer for the track.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	/**
	 * @return the RTP sequence number the next audio packet goes out with
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		IRTPPacketizer packetizer = getPacketizer(getTrack(rtpStream, AMFPacket.AMFDATA_TYPE_AUDIO));
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	/**
	 * Reads the file's packets from the current position up to that many ms on, and puts the
	 * reader back where it was.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader reader = rtpStream == null ? null : rtpStream.getMediaReader();
		if (reader == null || !reader.isOpen())
			return packets;

		synchronized(lock)
		{
			// The reader position is saved first, so the peek leaves the play position where it
			// was.
			IMediaReaderStreamPosition position = reader.getStreamPosition();
			// A separate cursor leaves the play cursor and its last timecode unchanged.
			PlaylistCursor peekCursor = new PlaylistCursor();
			PlaylistWriteControl writeControl = peekCursor.getWriteControl();
			PlaylistReaderWriteResults writeResults = peekCursor.getWriteResults();
			// Starts from the last timecode the cursor read, else from the last timecode sent to
			// the client. For example, 5000 with durationMillis 2000 caps the read at 7000;
			// Math.max keeps the limit at least 1.
			long startTC = cursor.getLastTC() > 0 ? cursor.getLastTC() : rtpStream.getVODLastTimeTC();
			writeControl.setMaxTC(Math.max(1, startTC + durationMillis));
			reader.writePackets(packets, peekCursor, writeControl, writeResults, new long[8], null);
			if (position != null)
				reader.setStreamPosition(position);
		}
		return packets;
	}

	/**
	 * Sends what is due now.
	 *
	 * @return the bytes sent
	 */
	public int play(OutputStream out)
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		if (rtpStream == null || rtpStream.isPaused())
			return 0;

		// The reset request is consumed before the lock is taken; reset takes the lock itself.
		if (rtpStream.isResetPlayStream())
		{
			reset();
			rtpStream.setResetPlayStream(false);
		}

		int totalSent = 0;
		try
		{
			synchronized(lock)
			{
				if (rtpStream.isLive())
					totalSent = playLive(out, rtpStream);
				else
					totalSent = playVOD(out, rtpStream);
			}
		}
		catch(Exception e)
		{
			// After an exception is logged, the method returns 0, whatever was written before it.
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play["+parent.getContextStr()+"]: ", e);
		}
		return totalSent;
	}

	private final int playLive(OutputStream out, RTPStream rtpStream)
	{
		// The source is the stream of the same name in the map. If that turns out to be this
		// player's own parent, nothing is sent.
		IMediaStream source = parent.getStreams().getStream(parent.getName());
		if (source == null || source == parent)
			return 0;

		List<AMFPacket> playPackets = source.getPlayPackets();
		int count = playPackets == null ? 0 : playPackets.size();
		if (count == 0)
			return 0;

		// A packet's index is taken as its sequence minus the first packet's sequence, so the
		// buffer's sequence numbers are expected to run without gaps.
		long firstSeq = playPackets.get(0).getSeq();
		int pos = 0;
		// Restarts when nothing has been sent yet, or when the next wanted packet (lastSeq + 1)
		// has already left the buffer, e.g. lastSeq 90 with firstSeq 100.
		if (lastSeq < 0 || lastSeq + 1 < firstSeq)
		{
			// start (or fell behind the buffer): at the target packets, else at the newest key frame
			long startSeq = -1;
			if (targetAudioSeq >= 0 || targetVideoSeq >= 0)
			{
				// The earlier target wins. For example, audio 120 and video 118 give 118, which is
				// index 18 when firstSeq is 100.
				startSeq = Long.MAX_VALUE;
				if (targetAudioSeq >= 0)
					startSeq = Math.min(startSeq, targetAudioSeq);
				if (targetVideoSeq >= 0)
					startSeq = Math.min(startSeq, targetVideoSeq);
				targetAudioSeq = -1;
				targetVideoSeq = -1;
			}
			// A start sequence older than the buffer, or none (-1), falls back to the newest video
			// key frame; if there is none, only the last packet is sent.
			if (startSeq >= firstSeq)
				pos = (int)(startSeq - firstSeq);
			else
			{
				pos = count - 1;
				for (int i = count - 1; i >= 0; i--)
				{
					AMFPacket packet = playPackets.get(i);
					if (packet.getType() == AMFPacket.AMFDATA_TYPE_VIDEO && FLVUtils.isVideoKeyFrame(packet))
					{
						pos = i;
						break;
					}
				}
			}
			waitForKeyFrame = true;
		}
		else
			pos = (int)(lastSeq - firstSeq + 1);

		int totalSent = 0;
		// Math.max guards a negative index; an index at or past count sends nothing on this call.
		for (int i = Math.max(0, pos); i < count; i++)
		{
			AMFPacket packet = playPackets.get(i);
			lastSeq = packet.getSeq();
			totalSent += sendPacket(out, rtpStream, source, packet);
		}
		totalSent += flush(out, rtpStream, source);
		return totalSent;
	}

	private final int playVOD(OutputStream out, RTPStream rtpStream)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null || !reader.isOpen() || vodEnded)
			return 0;

		long now = System.currentTimeMillis();
		// The first call after a reset anchors pacing at the RTP stream's start timecode and the
		// current time.
		if (vodBaseTC < 0)
		{
			vodBaseTC = rtpStream.getVODStartTimeTC();
			vodBaseTime = now;
			waitForKeyFrame = true;
		}

		// Base plus elapsed wall time plus read-ahead. For example, base 10000, 3000 ms elapsed
		// and a read-ahead of 1000 allow up to 14000.
		long maxTC = vodBaseTC + (now - vodBaseTime) + vodReadAhead;
		long playLen = rtpStream.getVODPlayLen();
		// A positive play length is compared with absolute timecodes, so it acts as an end
		// timecode and caps maxTC.
		if (playLen > 0 && maxTC > playLen)
			maxTC = playLen;

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		writeControl.setMaxTC(Math.max(1, maxTC));

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, writeControl, writeResults, writeStats, null);

		int totalSent = 0;
		for (AMFPacket packet : packets)
		{
			// The first packet past that end stops the batch and ends the play.
			if (playLen > 0 && packet.getAbsTimecode() > playLen)
			{
				vodEnded = true;
				break;
			}
			totalSent += sendPacket(out, rtpStream, parent, packet);
			// Recorded so that peekVODPackets can start from the last timecode sent.
			rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
		}
		totalSent += flush(out, rtpStream, parent);

		// The file is done when the reader hits its end or the cap has reached the end timecode.
		if (writeResults.isHitEnd() || (playLen > 0 && maxTC >= playLen))
			vodEnded = true;
		return totalSent;
	}

	private final int sendPacket(OutputStream out, RTPStream rtpStream, IMediaStream source, AMFPacket packet)
	{
		int type = packet.getType();
		// Only audio and video packets with a payload are sent; anything else counts as 0 bytes.
		if (type != AMFPacket.AMFDATA_TYPE_AUDIO && type != AMFPacket.AMFDATA_TYPE_VIDEO)
			return 0;
		if (packet.getSize() <= 0)
			return 0;

		// video starts at a key frame; codec configs always go out
		if (type == AMFPacket.AMFDATA_TYPE_VIDEO && waitForKeyFrame && !FLVUtils.isVideoCodecConfig(packet))
		{
			// A key frame clears the wait. Codec configs pass without clearing it, so non-key
			// frames after them are still dropped.
			if (!FLVUtils.isVideoKeyFrame(packet))
				return 0;
			waitForKeyFrame = false;
		}

		RTPTrack track = getTrack(rtpStream, type);
		IRTPPacketizer packetizer = getPacketizer(track);
		if (packetizer == null)
			return 0;
		// The packetizer gets the absolute timecode and returns the bytes it wrote.
		return packetizer.handleAMFPacket(out, source, track, packet, packet.getAbsTimecode());
	}

	private final int flush(OutputStream out, RTPStream rtpStream, IMediaStream source)
	{
		int totalSent = 0;
		// With a single stream track, both types resolve to the same track; this list makes sure
		// it is flushed only once.
		List<RTPTrack> flushed = new ArrayList<RTPTrack>();
		for (int type : new int[]{AMFPacket.AMFDATA_TYPE_AUDIO, AMFPacket.AMFDATA_TYPE_VIDEO})
		{
			RTPTrack track = getTrack(rtpStream, type);
			IRTPPacketizer packetizer = getPacketizer(track);
			if (packetizer == null || flushed.contains(track))
				continue;
			flushed.add(track);
			totalSent += packetizer.flushPackets(out, source, track);
		}
		return totalSent;
	}
}
