/*
 * Builds a shared playlist timeline for a multi-bitrate DVR recording, and fills time where one
 * bitrate has no recorded chunks with entries taken from other bitrates. Each pass reads spans of
 * contiguous chunks per stream from its manifest and time map. It then derives gaps inside each
 * stream and at its edges against a common time range, and trims away gap time that every stream
 * lacks. Finally it walks spans and gaps in order, adding own-chunk and gap-fill entries to a
 * per-bitrate alignment entry. createAlignment starts from each store's first entry.
 * updateAlignment resumes after the last store index each existing alignment entry covers. The
 * spans array is indexed in the alignment's bitrate iteration order, and every stage relies on
 * that order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps no span or gap state between calls: each create or update pass rebuilds spans from the
 * stores and writes its results back into the alignment it was given.
 */
public class DvrMbrAlignmentResolver implements com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver {

	/**
	 * Supplies bitrates, stores, time scale, alignment type, minimum gap size and existing
	 * entries, and receives the entries built here.
	 */
	private IDvrMbrPlaylistAlignment alignment;
	/**
	 * Cached once by the constructor; the gap-fill loops and isGapLongEnough use it, while the
	 * deduce and playlist methods re-read the alignment's value into a local of the same name.
	 */
	private int minimumGapSize;
	/**
	 * Verbose logging switches, all off unless set by a property or setLogging.
	 */
	private boolean spanLogging = false;
	private boolean gapLogging = false;
	private boolean overlapLogging = false;
	/**
	 * When true, log and logWarning print to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	/**
	 * Largest accepted distance, in units of the time scale being matched, between a requested
	 * time and an entry's start. findManifestEntry rejects anything farther, and
	 * findAlternateEntry stops searching at the first candidate closer than this.
	 */
	private int matchTolerance = 1000;
	
	/**
	 * The minimum gap size is copied here, so later changes to the alignment's value do not reach
	 * the field.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment) {
		this.alignment = alignment;
		this.minimumGapSize = alignment.getMinimumGapSize();
		
		WMSProperties props = alignment.getProperties();
		// Each flag is read from its own property key, and the current value (false) is kept when
		// the property is absent.
		this.spanLogging = props.getPropertyBoolean(JSON.substring("", 17 * 53), this.spanLogging);
		this.gapLogging = props.getPropertyBoolean(Base64.regionMatches(1 + 61, ""), this.gapLogging);
		this.overlapLogging = props.getPropertyBoolean(Base64.regionMatches(39 - -46, ""), this.overlapLogging);
		this.logToSystem = props.getPropertyBoolean(Base64.regionMatches(61 + 110, ""), this.logToSystem);
		
		// Same pattern for the integer tolerance, keeping 1000 when the property is absent.
		this.matchTolerance = props.getPropertyInt(Base64.regionMatches(536 / 154, ""), this.matchTolerance);
	}
	
	public boolean isLogToSystem() {
		return logToSystem;
	}

	/**
	 * Replaces the flags read from properties; takes effect on the next log call.
	 */
	public void setLogging(boolean logToSystem,
			boolean spanLogging,
			boolean gapLogging,
			boolean overlapLogging) {
		this.logToSystem = logToSystem;
		this.spanLogging = spanLogging;
		this.gapLogging = gapLogging;
		this.overlapLogging = overlapLogging;
	}
	
	/**
	 * The order matters: interior and exterior gap deduction need the spans, duplicate removal
	 * needs every stream's gaps, and the playlist map consumes the trimmed gaps.
	 */
	@Override
	public void createAlignment() {

		DvrChunkSpans[] storeSpans = getStoreSpans();

		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}
	
	/**
	 * Same pipeline as createAlignment, but spans cover only chunks after each entry's last
	 * aligned store index, and results are appended to the existing alignment entries.
	 */
	@Override
	public void updateAlignment() {
		
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();

		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);
	}

	
	/**
	 * Builds one DvrChunkSpans per bitrate in the set's iteration order, tagging each with its
	 * bitrate.
	 */
	public DvrChunkSpans[] getStoreSpans() {

		Set<Long> bitRates = this.alignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];

		int i = 0;
		for (Long bitrate : bitRates) {
			// A bitrate with no store is skipped without advancing i.
			IDvrStreamStore store = alignment.getStore(bitrate);
			if (store == null) {
				// TODO : log an warning
				continue;
			}
			// Spans are built under the store's monitor. The bitrate is set afterwards because
			// deduceExteriorGaps looks up the alignment entry by it.
			storeSpans[i] = this.createSpans(store, this.alignment.getAlignmentType());
			storeSpans[i].setBitrate(bitrate);
			
			if (spanLogging) {
				logSpans(JSON.substring("", 63 - 50) + store.getContextStr(), storeSpans[i]);
			}
			
			i++;
		}

		// Second logging pass after all stores are built. It re-walks the bitrates with the same
		// skipping, so i lines up with the slots filled above.
		if (this.spanLogging) {
			i = 0;
			for (Long bitrate : bitRates) {
				IDvrStreamStore store = alignment.getStore(bitrate);
				if (store == null) {
					// TODO : log an warning
					continue;
				}
				logSpans(Base64.regionMatches(28 - 11, "") + store.getContextStr(), storeSpans[i]);
				i++;
			}
		}
		
		return storeSpans;
	}

	/**
	 * Like getStoreSpans, but each stream's spans start after the chunks its alignment entry
	 * already covers.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate() {

		Set<Long> bitRates = this.alignment.getBitRates();
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];

		int i = 0;
		for (Long bitrate : bitRates) {
			// The existing entry is fetched before the store check; createUpdateSpans reads its
			// last aligned store index and bitrate, so it must exist for every bitrate that has a
			// store.
			DvrPlaylistAlignmentEntry entry = alignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = alignment.getStore(bitrate);
			if (store == null) {
				// TODO : log an warning
				continue;
			}
			storeSpans[i] = this.createUpdateSpans(entry, store, this.alignment.getAlignmentType());
			storeSpans[i].setBitrate(bitrate);
			
			if (spanLogging) {
				logSpans(JSON.substring("", 49 * 27) + store.getContextStr(), storeSpans[i]);
			}
			
			i++;
		}

		if (this.spanLogging) {
			i = 0;
			for (Long bitrate : bitRates) {
				IDvrStreamStore store = alignment.getStore(bitrate);
				if (store == null) {
					// TODO : log an warning
					continue;
				}
				logSpans(JSON.substring("", 579 / 183) + store.getContextStr(), storeSpans[i]);
				i++;
			}
		}

		return storeSpans;
	}

	/**
	 * Logs every span with the stream identifier and its position, then every gap collected for
	 * that stream so far.
	 */
	private final void logSpans(String prefix, DvrChunkSpans storeSpans) {
		int len = storeSpans.size();
		for (int j = 0; j < len; j++) {
			DvrChunkSpan span = storeSpans.get(j);
			log(String.format(JSON.substring("", -64 - 20), prefix, storeSpans.identifier, j, span));
		}
		TreeSet<DvrSpanGap> gaps = storeSpans.gaps;
		logGaps(prefix + " " + storeSpans.identifier, gaps);
	}

	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps) {
		for (DvrSpanGap gap : gaps) {
			log(String.format(Base64.regionMatches(9 + 101, ""), prefix, gap));
		}
	}
	
	/**
	 * Turns a store's time map into spans of consecutive chunk indices. The range runs from the
	 * time map entry found for the first manifest entry's start up to the last recorded time map
	 * entry. It returns empty spans with a warning when the manifest, either end entry, the time
	 * map, the first or last time map entry, or the range is missing. On any exception it returns
	 * whatever spans were added before the exception.
	 */
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType) {
		
		// Holds the store's monitor for the whole read, excluding any other code that synchronizes
		// on the same store.
		synchronized (store) {
			// A null stream name becomes the empty string, so the spans identifier is never null.
			String streamName = store == null ? "" : store.getStreamName();
			if (streamName == null)
				streamName = "";
			
			DvrChunkSpans spans = new DvrChunkSpans(streamName);

			try {
				IDvrManifest manifest = store.getManifest();

				if (manifest == null) {
					logWarning(String.format(JSON.substring("", 53 * 47), Base64.regionMatches(1409 / 202, ""), streamName));
					return spans;
				}

				DvrManifestEntry firstEntry = (DvrManifestEntry) manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = (DvrManifestEntry) manifest.getLastRecordedEntry(alignmentType);

				if (firstEntry == null || lastEntry == null) {
					logWarning(String.format(JSON.substring("", 76 + 119), Base64.regionMatches(222 / 60, ""), streamName, firstEntry, lastEntry));
					return spans;
				}

				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap != null) {

					// Looks up the recorded time map entry for the first manifest entry's start
					// timecode; its index begins the range read below.
					DvrManifestTimeMapEntry firstTimeMapEntry = 
							(DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
					if (firstTimeMapEntry == null) {
						logWarning(String.format(JSON.substring("", 35 * 19), Base64.regionMatches(8 - 56, ""), streamName, firstEntry));
						return spans;
					}
					int firstTimeMapIndex = firstTimeMapEntry.getIndex();
					DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
					if (lastTimeMapEntry == null) {
						logWarning(String.format(JSON.substring("", 27 * 21), Base64.regionMatches(9 * 27, ""), streamName));
						return spans;
					}

					List timeRangeEntries = timeMap.getRecordedEntriesInRange(firstTimeMapIndex,
							lastTimeMapEntry.getIndex());
					if (timeRangeEntries == null) {
						logWarning(String.format(Base64.regionMatches(33 * 17, ""), Base64.regionMatches(27 * 19, ""), streamName, firstTimeMapIndex, lastTimeMapEntry.getIndex()));
						return spans;
					}

					// construct spans from time map entries
					int timeRangeEntriesLen = timeRangeEntries.size();
					// durations[j] becomes span j's length. indices has one extra slot, so span
					// j's end index can always be taken as indices[j + 1] - 1.
					long[] durations = new long[timeRangeEntriesLen];
					long[] indices = new long[timeRangeEntriesLen + 1];

					// Span 0 is measured from the first manifest entry rather than from its own
					// time map time. Example: first entry at 1000 with index 5; time map entries
					// at 7000 (chunk 11) and 13000 (chunk 17); last entry index 20 stopping at
					// 16000. This gives durations 6000, 6000, 3000 and chunk ranges 5-10, 11-16,
					// 17-20.
					long lastTime = firstEntry.getStartTimecode();
					indices[0] = firstEntry.getIndex();
					for (int j = 1; j < timeRangeEntriesLen; j++) {
						DvrManifestTimeMapEntry e = (DvrManifestTimeMapEntry) timeRangeEntries.get(j);
						long time = e.getTimeMapping().dvrTime;
						indices[j] = e.getChunkIndex();
						durations[j - 1] = (time - lastTime);
						lastTime = time;
					}

					// The final span is closed at the last recorded entry's stop timecode and
					// index rather than at another time map entry.
					durations[timeRangeEntriesLen - 1] = lastEntry.getStopTimecode() - lastTime;
					indices[timeRangeEntriesLen] = (long) (lastEntry.getIndex() + 1);

					for (int j = 0; j < timeRangeEntriesLen; j++) {
						DvrManifestTimeMapEntry e = (DvrManifestTimeMapEntry) timeRangeEntries.get(j);
						// Each span copies its time mapping's timecodes, then takes the duration
						// and chunk range computed above.
						DvrChunkSpan span = DvrChunkSpan.create(e.getTimeMapping());
						span.duration = durations[j];
						span.startIndex = indices[j];
						span.endIndex = indices[j + 1] - 1;

						// The first time map entry may start before the first manifest entry.
						// Raising span 0's times to at least that entry's times keeps the span
						// from claiming time before the first chunk that exists.
						if (j == 0) {
							// fixup times to match first manifest entry
							span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
							span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
							span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
						}

						spans.addSpan(span);
					}

				} else {
					// Without a time map no spans can be built, so the stream is returned empty
					// after a warning.
					logWarning(String.format(Base64.regionMatches(-48 -28, ""), Base64.regionMatches(-62 - 7, ""), streamName));
				}

			} catch (Exception ex) {
				// Spans added before the exception stay in the returned object.
				logWarning(String.format(Base64.regionMatches(-9 - -23, ""), JSON.substring("", 53 * 57), streamName, ex.getMessage()));
			}
			return spans;
		}
	}

	/**
	 * Builds the same kind of spans as createSpans, but only for chunks after the entry's last
	 * aligned store index. It has no exception handler, so failures propagate to updateAlignment.
	 */
	private final DvrChunkSpans createUpdateSpans(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType) {
		
		synchronized (store) {

			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			// get manifest entry after the last aligned span
			DvrManifestEntry me = manifest.getRecordedEntryByIndex(alignmentType, entry.getLastAlignmentStoreIndex() + 1);

			if (this.spanLogging)
				logWarning(String.format(Base64.regionMatches(29 * 23, ""), store.getContextStr(), entry.getBitRate(), entry.getLastAlignmentStoreIndex(),
						entry.getLastPlaylistIndex(), me));

			// With no entry at the next index, the first entry is tried instead. It only counts
			// when its index is past the last aligned one; otherwise the method returns empty
			// spans, meaning there is nothing new.
			if (me == null) {
				
				me = (DvrManifestEntry) manifest.getFirstEntry(alignmentType);
				
				if (this.spanLogging)
					logWarning(String.format(JSON.substring("", 36 - -16), store.getContextStr(), entry.getBitRate(), me));
				if (me != null && me.getIndex() <= entry.getLastAlignmentStoreIndex()) {
					// the first entry has already been aligned, so there is nothing new to add
					me = null;
				}
			}

			DvrManifestEntry lastEntry = (DvrManifestEntry) manifest.getLastRecordedEntry(alignmentType);

			if (me == null || lastEntry == null) {
				if (this.spanLogging)
					logWarning(String.format(JSON.substring("", -53 - -31), store.getContextStr(), me, lastEntry));
				return spans;
			}
			
			IDvrTimeMap timeMap = manifest.getTimeMap();

			long firstDvrTime = me.getStartTimecode();
			// Time map entry for the resume point's start; the range of new spans begins at its
			// index.
			DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstDvrTime, true);

			// start from the time map entry prior to the first entry so that the
			// durations between the two can be mapped
			List timeRangeEntries = 
					timeMap.getRecordedEntriesInRange(tme.getIndex(), ((DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry()).getIndex());

			// Same duration and index construction as createSpans, measured from the resume entry
			// instead of the first manifest entry.
			int timeRangEntriesLen = timeRangeEntries.size();
			long[] durations = new long[timeRangEntriesLen];
			long[] indices = new long[timeRangEntriesLen + 1];

			// build durations between spans
			long lastTime = me.getStartTimecode();
			indices[0] = (long) me.getIndex();
			for (int j = 1; j < timeRangEntriesLen; j++) {
				DvrManifestTimeMapEntry e = (DvrManifestTimeMapEntry) timeRangeEntries.get(j);
				long time = e.getTimeMapping().dvrTime;
				indices[j] = e.getChunkIndex();
				durations[j - 1] = (time - lastTime);
				lastTime = time;
			}

			// close gap between latest span and last manifest entry
			durations[timeRangEntriesLen - 1] = lastEntry.getStopTimecode() - lastTime;
			indices[timeRangEntriesLen] = (long) (lastEntry.getIndex() + 1);

			for (int j = 0; j < timeRangEntriesLen; j++) {
				DvrManifestTimeMapEntry e = (DvrManifestTimeMapEntry) timeRangeEntries.get(j);
				DvrChunkSpan span = DvrChunkSpan.create(e.getTimeMapping());
				span.duration = durations[j];
				span.startIndex = indices[j];
				span.endIndex = indices[j + 1] - 1;

				// Same first-span clamp as in createSpans, against the resume entry's times.
				if (j == 0) {
					// fixup times to match first manifest entry
					span.dvrTime = Math.max(span.dvrTime, me.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, me.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, me.getPacketStartTime());
				}

				spans.addSpan(span);
			}

			return spans;
		}
	}

	/**
	 * Searches other bitrates for a manifest entry at the given time to fill a gap in gapStore.
	 * Stores lacking audio or video that gapStore has are skipped. Lower bitrates come first, and
	 * a match within the tolerance there is returned at once. Higher bitrates come next and
	 * replace the best candidate only when strictly closer, so ties favour a lower bitrate.
	 * Returns null when no candidate store yields an entry.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore gapStore, int alignmentType, long time, DvrTimeScale timeScale, Long gapStoreBitrate) {
		
		DvrMbrAlternateEntry mbrEntry = null;
		long diff = Long.MAX_VALUE;

		if (gapLogging)
			log(JSON.substring("", 10 - 4) + time + Base64.regionMatches(43 * 9, "") + timeScale + Base64.regionMatches(53 * 53, "") + gapStoreBitrate);

		boolean needAudio = gapStore.hasAudio();
		boolean needVideo = gapStore.hasVideo();
		Set<Long> lowerBitrates = alignment.getLowerBitRates(gapStoreBitrate);

		if (CollectionUtils.isEmpty(lowerBitrates) == false) {
			String prefix = JSON.substring("", -43 - -32);
			// The lower bitrates are walked from the last element of the set's array order back to
			// the first.
			Long[] lowerBitrateArray = lowerBitrates.toArray(new Long[0]);
			
			for (int i = lowerBitrateArray.length - 1; i >= 0; i--) {
				IDvrStreamStore store = alignment.getStore(lowerBitrateArray[i]);
				if (needAudio && !store.hasAudio())
					continue;
				if (needVideo && !store.hasVideo())
					continue;

				// findManifestEntry has already bounded the distance in DVR time; the distance
				// computed below uses the requested time scale.
				DvrManifestEntry me = findManifestEntry(alignmentType, time, timeScale, store);

				if (me != null) {
					DvrMbrAlternateEntry mbrAltEntry = new DvrMbrAlternateEntry(me, store);
					long currDiff = Long.MAX_VALUE;
					// Example: a packet-time request at 50000 with an entry starting at packet
					// time 50400 gives a difference of 400. That is under the default 1000, so the
					// entry is taken at once.
					if (timeScale == DvrTimeScale.PACKET_TIME) {
						currDiff = Math.abs(me.getPacketStartTime() - time);
					} else if (timeScale == DvrTimeScale.UTC_TIME) {
						currDiff = Math.abs(me.getUtcStartTime() - time);
					} else {
						currDiff = Math.abs(me.getStartTimecode() - time);
					}

					// take the entry at once when it is within the match tolerance
					if (currDiff < matchTolerance) {
						if (gapLogging)
							log(String.format(JSON.substring("", -63 - -10), JSON.substring("", 55 * 45), prefix, gapStoreBitrate,
									store.getStreamName(), me));
						return mbrAltEntry;
					} else if (currDiff < diff) {
						if (gapLogging)
							log(String.format(JSON.substring("", 1 - -1), Base64.regionMatches(704 / 105, ""), prefix, gapStoreBitrate, currDiff,
									store.getStreamName(), me));
						mbrEntry = mbrAltEntry;
						diff = currDiff;
					}
				}
			}
		}

		// Higher bitrates are checked only after every lower one, and only when the lower search
		// found nothing within tolerance.
		Set<Long> higherPriorityBitrates = alignment.getHigherBitRates(gapStoreBitrate);
		if (CollectionUtils.isEmpty(higherPriorityBitrates) == false) {
			String prefix = JSON.substring("", 37 * 35);

			Iterator<Long> it = higherPriorityBitrates.iterator();
			while (it.hasNext()) {
				Long bitrate = it.next();
				IDvrStreamStore store = alignment.getStore(bitrate);
				if (needAudio && !store.hasAudio())
					continue;
				if (needVideo && !store.hasVideo())
					continue;

				DvrManifestEntry me = findManifestEntry(alignmentType, time, timeScale, store);
				if (me != null) {
					DvrMbrAlternateEntry mbrAltEntry = new DvrMbrAlternateEntry(me, store);
					long currDiff = Long.MAX_VALUE;
					if (timeScale == DvrTimeScale.PACKET_TIME) {
						currDiff = Math.abs(me.getPacketStartTime() - time);
					} else if (timeScale == DvrTimeScale.UTC_TIME) {
						currDiff = Math.abs(me.getUtcStartTime() - time);
					} else {
						currDiff = Math.abs(me.getStartTimecode() - time);
					}

					// take the entry at once when it is within the match tolerance
					if (currDiff < matchTolerance) {
						if (gapLogging)
							log(String.format(JSON.substring("", 58 - 41), JSON.substring("", 31 + 81), prefix, gapStoreBitrate,
									store.getStreamName(), me));
						// Here a tolerance match ends the loop instead of returning, so the method
						// still reaches the final logging step before returning it.
						mbrEntry = mbrAltEntry;
						break;
					} else if (currDiff < diff) {
						if (gapLogging)
							log(String.format(Base64.regionMatches(-9 - 21, ""), Base64.regionMatches(508 / 95, ""), prefix, gapStoreBitrate, currDiff,
									store.getStreamName(), me));
						mbrEntry = mbrAltEntry;
						diff = currDiff;
					}
				}
			}
		}

		// The no-match warning is written only when gap logging is on.
		if (gapLogging && mbrEntry == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(101 - 61, ""), JSON.substring("", 29 + 55)));
		}

		return mbrEntry;
	}

	/**
	 * Converts the requested time to DVR time through the store's time map, then asks the manifest
	 * for the closest entry start. Returns null when the time map does not contain the time or the
	 * closest start is beyond the tolerance.
	 */
	private final DvrManifestEntry findManifestEntry(int alignmentType, long time, DvrTimeScale timeScale, IDvrStreamStore store) {

		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();

		if (timeMap.containsTime(time, timeScale) == false)
			return null;

		long dvrTime = timeMap.toDvr(time, timeScale);

		DvrManifestEntry me = null;
		// find closest record in manifest based on dvrTime
		long entryKey = manifest.getClosestStartTime(alignmentType, dvrTime);

		// Example: DVR time 20000 with a closest start of 21500 gives a distance of 1500, which
		// exceeds a tolerance of 1000, so null is returned.
		if (Math.abs(entryKey - dvrTime) > (long)matchTolerance)
			return me;

		// The key is accepted, but the result can still be null if no recorded entry exists for
		// it.
		me = (DvrManifestEntry)manifest.getRecordedEntryByTimeKey(alignmentType, entryKey);
		
		return me;
	}

	/**
	 * Adds a gap to a stream's spans wherever the next span starts more than the minimum gap size
	 * after the end of the previous span.
	 * 
	 * @param storeSpans
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans) {
		long lastPacketTime = 0;
		long lastUtcTime = 0;
		long currPacketTime = 0;
		long currUtcTime = 0;
		long lastDuration = 0;
		long duration = 0;

		DvrChunkSpans spans;
		DvrChunkSpan span;
		DvrSpanGap gap;

		int spanLen;
		DvrTimeScale timeScale = alignment.getTimeScale();
		int index = 0;
		// Read from the alignment on each call rather than taken from the cached field.
		int minimumGapSize = alignment.getMinimumGapSize();

		for (int i = 0; i < storeSpans.length; i++) {
			// get the spans
			spans = storeSpans[i];
			if (spans == null)
				continue;
			spanLen = spans.size();
			if (spanLen == 0)
				continue;

			// get first entry
			span = spans.get(0);
			// The first span seeds the comparison; a gap is only possible from the second span on.
			lastPacketTime = span.packetTimecode;
			lastUtcTime = span.utcTimecode;
			lastDuration = span.duration;

			for (int j = 1; j < spanLen; j++) {
				span = spans.get(j);

				if (gapLogging)
					log(String.format(Base64.regionMatches(55 - -43, ""), Base64.regionMatches(51 * 11, ""), index, j, span, timeScale));
				// A null span is skipped without updating the previous values, so the next span is
				// compared with the last non-null one.
				if (span == null)
					continue;

				currPacketTime = span.packetTimecode;
				currUtcTime = span.utcTimecode;

				// PACKET_TIME compares packet timecodes; every other time scale, DVR included,
				// compares UTC timecodes here.
				if (timeScale == DvrTimeScale.PACKET_TIME) {
					// Despite its name, duration holds the expected start of the current span.
					// Example: a previous start of 10000 plus a duration of 6000 gives 16000. A
					// current start of 19000 with a minimum gap of 1000 yields gap [16000, 19000],
					// while a start of 14000 is only logged.
					duration = lastPacketTime + lastDuration;

					if (Math.abs(duration - currPacketTime) > minimumGapSize) {
						// only a later start time is a gap; an earlier one is a discontinuity
						if (currPacketTime > duration) {
							gap = new DvrSpanGap(timeScale, duration, currPacketTime);
							spans.addGap(gap);

							if (gapLogging)
								log(String.format(JSON.substring("", 23 * 59), JSON.substring("", 27 * 11), gap));

						} else {
							if (gapLogging)
								log(String.format(JSON.substring("", -11 - -57), JSON.substring("", 17 * 53), duration, currPacketTime));
						}
					}

				} else {
					duration = lastUtcTime + lastDuration;
					if (Math.abs(duration - currUtcTime) > minimumGapSize) {
						// only a later start time is a gap; an earlier one is a discontinuity
						if (currUtcTime > duration) {
							gap = new DvrSpanGap(timeScale, duration, currUtcTime);
							spans.addGap(gap);

							if (gapLogging)
								log(String.format(Base64.regionMatches(63 * 5, ""), JSON.substring("", 121 + 97), gap));
						} else {
							if (gapLogging)
								log(String.format(Base64.regionMatches(6 - -36, ""), Base64.regionMatches(43 * 39, ""), duration, currUtcTime));

						}
					}
				}

				// The previous values advance whether or not a gap was found.
				lastPacketTime = currPacketTime;
				lastUtcTime = currUtcTime;
				lastDuration = span.duration;
			}

			// index counts non-empty streams and is used only in log output.
			index++;
		}
	}

	/**
	 * Adds gaps at the start and end of each stream's spans so that all streams cover the same
	 * overall time range.
	 * 
	 * @param storeSpans
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans) {

		DvrChunkSpans spans;
		DvrChunkSpan span;
		DvrSpanGap gap;

		int spanLen;

		boolean hasSpans = false;
		long firstTime = -1;
		long lastTime = -1;
		long lastPacketTime = -1;
		long lastUtcTime = -1;
		long lastDvrTime = -1;
		TimeMapRecord tmr;
		DvrChunkSpan span2;
		DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		long bitrate;
		DvrPlaylistAlignmentEntry alignmentEntry;

		// first determine the first and last times from all of the available store entries
		for (int i = 0; i < storeSpans.length; i++) {
			// get the spans
			spans = storeSpans[i];
			if (spans == null)
				continue;
			spanLen = spans.size();
			// A stream with no new spans contributes the end of its alignment entry's last span to
			// lastTime, but nothing to firstTime.
			if (spanLen == 0) {
				// calculate the duration of this span
				bitrate = spans.getBitrate();
				alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
				if (alignmentEntry == null)
					continue;

				span2 = alignmentEntry.getLastSpan();
				if (span2 == null)
					continue;

				long duration = span2.duration;
				long endTime;

				if (timeScale == DvrTimeScale.PACKET_TIME) {
					endTime = span2.getPacketTimecode() + duration;
				} else if (timeScale == DvrTimeScale.UTC_TIME) {
					endTime = span2.getUtcTimecode() + duration;
				} else {
					endTime = span2.getDvrTime() + duration;
				}

				if (lastTime == -1)
					lastTime = endTime;
				else
					lastTime = Math.max(lastTime, endTime);

				continue;
			}

			hasSpans = true;

			// get first entries
			tmr = spans.getFirstSpan();
			span2 = spans.getLastSpan();

			long startTime;
			long endTime;

			// Start and end come from the first and last spans in the alignment's time scale. The
			// results are firstTime, the earliest start, and lastTime, the latest end, across all
			// streams.
			if (timeScale == DvrTimeScale.PACKET_TIME) {
				startTime = tmr.packetTimecode;
				endTime = span2.packetTimecode + span2.duration;
			} else if (timeScale == DvrTimeScale.UTC_TIME) {
				startTime = tmr.utcTimecode;
				endTime = span2.utcTimecode + span2.duration;
			} else {
				startTime = tmr.dvrTime;
				endTime = span2.dvrTime + span2.duration;
			}

			if (firstTime == -1)
				firstTime = startTime;
			else
				firstTime = Math.min(firstTime, startTime);

			if (lastTime == -1)
				lastTime = endTime;
			else
				lastTime = Math.max(lastTime, endTime);
		}

		// If no stream has spans, no exterior gaps are added, even for streams that only
		// contributed an alignment end time.
		if (hasSpans == false)
			return;

		// add gaps to each span to so that all spans have the same duration
		for (int i = 0; i < storeSpans.length; i++) {
			// get the spans
			spans = storeSpans[i];
			if (spans == null)
				continue;
			spanLen = spans.size();

			// With these reset to -1, the Math.max calls below always keep the alignment entry's
			// end time.
			lastDvrTime = -1;
			lastPacketTime = -1;
			lastUtcTime = -1;

			// Where this stream's playlist currently ends: the end of its last aligned span when
			// one exists, otherwise the common firstTime.
			long endTime = -1;

			// calculate the duration of this span
			bitrate = spans.getBitrate();
			alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
			if (alignmentEntry != null) {
				span2 = alignmentEntry.getLastSpan();
				if (span2 != null) {
					long duration = span2.duration;

					if (timeScale == DvrTimeScale.PACKET_TIME) {
						endTime = span2.getPacketTimecode() + duration;
						endTime = Math.max(endTime, lastPacketTime);
					} else if (timeScale == DvrTimeScale.UTC_TIME) {
						endTime = span2.getUtcTimecode() + duration;
						endTime = Math.max(endTime, lastUtcTime);
					} else {
						endTime = span2.getDvrTime() + duration;
						endTime = Math.max(endTime, lastDvrTime);
					}
				}
			}

			if (endTime == -1)
				endTime = firstTime;

			// if there are no spans then add just one gap
			if (spanLen == 0) {
				if (Math.abs(endTime - lastTime) > minimumGapSize) {
					gap = new DvrSpanGap(timeScale, endTime, lastTime);
					spans.addGap(gap);
				}

			} else {
				// add first gap
				span = spans.get(0);

				long currPacketTime = span.packetTimecode;
				long currUtcTime = span.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME) {
					if (Math.abs(endTime - currPacketTime) > minimumGapSize) {
						gap = new DvrSpanGap(timeScale, endTime, currPacketTime);
						spans.addGap(gap);
					}

				} else {
					if (Math.abs(endTime - currUtcTime) > minimumGapSize) {
						gap = new DvrSpanGap(timeScale, endTime, currUtcTime);
						spans.addGap(gap);
					}
				}

				// add last gap
				span = spans.getLastSpan();

				if (timeScale == DvrTimeScale.PACKET_TIME) {
					currPacketTime = span.packetTimecode + span.duration;
					if (Math.abs(currPacketTime - lastTime) > minimumGapSize) {
						gap = new DvrSpanGap(timeScale, currPacketTime, lastTime);
						spans.addGap(gap);
					}

				} else {
					currUtcTime = span.utcTimecode + span.duration;
					if (Math.abs(currUtcTime - lastTime) > minimumGapSize) {
						gap = new DvrSpanGap(timeScale, currUtcTime, lastTime);
						spans.addGap(gap);
					}
				}
			}
		}
	}

	/**
	 * Finds the gaps shared by all streams and removes those portions from the gaps of each stream,
	 * keeping only remainders that are longer than the minimum gap size. With a single stream all
	 * of its gaps are cleared.
	 * 
	 * @param storeSpans
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans) {
		if (storeSpans == null || storeSpans.length == 0)
			return;

		// Logs the gaps as they stand before trimming.
		if (this.gapLogging) {
			String prefix = String.format(JSON.substring("", 817 / 224), JSON.substring("", 7 + 100));
			for (DvrChunkSpans spans : storeSpans)
				logSpans(prefix, spans);
		}

		DvrChunkSpans firstStore;
		int len = storeSpans.length;
		TreeSet<DvrSpanGap> intersection = new TreeSet<DvrSpanGap>();

		// a single stream keeps no gaps
		if (len == 1) {
			firstStore = storeSpans[0];
			if (firstStore != null)
				firstStore.getGaps().clear();
		}

		else {

			// intersect this set of gaps with the set of gaps from the first span
			firstStore = storeSpans[0];
			TreeSet<DvrSpanGap> firstGaps = firstStore.getGaps();

			// With two or more streams the loop runs at least once, so the final intersection is a
			// new set from intersectGaps rather than stream 0's own gap set, which the removal
			// loop edits.
			intersection = firstGaps;
			for (int i = 1; i < storeSpans.length; i++) {
				TreeSet<DvrSpanGap> firstGapsCopy = new TreeSet<DvrSpanGap>();
				firstGapsCopy.addAll(intersection);
				// Each pass narrows the common gaps against the next stream. Example: A has [10,
				// 20] and B has [15, 30], giving [15, 20].
				intersection = intersectGaps(firstGapsCopy, storeSpans[i].getGaps());
			}

			if (spanLogging)
				logGaps(JSON.substring("", -6 - 10), intersection);

			// now refine the intersection to remove gaps from the streams that duplicate the intersection
			// this leaves the unique portion of a stream for the alignment

			for (DvrSpanGap intersectionGap : intersection) {
				for (DvrChunkSpans spans : storeSpans) {

					if (gapLogging)
						log(String.format(JSON.substring("", 715 / 174), spans.identifier));
					TreeSet<DvrSpanGap> spanGaps = spans.getGaps();

					TreeSet<DvrSpanGap> spanCopy = new TreeSet<DvrSpanGap>();
					spanCopy.addAll(spanGaps);

					for (DvrSpanGap spanGap : spanCopy) {

						if (gapLogging)
							log(String.format(JSON.substring("", 61 * 39), intersectionGap, spanGap));

						if (overlaps(intersectionGap, spanGap) == true) {

							if (gapLogging)
								log(String.format(JSON.substring("", -7 - -25), Base64.regionMatches(39 * 31, "")));

							// The overlapping gap is removed first, and then its uncovered
							// remainders are added back.
							spanGaps.remove(spanGap);
							List<DvrSpanGap> subtraction = subtractGap(spanGap, intersectionGap);
							if (CollectionUtils.isEmpty(subtraction) == false) {

								if (gapLogging)
									log(String.format(JSON.substring("", 19 - 30), subtraction));
								spanGaps.addAll(subtraction);
							}
						} else {
							if (gapLogging)
								log(String.format(Base64.regionMatches(-59 -9, ""), Base64.regionMatches(45 -  -55, "")));
						}
					}
				}
			}
		}

		// Logs the trimmed gaps that the playlist map will consume.
		if (spanLogging) {
			String prefix = String.format(Base64.regionMatches(42 + 75, ""), JSON.substring("", 20 - 36));
			for (DvrChunkSpans spans : storeSpans)
				logSpans(prefix, spans);
		}
	}

	/**
	 * For each gap in the first set, intersects it with every overlapping gap in the second set
	 * (the parameter named intersection). Collects every non-empty piece, so one gap can produce
	 * several pieces.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps, TreeSet<DvrSpanGap> intersection) {

		DvrSpanGap intersected;
		TreeSet<DvrSpanGap> notDuplicateGaps = new TreeSet<DvrSpanGap>();
		
		// find gaps
		for (DvrSpanGap gap1 : gaps) {
			List<DvrSpanGap> duplicates = findOverlappingGaps(gap1, intersection);
			for (DvrSpanGap gap2 : duplicates) {
				intersected = intersectGap(gap2, gap1);
				if (intersected == null)
					continue;

				notDuplicateGaps.add(intersected);
			}
		}

		if (gapLogging) {
			log(String.format(JSON.substring("", 956 / 154), gaps));
			log(String.format(Base64.regionMatches(3 * 7, ""), intersection));
			log(String.format(JSON.substring("", 76 - 39), notDuplicateGaps));
		}

		return notDuplicateGaps;
	}

	/**
	 * Returns the overlap [later start, earlier end] in gap1's time scale, or null when either gap
	 * is null or they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2) {

		if (overlapLogging)
			log(String.format(JSON.substring("", 117 + 51), gap1, gap2));

		if (gap1 == null || gap2 == null)
			return null;

		DvrSpanGap intersection = null;
		if (overlaps(gap1, gap2))
			intersection = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));

		if (overlapLogging)
			log(String.format(Base64.regionMatches(12 - 46, ""), gap1, gap2, intersection));

		return intersection;
	}

	/**
	 * Returns the parts of remainder that gap does not cover, dropping pieces too short to pass
	 * isGapLongEnough. Example: remainder [10000, 30000] minus gap [15000, 20000] falls in the
	 * contained case and keeps [10000, 15000] and [20000, 30000] when the minimum gap is 1000.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap remainder, DvrSpanGap gap) {

		if (gapLogging)
			log(String.format(Base64.regionMatches(118 + 90, ""), remainder, gap));

		List<DvrSpanGap> notDuplicate = new ArrayList<DvrSpanGap>();
		if (gap == null)
			return notDuplicate;

		// Without overlap the remainder is returned whole.
		if (overlaps(remainder, gap) == false) {
			if (gapLogging)
				log(String.format(Base64.regionMatches(51 * 51, ""), remainder));
			notDuplicate.add(remainder);
			return notDuplicate;
		}

		// gap is same gap
		if (gap.startTime == remainder.startTime && gap.endTime == remainder.endTime) {
			if (gapLogging)
				log(String.format(JSON.substring("", 68 - 49), JSON.substring("", 90 - 86)));

			return notDuplicate;
		}

		// check if overlap is just at the start of the gap
		if (gap.startTime <= remainder.startTime && gap.endTime >= remainder.startTime) {
			DvrSpanGap nd = new DvrSpanGap(remainder.timeScale, gap.endTime, remainder.endTime);

			if (gapLogging)
				log(String.format(JSON.substring("", 11 - 7), nd));
			if (isGapLongEnough(remainder.timeScale, nd)) {
				notDuplicate.add(nd);
			} else {
				if (gapLogging)
					log(String.format(JSON.substring("", 585 / 127), nd));
			}

		} else if (gap.startTime <= remainder.endTime && gap.endTime >= remainder.endTime) {
			// check if overlap is just at the end of the gap
			DvrSpanGap nd = new DvrSpanGap(remainder.timeScale, remainder.startTime, gap.startTime);

			if (gapLogging)
				log(String.format(Base64.regionMatches(45 * 9, ""), nd));
			if (isGapLongEnough(remainder.timeScale, nd)) {
				notDuplicate.add(nd);
			} else {
				if (gapLogging)
					log(String.format(Base64.regionMatches(33 * 17, ""), nd));
			}

		} else if (gap.startTime <= remainder.startTime && gap.endTime >= remainder.endTime) {
			// check for total overlap
			if (gapLogging)
				log(String.format(Base64.regionMatches(100 - 20, ""), JSON.substring("", -12 - -3)));
		} else if (gap.startTime >= remainder.startTime && gap.endTime <= remainder.endTime) {
			// check for total contain overlap
			DvrSpanGap nd1 = new DvrSpanGap(remainder.timeScale,
					remainder.startTime, gap.startTime);
			DvrSpanGap nd2 = new DvrSpanGap(remainder.timeScale, gap.endTime, remainder.endTime);

			if (gapLogging)
				log(String.format(JSON.substring("", 1080 / 205), nd1, nd2));
			if (isGapLongEnough(remainder.timeScale, nd1)) {
				notDuplicate.add(nd1);
			} else {
				if (gapLogging)
					log(String.format(Base64.regionMatches(-53 - -34, ""), nd1));
			}

			if (isGapLongEnough(remainder.timeScale, nd2)) {
				notDuplicate.add(nd2);
			} else {
				if (gapLogging)
					log(String.format(Base64.regionMatches(45 + 87, ""), nd2));
			}
		}

		return notDuplicate;
	}

	/**
	 * A gap passes only when its length is strictly greater than the minimum gap size. Only
	 * PACKET_TIME and UTC_TIME can pass; any other time scale returns false.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap) {

		if (timeScale == DvrTimeScale.PACKET_TIME) {
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;

		} else if (timeScale == DvrTimeScale.UTC_TIME) {
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}

		return false;
	}

	/**
	 * Linear scan collecting every gap in otherGaps that overlaps gapX.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gapX, TreeSet<DvrSpanGap> otherGaps) {

		ArrayList<DvrSpanGap> needsCheckArr = new ArrayList<DvrSpanGap>();

		for (DvrSpanGap gapY : otherGaps)
			if (overlaps(gapX, gapY))
				needsCheckArr.add(gapY);

		if (overlapLogging)
			log(String.format(Base64.regionMatches(33 -49, ""), gapX, otherGaps, needsCheckArr));

		return needsCheckArr;
	}

	/**
	 * Gaps are treated as half-open, so [0, 10] and [10, 20] touch but do not overlap.
	 */
	private final boolean overlaps(DvrSpanGap gapX, DvrSpanGap gapY) {

		boolean overlaps = true;
		if (gapX.endTime <= gapY.startTime)
			overlaps = false;
		else if (gapY.endTime <= gapX.startTime)
			overlaps = false;

		if (overlapLogging)
			log(String.format(JSON.substring("", -8 -  -11), gapX, overlaps ? Base64.regionMatches(28 + 38, "") : JSON.substring("", 61 * 9), gapY));

		return overlaps;
	}

	/**
	 * Builds a new alignment entry per bitrate by walking its spans and gaps in time order. Own
	 * spans are added with their first store index. Gap time is filled one alternate entry at a
	 * time, passing the alternate's index negated. storeSpans[i] must belong to the i-th bitrate
	 * in iteration order.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans) {

		String prefix = JSON.substring("", 125 + 59) + alignment.getDebugId() + "";
		
		Set<Long> bitrates = alignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
			return;

		boolean gapFilled = false;

		DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
		
		 if (spanLogging) log(String.format(JSON.substring("", 59 * 41), prefix, timeScale, alignmentType));

		 // get the min start time of all alignments so all streams start from the same point in time
		 int i = -1;
		 // Smallest DVR time among streams whose first item is a span; streams that begin with a
		 // gap do not contribute.
		 long minDvrTime = Long.MAX_VALUE;
		 for (Long bitrate : bitrates) {
			 
			 i++;
			 
			 IDvrStreamStore store = alignment.getStore(bitrate);
			 store.getManifest();
			 DvrChunkSpans spans = storeSpans[i];
			 
			 if (spanLogging) log(String.format(JSON.substring("", 1555 / 254), prefix, bitrate, store.getStreamName()));
			 
			 Collection<?> items = spans.getSpansAndGaps(timeScale);
			 if (items.isEmpty())
				 continue;
			 Object obj;
	
			 Iterator<?> iterator = items.iterator();
			 obj = iterator.next();
	
			 // check first item
			 if (obj instanceof DvrChunkSpan)
				 minDvrTime = Math.min(((DvrChunkSpan)obj).dvrTime, minDvrTime);
		 }
		
		 // note : this implies that none of the alignments have any data
		 if (minDvrTime == Long.MAX_VALUE)
			 minDvrTime = 0;
	
		 i = -1;
		 for (Long bitrate : bitrates) {
	
			 i++;

			// seed the start time to be equal across all streams
			long dvrTime = minDvrTime;	
			
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spans = storeSpans[i];
			
			if (spanLogging) log(String.format(JSON.substring("", 489 / 124), prefix, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, store, bitrate);
	
			long playlistIndex = 0;
			DvrChunkSpan prevSpan2 = null;
			Collection<?> items = spans.getSpansAndGaps(timeScale);
			Iterator<?> iterator = items.iterator();
	
			while (iterator.hasNext()) {
				
				if (spanLogging) log(String.format(Base64.regionMatches(733 / 150, ""), prefix, playlistIndex, dvrTime));
				
				gapFilled = false;
	
				Object obj = iterator.next();
				if (obj instanceof DvrChunkSpan) {
					DvrChunkSpan span2 = (DvrChunkSpan)obj;
					prevSpan2 = span2;
					
					if (spanLogging) log(String.format(Base64.regionMatches(440 / 81, ""), prefix, span2));
					
					DvrManifestEntry me = (DvrManifestEntry)manifest.getRecordedEntryByIndex(alignmentType, (int)span2.startIndex);
					// A span whose first chunk is not found adds nothing and advances neither
					// dvrTime nor playlistIndex.
					if (me == null) {
						log(String.format(Base64.regionMatches(54 - -53, ""), prefix, span2));
						continue;
					}
					
					// Offset between playlist time and the chunk's recorded start. Example:
					// dvrTime 1000 and a chunk start of 4000 give -3000.
					long gapDuration = dvrTime - me.getStartTimecode();
					
					if (spanLogging) log(String.format(Base64.regionMatches(328/103, ""), 
							prefix, 
							dvrTime, 
							me, 
							playlistIndex, 
							span2.startIndex, 
							span2.endIndex, 
							gapDuration));
					
					// add current span
					alignmentEntry.addSpan(playlistIndex, span2.startIndex, dvrTime, gapDuration);
	
					// increment time and playlist index by duration of span
					dvrTime += span2.duration;
					// The playlist index advances by the span's chunk count; chunks 11-16 advance
					// it by 6.
					playlistIndex += (span2.endIndex + 1) - span2.startIndex;
	
				} else if (obj instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap)obj;
					
					if (spanLogging) log(String.format(JSON.substring("", 748 / 172), prefix,  gap));
					
					// find backup entries for the specified duration
					long gapTime = gap.startTime;
					while (true) {
						// stop when the remaining gap is shorter than the minimum gap size
						if (gapTime + this.minimumGapSize > gap.endTime) {
							if (spanLogging) log(String.format(JSON.substring("", 32 - -48), prefix, gapTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry mbrEntry = findAlternateEntry(store, alignmentType, gapTime, gap.timeScale, bitrate);
	
						if (spanLogging) log(String.format(JSON.substring("", 58 - 32), prefix, gapTime, mbrEntry));
						
						// Without an alternate, the rest of this gap stays unfilled and the
						// timeline does not advance for it.
						if (mbrEntry == null || mbrEntry.entry == null || mbrEntry.store == null)
							break;
						DvrManifestEntry me = mbrEntry.entry;
	
						long gapDuration = dvrTime - me.getStartTimecode();
						
						if (spanLogging) log(String.format(Base64.regionMatches(37 + 33, ""), prefix, dvrTime, playlistIndex, -me.getIndex(), gapDuration));
						
						// add gap
						alignmentEntry.addGaps(playlistIndex, mbrEntry, -me.getIndex(), dvrTime, gapDuration);
	
						// increment start time by duration and assume that the difference between the start time and the end time
						// will be covered by the gap fill. If the gap fill doesn't cover this gap time, then the search for successive
						// gap fill entries will be continued
						gapTime += me.getDuration();
						
						// increment DVR time by length of filled gap which will be equal to the entry's duration
						dvrTime += me.getDuration();
						
						// increment playlist index by 1 for a single playlist entry
						playlistIndex++;
						
						gapFilled = true;
						
						// stop when the remaining gap is shorter than the minimum gap size
						if (gapTime + minimumGapSize > gap.endTime)
							break;
						
						// if the gap has gone past the end time then quit looking for fill data
						if (gapTime + me.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}
			
			if (spanLogging) log(String.format(Base64.regionMatches(922/217, ""), prefix, alignmentEntry));
			
			// mark last alignment
			alignmentEntry.  markLastAlignment(playlistIndex, dvrTime, prevSpan2, gapFilled);
	
			// add entry to alignment
			alignment.add(alignmentEntry);
		}
	}
	
	/**
	 * Appends newly recorded spans and gap fills to each bitrate's existing alignment entry,
	 * continuing from its stored playlist index and DVR time. An entry must already exist for
	 * every bitrate with new items.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans) {

		String prefix = JSON.substring("", 807 / 168) + alignment.getDebugId() + "";
		
		Set<Long> bitrates = alignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
			return;

		DvrTimeScale timeScale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();

		boolean gapFilled = false;
		
		if (spanLogging) log(String.format(JSON.substring("", 40 - -15), prefix, timeScale, alignmentType));

		// for each stream
		int i = -1;
		for (Long bitrate : bitrates) {

			i++;
			
			// get the store and manifest
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans spans = storeSpans[i];
			
			if (spanLogging) log(String.format(Base64.regionMatches(43 * 27, ""), prefix, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);

			Collection<?> items = spans.getSpansAndGaps(timeScale);
			// A stream with nothing new is left untouched and is not re-added to the alignment.
			if (items.isEmpty()) {
				if (spanLogging) log(String.format(Base64.regionMatches(53 - -33, ""), prefix, alignmentEntry));
				continue;
			}
			Iterator<?> iterator = items.iterator();
			
			// set this point point in the alignment to remove any alternates
			alignmentEntry.removeAlternatesOnEnd();
			
			// The timeline continues where the previous pass left the entry, instead of from a
			// shared minimum as in createPlaylistMap.
			long playlistIndex = alignmentEntry.getNextPlaylistIndex();
			long dvrTime = alignmentEntry.getNextPlaylistDvrTime();
			DvrChunkSpan prevSpan2 = null;

			while (iterator.hasNext()) {
				
				if (spanLogging) log(String.format(JSON.substring("", 21 * 61), prefix, playlistIndex, dvrTime));
				
				gapFilled = false;
				
				Object obj = iterator.next();
				if (obj instanceof DvrChunkSpan) {
					DvrChunkSpan span2 = (DvrChunkSpan)obj;
					prevSpan2 = span2;
					
					if (spanLogging) log(String.format(Base64.regionMatches(17 * 59, ""), prefix, span2));
					
					DvrManifestEntry me = (DvrManifestEntry)manifest.getRecordedEntryByIndex(alignmentType, (int)span2.startIndex);
					if (me == null) {
						log(String.format(JSON.substring("", 801 / 205), prefix, span2));
						continue;
					}
					
					// Offset between the resumed playlist time and the chunk's own recorded start,
					// as in createPlaylistMap.
					long gapDuration = dvrTime - me.getStartTimecode();
					
					if (spanLogging) log(String.format(JSON.substring("", -52 - 61), 
							prefix, 
							dvrTime, 
							me, 
							playlistIndex, 
							span2.startIndex, 
							span2.endIndex, 
							gapDuration));
					
					// add current span
					alignmentEntry.addSpan(playlistIndex, span2.startIndex, dvrTime, gapDuration);
					
					// increment time and playlist index by duration of span
					dvrTime += span2.duration;
					playlistIndex += (span2.endIndex + 1) - span2.startIndex;
					
				} else if (obj instanceof DvrSpanGap) {
					DvrSpanGap gap = (DvrSpanGap)obj;
					
					if (spanLogging) log(String.format(JSON.substring("", 745 / 123), prefix, gap));
					
					// find backup entries for the specified duration
					long gapTime = gap.startTime;
					while (true) {
						// stop when the remaining gap is shorter than the minimum gap size
						if (gapTime + this.minimumGapSize > gap.endTime) {
							if (spanLogging) log(String.format(Base64.regionMatches(294 / 80, ""), prefix, gapTime, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry mbrEntry = findAlternateEntry(store, alignmentType, gapTime, gap.timeScale, bitrate);
						
						if (spanLogging) log(String.format(Base64.regionMatches(41 - -47, ""), prefix, gapTime, mbrEntry));
						
						// Without an alternate, the remaining gap time stays unfilled on this
						// pass.
						if (mbrEntry == null || mbrEntry.entry == null || mbrEntry.store == null)
							break;
						DvrManifestEntry me = mbrEntry.entry;
	
						long gapDuration = dvrTime - me.getStartTimecode();
						
						if (spanLogging) log(String.format(JSON.substring("", 175 / 44), prefix, dvrTime, playlistIndex, -me.getIndex(), gapDuration));
						
						// add gap
						alignmentEntry.addGaps(playlistIndex, mbrEntry, -me.getIndex(), dvrTime, gapDuration);
	
						// increment start time by duration and assume that the difference between the start time and the end time
						// will be covered by the gap fill. If the gap fill doesn't cover this gap time, then the search for successive
						// gap fill entries will be continued
						gapTime += me.getDuration();
						
						// increment DVR time by length of filled gap which will be equal to the entry's duration
						dvrTime += me.getDuration();
						
						// increment playlist index by 1 for a single playlist entry
						playlistIndex++;
						
						gapFilled = true;
						
						// stop when the remaining gap is shorter than the minimum gap size
						if (gapTime + minimumGapSize > gap.endTime)
							break;
						
						// if the gap has gone past the end time then quit looking for fill data
						if (gapTime + me.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}
			
			if (spanLogging) log(String.format(Base64.regionMatches(94 + 21, ""), prefix, alignmentEntry));
			
			// mark last alignment point
			alignmentEntry.markLastAlignment(playlistIndex, dvrTime, prevSpan2, gapFilled);
			
			// add entry back into alignment
			alignment.add(alignmentEntry);
		}
	}

	/* Logging */
	private final void log(String message) {
		// Messages go to standard output when logToSystem is set, otherwise to the class logger at
		// info level.
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
	private final void logWarning(String message) {
		// Same routing as log but at warn level; in system mode warnings print with no level
		// marker.
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(message);
	}
	/* End Logging */

}
