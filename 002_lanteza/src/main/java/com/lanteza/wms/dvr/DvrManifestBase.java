/*
 * Keeps a DVR stream's entries in channels split by entry type. The channels sit in a TreeMap, so
 * serialize and toString visit them in ascending type order. Adds, purges and reads go to the
 * channel for the entry's type, which createChannel makes on first use; chunk channels keep more
 * entries than the others. Most methods lock the manifest, but persister calls run after the
 * in-memory change and outside the lock. importManifest copies another manifest through the byte
 * form of serialize and deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR stream store. It keeps one {@link DvrChannelManifest} for each kind of entry: audio (8), video (9)
 * and data (18) chunks, onMetadata entries (0), the time map (998, a {@link DvrTimeMap}) and codec entries (999).
 * <p>
 * A manifest may have a persister: it then writes every entry added and, on refresh, the main manifest with the store's
 * state. Refreshes can be held back while a manifest is being loaded ({@link #disableManifestRefresh(boolean)}).
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	public static final int TYPE_METADATA = 0;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;
	public static final int TYPE_TIMEMAP = 998;
	public static final int TYPE_CODEC = 999;

	public static final int[] CHANNEL_TYPES = { TYPE_METADATA, TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA, TYPE_TIMEMAP, TYPE_CODEC };
	public static final int[] CHUNK_TYPES = { TYPE_AUDIO, TYPE_VIDEO, TYPE_DATA };

	// entries a chunk channel keeps behind its live window, and the entries a shorter live playlist leaves out
	public static final int CHUNK_RETAIN_COUNT = 10;
	public static final int CHUNK_PLAYLIST_OFFSET = 2;

	private static final byte SERIALIZE_VERSION = 1;

	/**
	 * Keyed by entry type and guarded by this manifest's monitor.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;
	protected String contextStr = "";

	private boolean refreshDisabled = false;
	/**
	 * Set when a refresh was asked for while refreshes were disabled; guarded by the same monitor.
	 */
	private boolean refreshPending = false;

	protected DvrManifestBase(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
		if (store != null && store.getContextStr() != null)
			this.contextStr = store.getContextStr();
	}

	/**
	 * Creates the empty channel of the given type.
	 */
	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel;
		// The time map channel is its own subclass, which lets getTimeMap cast it. Channels that
		// are not chunk channels get 1 and 0 where chunk channels get the retain count and
		// playlist offset.
		if (type == TYPE_TIMEMAP)
			channel = new DvrTimeMap();
		else if (isChunkType(type))
			channel = new DvrChannelManifest(type, false, CHUNK_RETAIN_COUNT, CHUNK_PLAYLIST_OFFSET);
		else
			channel = new DvrChannelManifest(type, false, 1, 0);
		// Empty when the store had no context string (see the constructor).
		channel.setContextStr(contextStr);
		return channel;
	}

	public static boolean isChunkType(int type)
	{
		for (int chunkType : CHUNK_TYPES)
		{
			if (chunkType == type)
				return true;
		}
		return false;
	}

	/**
	 * Not synchronized itself; initialize, addToManifest, deserialize and getTimeMap call it while
	 * holding the lock.
	 */
	private final DvrChannelManifest getOrCreateChannel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			channel = createChannel(type);
			channels.put(type, channel);
		}
		return channel;
	}

	@Override
	public synchronized void initialize()
	{
		// Creates all six channels up front. Before this, a channel exists only once an entry of
		// its type has arrived.
		for (int type : CHANNEL_TYPES)
			getOrCreateChannel(type);
	}

	/**
	 * While disabled, refreshes are held back; enabling again runs a held back refresh.
	 */
	public void disableManifestRefresh(boolean disable)
	{
		boolean refreshNow = false;
		synchronized (this)
		{
			refreshDisabled = disable;
			if (!disable && refreshPending)
			{
				refreshPending = false;
				refreshNow = true;
			}
		}
		// The decision is made under the lock, but the refresh runs after the lock is released, so
		// the persister never runs with the manifest locked.
		if (refreshNow)
			refreshManifest();
	}

	/**
	 * Writes the main manifest (the store's state) through the persister, if there is one.
	 */
	@Override
	public void refreshManifest()
	{
		synchronized (this)
		{
			// Any number of refreshes asked for while disabled collapse into one pending flag, so
			// exactly one refresh runs when refreshes are enabled again.
			if (refreshDisabled)
			{
				refreshPending = true;
				return;
			}
		}
		// Without a persister a refresh does nothing.
		if (persister != null)
			persister.persistMainManifest(true);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;

		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				// Entries of a type with no channel yet get a new channel.
				getOrCreateChannel(entry.getType()).addToManifest(entry);
			}
		}

		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	/**
	 * Takes over the channels and entries of the given manifest; with persist, the entries are also written through this
	 * manifest's persister.
	 */
	@Override
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		// Importing itself is skipped: it would feed this manifest's own entries back into its
		// channels.
		if (manifest == null || manifest == this)
			return;

		// This goes through the byte form, so the source's channel objects are never shared with
		// this manifest.
		deserialize(manifest.serialize(false));

		if (persist && persister != null)
		{
			List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
			for (int type : CHANNEL_TYPES)
				entries.addAll(manifest.getRecordedEntries(type));
			if (!entries.isEmpty())
				persister.persistManifestRecord(entries);
		}
	}

	/**
	 * The ranges of entries whose time lies before dvrTime: chunks that stop before it, and of the onMetadata, time map
	 * and codec entries all but the last one before it (that one still applies to the chunks that follow).
	 */
	@Override
	public synchronized DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			if (channel.isEmpty())
				continue;

			DvrManifestEntryRange range;
			// Chunk channels use the range ending before dvrTime. The other channels pass true,
			// which keeps their last entry before that time.
			if (isChunkType(channel.getType()))
				range = channel.getLiveRangeEndingBeforeTime(dvrTime);
			else
				range = channel.getLiveRangeEndingBeforeTime(dvrTime, true);

			if (range != null && !range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	/**
	 * Moves the start of each channel named in the group past the end of its range and removes the entries that fall out
	 * of the channel's retained entries.
	 * 
	 * @return the removed entries
	 */
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// Returns an empty list, never null.
		if (rangeGroup == null || rangeGroup.isEmpty())
			return removed;

		synchronized (this)
		{
			List<DvrManifestEntryRange> ranges;
			synchronized (rangeGroup)
			{
				// The ranges are copied under the group's lock, so purging works on a snapshot
				// even if the group changes meanwhile.
				ranges = new ArrayList<DvrManifestEntryRange>(rangeGroup.ranges);
			}
			for (DvrManifestEntryRange range : ranges)
			{
				if (range == null || range.isEmpty())
					continue;
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel == null || channel.isEmpty())
					continue;
				// Purges up to the range's end index; the channel decides what falls out of its
				// retained entries and returns it.
				removed.addAll(channel.purge(range.getEndIndex()));
			}
		}
		return removed;
	}

	@Override
	public synchronized byte[] serialize(boolean omitEntries)
	{
		ByteArrayOutputStream bOs = new ByteArrayOutputStream();
		DataOutputStream dOs = new DataOutputStream(bOs);
		try
		{
			dOs.writeByte(SERIALIZE_VERSION);
			// Layout: version byte, channel count, then for each channel its type, its length and
			// its bytes.
			dOs.writeInt(channels.size());
			for (Map.Entry<Integer, DvrChannelManifest> channelEntry : channels.entrySet())
			{
				byte[] channelBytes = channelEntry.getValue().serialize(omitEntries);
				dOs.writeInt(channelEntry.getKey());
				dOs.writeInt(channelBytes.length);
				dOs.write(channelBytes);
			}
			dOs.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize[" + contextStr + "]: " + e.toString(), e);
		}
		// After a failure this returns whatever was written before the exception.
		return bOs.toByteArray();
	}

	/**
	 * Reads channels written by {@link #serialize(boolean)}; their entries are added to this manifest's channels.
	 */
	@Override
	public synchronized void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;

		ByteBuffer bBuf = ByteBuffer.wrap(data);
		try
		{
			// Skips the version byte without checking it.
			bBuf.get();
			int count = bBuf.getInt();
			for (int i = 0; i < count; i++)
			{
				int type = bBuf.getInt();
				int len = bBuf.getInt();
				byte[] channelBytes = new byte[len];
				bBuf.get(channelBytes, 0, len);
				// Types not seen before get a channel, so every type present in the data is
				// accepted.
				getOrCreateChannel(type).deserialize(channelBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize[" + contextStr + "]: " + bBuf.position() + "/" + bBuf.capacity() + ": " + e.toString(), e);
		}
	}

	@Override
	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	@Override
	public synchronized IDvrTimeMap getTimeMap()
	{
		// The channel is created on demand, so this never returns null. The cast holds because
		// createChannel always makes a DvrTimeMap for this type.
		return (DvrTimeMap)getOrCreateChannel(TYPE_TIMEMAP);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A channel that was never created counts as having no entries.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(TYPE_VIDEO);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(TYPE_AUDIO);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(TYPE_DATA);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(TYPE_METADATA);
	}

	private final int getNextIndex(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return 0;
		// The next index follows the last recorded one, so a channel whose early entries were
		// purged keeps its numbering. Example: last index 41 gives 42.
		return channel.getLastRecordedIndex() + 1;
	}

	/**
	 * Audio, video and data chunks recorded together share an index: the next one follows the highest of them.
	 */
	@Override
	public synchronized int getNextChunkIndex()
	{
		// Example: last audio index 10, last video index 12 and no data give max(11, 13, 0) = 13.
		int next = 0;
		for (int type : CHUNK_TYPES)
			next = Math.max(next, getNextIndex(type));
		return next;
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return getNextIndex(TYPE_CODEC);
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return getNextIndex(TYPE_METADATA);
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return getNextIndex(TYPE_TIMEMAP);
	}

	/**
	 * @return the stop time of the last entry of the channel, -1 without such a channel
	 */
	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(TYPE_CODEC);
		if (channel == null)
			return null;
		// The codec entry in force at dvrTime is the latest one starting before it; anything that
		// is not a codec entry gives null.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(TYPE_METADATA);
		if (channel == null)
			return null;
		// Same lookup as for codec entries, applied to the onMetadata channel.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list, never null; the overloads below do the same.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, maxEntries);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxEntries)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, maxEntries);
	}

	@Override
	public int getNumberLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel counts as 0 entries.
		return channel == null ? 0 : channel.getNumberLiveEntries(time);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	/**
	 * @return the recorded duration of the channel in milliseconds, -1 when it has no entries
	 */
	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the given time is returned unchanged; the expand methods below do the
		// same.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	@Override
	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("[").append(contextStr).append("]{");
		boolean first = true;
		for (DvrChannelManifest channel : channels.values())
		{
			if (!first)
				sb.append(", ");
			first = false;
			// Shows each channel's type and the size of its index map.
			sb.append(channel.getType()).append(":").append(channel.getIndexMap().size());
		}
		sb.append("}");
		return sb.toString();
	}
}
