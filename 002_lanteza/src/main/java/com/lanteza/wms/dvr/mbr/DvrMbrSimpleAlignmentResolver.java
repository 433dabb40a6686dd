/*
 * Builds the per-bitrate playlist alignment for a multi-bitrate DVR recording. createAlignment
 * first collects one DvrChunkSpans for each bitrate store, covering that store's first to last
 * recorded entry. createPlaylistMap then walks those spans to give every store a
 * DvrPlaylistAlignmentEntry, which maps playlist indexes and playlist times onto store indexes and
 * timecodes, and registers it with the shared alignment object. Span arrays are positional: slot n
 * belongs to the n-th bitrate whose store is non-null, so the bitrate set and its stores must not
 * change between the two steps.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	private boolean debugAlignment = false;

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	private boolean logToSystem = false;

	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties props = this.playlistAlignment.getProperties();
		// Both flags use the current field values as defaults, so an absent property leaves them
		// false.
		debugAlignment = props.getPropertyBoolean(Base64.regionMatches(386/84, ""), debugAlignment);
		logToSystem = props.getPropertyBoolean(Base64.regionMatches(540/177, ""), logToSystem);
	}

	public void setLogging(boolean logToSystem, boolean debugAlignment)
	{
		this.logToSystem = logToSystem;
		this.debugAlignment = debugAlignment;
	}

	/**
	 * Spans are gathered first and only then turned into alignment entries, because
	 * createPlaylistMap reads the array by position.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		createPlaylistMap(spans);
	}

	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		updatePlaylistMap(spans);
	}

	/**
	 * Get all the chunk spans for all bitrates
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// The array is sized to the number of bitrates, but index only advances for bitrates that
		// have a store, so trailing slots stay null when a store is missing; callers must skip
		// null stores in the same order to stay in step.
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[index] = buildSpans(store, playlistAlignment.getAlignmentType());
			if (debugAlignment)
				logSpans(JSON.substring("", 88 - 58) + store.getContextStr(), spans[index]);
			index++;
		}

		// The second pass logs the same spans again under another prefix, walking the stores in
		// the same order so each span stays paired with its own store.
		if (debugAlignment)
		{
			index = 0;
			for (long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;

				logSpans(Base64.regionMatches(24 + 45, "") + store.getContextStr(), spans[index]);
				index++;
			}
		}
		return spans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// Uses the same positional layout as getStoreSpans; each span is built through
		// buildSpansForEntry with that bitrate's existing alignment entry.
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[index] = buildSpansForEntry(entry, store, playlistAlignment.getAlignmentType());
			if (debugAlignment)
				logSpans(JSON.substring("", 1136/223) + store.getContextStr(), spans[index]);
			index++;
		}

		if (debugAlignment)
		{
			index = 0;
			for (long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(JSON.substring("", 3*23) + store.getContextStr(), spans[index]);
				index++;
			}
		}
		return spans;
	}

	/**
	 * Logs the chunk spans
	 */
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		// Logs one line per span, tagged with the spans' identifier and position, then logs the
		// gap set with the identifier appended to the prefix.
		for (int i = 0, len = spans.size(); i < len; i++)
		{
			DvrChunkSpan span = spans.get(i);
			log(String.format(JSON.substring("", 57 * 61), prefix, spans.identifier, i, span));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}

	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			log(String.format(JSON.substring("", 19 - 45), prefix, gap));
		}
	}

	/**
	 * Builds the spans for a given recorsing based on the start and end timecodes
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holds the store's monitor while both the first and the last entries are read, so the
		// pair comes from one locked section.
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// An empty recording yields a DvrChunkSpans with no span, which createPlaylistMap
			// turns into an entry with no items.
			if(firstEntry==null || lastEntry==null)
				return spans;
			// One span covers the whole recording: a first entry with index 5 starting at 20000
			// and a last entry with index 14 stopping at 80000 give span 5..14 with duration
			// 60000.
			long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			spans.addSpan(new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime()));
			return spans;
		}
	}

	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		// Delegates to buildSpans, so an update rebuilds the single whole-recording span from the
		// manifest just as creation does.
		return buildSpans(store, alignmentType);
	}

	/**
	 * Creates the mbr alignment map based on the stream lengthds
	 * Outputs everything using the dvr time (which is based on the recording time)
	 * 
	 */
	public void createPlaylistMap(DvrChunkSpans[] spansArr)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// Returns without adding any entry if there are no spans or no bitrates.
		if(ArrayUtils.isEmpty(spansArr) || CollectionUtils.isEmpty(bitRates))
			return;
			
		int alignmentType = playlistAlignment.getAlignmentType();
		int index = 0;
		for (long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			IDvrManifest manifest = store.getManifest();
			// This works because this loop skips null stores exactly as getStoreSpans did, so
			// index points at this store's spans.
			DvrChunkSpans spans = spansArr[index];

			if (debugAlignment)
				log(String.format(JSON.substring("",24 - 60), JSON.substring("",225/62), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			// Each store's playlist starts at index 0 and time 0, whatever its own first index and
			// timecode.
			int playlistIndex = 0;
			long playlistDvrTime = 0;
			DvrChunkSpan lastSpan = null;

			for (DvrChunkSpan chunk : spans.getSpans())
			{
				lastSpan = chunk;
				if (debugAlignment)
					log(String.format(JSON.substring("",662/171), JSON.substring("",33 * 45), playlistIndex, playlistDvrTime));

				// get the corresponding dvr entry for this chunk
				DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) chunk.startIndex);
				// A span whose start entry is missing is logged and skipped without advancing the
				// playlist index or time, so later spans close up over it.
				if (startEntry == null)
				{
					log(String.format(Base64.regionMatches(651/174, ""), JSON.substring("",2 - 32), chunk));
					continue;
				}

				if (debugAlignment)
					log(String.format(JSON.substring("",60 - 53), Base64.regionMatches(102 + 16, ""), playlistDvrTime, startEntry, playlistIndex, chunk.startIndex,(playlistDvrTime - startEntry.getStartTimecode())));

				// the alignment is here
				entry.addSpan(playlistIndex, chunk.startIndex, playlistDvrTime, playlistDvrTime - startEntry.getStartTimecode());

				// update
				playlistDvrTime += chunk.duration;
				// The range is inclusive: a span over indexes 5..14 advances the playlist by 10
				// chunks.
				playlistIndex += (chunk.endIndex - chunk.startIndex + 1);
			}
			// Records where the next span would start, plus the final span, for later passes;
			// endedOnGap is passed as false because this resolver adds no gap items.
			entry.markLastAlignment(playlistIndex, playlistDvrTime, lastSpan, false);
			playlistAlignment.add(entry);
			index++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{

	}

	private final void log(String msg)
	{
		// Prints to standard output when logToSystem is set, otherwise logs at info level through
		// this class's logger.
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);
	}
}
