/*
 * Callers add packets together with their arrival time and later poll getPackets, which sorts
 * everything held and removes the leading run that may be released; packets not released stay held
 * for the next poll. Audio and video each keep the highest timecode seen, data keeps none, and
 * every method that touches that state locks the sorter.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Puts the audio, video and data packets of a live stream, which may arrive slightly out of timecode
 * order between the tracks, back into timecode order. A packet is handed out once every track that
 * carries media (audio, video) has reached its timecode, or once it has waited the sort buffer time.
 */
public class LiveReceiverPacketSorter
{
	/**
	 * Caches the timecode when the packet is added; order is the add sequence and breaks ties
	 * between equal timecodes.
	 */
	class SortHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;
		long timecode = 0;
		long order = 0;

		SortHolder(AMFPacket packet, long arrivalTime, long order)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
			this.timecode = packet.getAbsTimecode();
			this.order = order;
		}
	}

	private List<SortHolder> holders = new ArrayList<SortHolder>();
	private long orderCounter = 0;
	/**
	 * Long.MIN_VALUE marks a track with no packets yet; only a higher timecode replaces the value,
	 * so a late packet never lowers it.
	 */
	private long lastAudioTC = Long.MIN_VALUE;
	private long lastVideoTC = Long.MIN_VALUE;

	private static final Comparator<SortHolder> TIMECODE_ORDER = new Comparator<SortHolder>()
	{
		public int compare(SortHolder h1, SortHolder h2)
		{
			if (h1.timecode != h2.timecode)
				return h1.timecode < h2.timecode ? -1 : 1;
			return h1.order < h2.order ? -1 : (h1.order == h2.order ? 0 : 1);
		}
	};

	public synchronized void addAudio(AMFPacket packet, long currentTime)
	{
		if (packet.getAbsTimecode() > lastAudioTC)
			lastAudioTC = packet.getAbsTimecode();
		holders.add(new SortHolder(packet, currentTime, orderCounter++));
	}

	public synchronized void addVideo(AMFPacket packet, long currentTime)
	{
		if (packet.getAbsTimecode() > lastVideoTC)
			lastVideoTC = packet.getAbsTimecode();
		holders.add(new SortHolder(packet, currentTime, orderCounter++));
	}

	public synchronized void addData(AMFPacket packet, long currentTime)
	{
		// Data packets do not move the release point; they go out with the media around them or
		// once they have waited long enough.
		holders.add(new SortHolder(packet, currentTime, orderCounter++));
	}

	/**
	 * Not synchronized itself, but every branch calls a synchronized add.
	 */
	public void addPacket(AMFPacket packet, long currentTime)
	{
		switch (packet.getType())
		{
			case AMFPacket.AMFDATA_TYPE_AUDIO:
				addAudio(packet, currentTime);
				break;
			case AMFPacket.AMFDATA_TYPE_VIDEO:
				addVideo(packet, currentTime);
				break;
			default:
				addData(packet, currentTime);
				break;
		}
	}

	/**
	 * @param currentTime the current time (ms)
	 * @param sortBufferTime how long (ms) a packet may wait for the other tracks
	 * @return the packets that may go out now, in timecode order
	 */
	public synchronized List<AMFPacket> getPackets(long currentTime, long sortBufferTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		if (holders.size() == 0)
			return ret;

		// every packet up to the slowest media track's last timecode is complete
		long releaseTC = Long.MIN_VALUE;
		// E.g. last audio 1000 and last video 960 give 960: packets up to 960 go out while audio
		// at 980 and 1000 waits. With no audio or video seen at all, nothing is released until a
		// packet times out.
		if (lastAudioTC != Long.MIN_VALUE && lastVideoTC != Long.MIN_VALUE)
			releaseTC = Math.min(lastAudioTC, lastVideoTC);
		else if (lastAudioTC != Long.MIN_VALUE)
			releaseTC = lastAudioTC;
		else if (lastVideoTC != Long.MIN_VALUE)
			releaseTC = lastVideoTC;

		// packets that waited too long go out, and all those before them
		for (SortHolder holder : holders)
		{
			// E.g. with a 100 ms buffer, a packet with timecode 990 that arrived 100 ms ago lifts
			// the release point from 960 to 990, taking earlier packets with it even if they have
			// not waited as long.
			if (currentTime - holder.arrivalTime >= sortBufferTime && holder.timecode > releaseTC)
				releaseTC = holder.timecode;
		}

		Collections.sort(holders, TIMECODE_ORDER);
		Iterator<SortHolder> iter = holders.iterator();
		while (iter.hasNext())
		{
			SortHolder holder = iter.next();
			// After sorting, the first packet above the release point ends the scan, because every
			// later packet has a timecode at least as high.
			if (holder.timecode > releaseTC)
				break;
			ret.add(holder.packet);
			iter.remove();
		}

		return ret;
	}
}
