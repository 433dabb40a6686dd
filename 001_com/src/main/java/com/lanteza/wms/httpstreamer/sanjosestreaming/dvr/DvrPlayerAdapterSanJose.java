/*
 * Turns recorded DVR stream data into HTTP dynamic streaming output: binary bootstrap boxes,
 * single- and multi-bitrate F4M manifest text, and media fragments built from DVR chunks. The
 * playlist entry points load manifest entries through the base class's getEntries, convert the
 * request to the DVR time scale, map entries to shifted entries with dvrEntriesToShiftedEntries,
 * and then serialize them. convertDvrChunks parses chunks into AMF packets, wraps each one in a
 * SanJosePacketHolder and then a SanJoseTSHolder, encrypts it when an encryptor is present, and
 * appends it to a LiveStreamPacketizerSanJoseChunk. Instance state is shared across calls:
 * sequenceNumber advances on each bootstrap build, and encryptor is read for every holder.
 * Settings come from a DvrPlayerAdapterContextSanJose that is rebuilt on each call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Every log call in this class uses this logger class.
	 */
	private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, encryptAndAddHolder replaces each holder's bytes with this encryptor's output
	 * before the chunk receives them. When null, blocks go into the chunk unchanged.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written as the bootstrapInfoVersion field and post-incremented by every buildAbst call that
	 * gets that far, so successive bootstraps from one adapter carry increasing versions.
	 */
	private int sequenceNumber = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		// Each later lookup passes the value found so far as its default, so a missing key keeps
		// the previous layer's setting.
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(JSON.substring("",48 - 42), debug);	// default from HTTPStreamer properties
			if (appContext.getAppInstance() != null)
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(-21 - -28,""), debug);	// overridden by DVR properties
		}
		return debug;
	}

	/**
	 * Dispatches on the FLV tag type: 8 is audio, 9 is video, and anything else is handled as
	 * data. Audio and video holders flagged as codec config are dropped, so config packets parsed
	 * from the stream never reach the chunk. The synthesized config holders from
	 * generateVideoConfigHolder and generateAudioConfigHolder are built with the flag false, so
	 * they do get through.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		if (holder.getType() == 8)	// audio
		{
			if (holder.isCodecConfig())
				return;
			
			// A holder that cannot be turned into a block is skipped silently, and the chunk
			// counters stay untouched.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			// The data length comes from the source holder, so chunk data-size accounting counts
			// payload bytes rather than the block length passed to the constructor.
			tsHolder.setDataLen(holder.getDataLen());
			encryptAndAddHolder(chunk, tsHolder);
		}
		else if (holder.getType() == 9)	// video
		{
			if (holder.isCodecConfig())
				return;
			
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			tsHolder.setDataLen(holder.getDataLen());

			// Carrying the key-frame flag across lets addHolderToChunk count video key frames in
			// the chunk.
			if (holder.getType() == 9)
				tsHolder.setKey(holder.isKey());

			encryptAndAddHolder(chunk, tsHolder);
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			tsHolder.setDataLen(holder.getDataLen());
			encryptAndAddHolder(chunk, tsHolder);
		}
	}
	
	/**
	 * When encryption returns null, the holder keeps its original unencrypted bytes. On success,
	 * offset and length are reset because the encrypted buffer is a new array that starts at index
	 * 0.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder == null)
			return;
		
		if (encryptor != null)
		{
			byte[] ebuf = encryptor.encryptChunk(holder.getBlock(), holder.getOffset(), holder.getLen(), true);
			if (ebuf != null)
			{
				holder.setBlock(ebuf);
				holder.setOffset(0);
				holder.setLen(ebuf.length);
			}
		}
		
		addHolderToChunk(chunk, holder);
	}
	
	/**
	 * Increments per-type counters before appending the block. Types other than 8 and 9, such as
	 * metadata tags, add their bytes but change no audio or video count. The chunk's data size
	 * grows by the holder's data length, not by the block length.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk == null)
			return;
		
		byte[] blockBuf = holder.getBlock();

		switch(holder.getType())
		{
			case 8:	// audio
				chunk.incAudioCount();
				break;
			case 9:	// video
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
		}

		chunk.addBlock(blockBuf, holder.getOffset(), holder.getLen());
		chunk.incDataSize(holder.getDataLen());
	}

	/**
	 * Holds the bootstrap bytes together with a minimum and maximum timecode. Both timecodes
	 * default to -1.
	 */
	class ABSTData
	{
		byte[] data = null;
		long minTimecode = -1;
		long maxTimecode = -1;
	}
	
	/**
	 * Works like getPlaylistAbst, but passes false instead of true to getEntries and forwards
	 * timeAligner to buildAbst for multi-bitrate alignment. It returns null for a missing store or
	 * manifest, for no entries, or when anything throws.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment timeAligner)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;
	
			if (timeAligner != null)
				timeAligner.get(dvrStreamStore.getStreamName());
			
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			// The request times are converted to the DVR time scale through the manifest's time
			// map before the entry lookup.
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest), false);
			
			if (entries == null || entries.isEmpty())
				return null;
			
			byte[] rval = buildAbst(appContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, timeAligner);
			return rval;
		}
		catch(Exception e)
		{
			// Any failure is logged with the store's context string, and the method falls through
			// to return null.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("",72 + 33),Base64.regionMatches(1117 / 204, ""), dvrStreamStore.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Single-bitrate bootstrap: same flow as the multi-bitrate variant, but with no time aligner.
	 * It returns null for a missing store or manifest, for empty entries, or on an exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		try
		{
			if (dvrStreamStore == null)
				return null;
	
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return null;

			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest), true);
			
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbst(appContext, dvrStreamStore, entries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, null);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-6 - 62,""),Base64.regionMatches(-29 - 24,""), dvrStreamStore.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Serializes a bootstrap box. It first adds up the exact byte size of every field to size the
	 * buffer. It then writes the header, one server entry, one quality entry, one segment run
	 * table and one fragment run table, reserving four bytes for each box size. Those sizes are
	 * filled in by writeAtomSize once the enclosed content is written. Any exception is logged and
	 * yields null.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment timeAligner)
	{
		boolean isDebug = isDebug(appContext);

		if (CollectionUtils.isEmpty(entries))
			return null;
		
		if (dvrStreamStore == null)
			return null;
		
		DvrPlayerAdapterContextSanJose ctx = getContext(appContext);
		// Factor from millisecond timecodes to timeScale units. For example, a setting of 1000
		// gives 1.0, and a setting of 90000 gives 90.0, so 2000 ms becomes 180000.
		double scaleTimecode = 1.0*ctx.dvrIntSettingF/1000.0;

		// timeAligner can be null
		List<DvrMbrShiftedEntry> mbrShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, entries, dvrPlaylistRequest, timeAligner);		
		// With no shifted entries there is nothing to describe. Details are logged only when the
		// MBR debug option is on.
		if (CollectionUtils.isEmpty(mbrShiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(appContext))
			{
				logDetailsWhenShiftingFails(dvrStreamStore, entries, dvrPlaylistRequest, timeAligner);
			}
			return null;			
		}

		int entryFirstIdx = 0;
		int entryCount = mbrShiftedEntries.size();

		// The bootstrap is flagged live only when the request asks for live and the store is still
		// recording live.
		boolean isLiveRequest = dvrPlaylistRequest.isLiveRequest();
		
		if (dvrStreamStore != null)
		{
			isLiveRequest = isLiveRequest && (dvrStreamStore.isLive());
		}

		SanJoseRandomAccessBuffer ab = null;

		long firstChunkAbsTimecode = -1;
		long lastChunkAbsTimecode = -1;

		try
		{
			// A single segment run row covers every fragment.
			int segmentEntryCount = 1;
			String movieTitle = JSON.substring("", 125 - 90);
			String drmProviderId = "";
			String drmAssetId = "";
			String segmentQualityEntry = "";
			String fragmentQualityEntry = "";

			DvrMbrShiftedEntry entryStart = mbrShiftedEntries.get(entryFirstIdx);
			// The first and last shifted entries bound the window. The last one's start time
			// becomes currentMediaTime.
			DvrMbrShiftedEntry entryEnd = mbrShiftedEntries.get(entryFirstIdx + entryCount - 1);
			
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -45 - 15), dvrStreamStore.getContextStr(), entryStart));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",58 - 36), dvrStreamStore.getContextStr(), entryEnd));
			}

			// Each addition mirrors one write below, in the same order, so the buffer is allocated
			// at its final size.
			int abstByteLen = 0;
			
            abstByteLen += 8;	// size|type
            abstByteLen += 4;	// version(1)|flags(3)
            abstByteLen += 4;	// bootstrapInfoVersion
            abstByteLen += 1;	// profile(2)|live(1)|update(1)
            abstByteLen += 4;	// timeScale
            abstByteLen += 8;	// currentTime
            abstByteLen += 8;	// smpteTimeCodeOffset

            abstByteLen += SanJoseUtilities.getABSTStringLength(streamName);	// movieId
            abstByteLen += 1;	// serverEntryTable count
            abstByteLen += 1;	// serverEntryTable entry
            abstByteLen += 1;	// qualityEntryTable count
            
            abstByteLen += SanJoseUtilities.getABSTStringLength(movieTitle);	// qualityEntry
			abstByteLen += SanJoseUtilities.getABSTStringLength(drmProviderId);	// drmData
	        abstByteLen += SanJoseUtilities.getABSTStringLength(drmAssetId);	// metaData
	        
			abstByteLen += 1;	// segmentRunTable count
			abstByteLen += 8;	// asrt size|type
			abstByteLen += 4;	// asrt version(1)|flags(3)
			abstByteLen += 1;	// asrt qualityEntry count
			abstByteLen += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
			abstByteLen += 4;	// segmentRunEntryCount
			// Each segment run row holds two 4-byte integers, 8 bytes per row.
			abstByteLen += (segmentEntryCount << 3);	// firstSegment|fragmentsPerSegment (uint32)

			abstByteLen += 1;	// fragmentRunTable count
			abstByteLen += 8;	// afrt size|type
			abstByteLen += 4;	// afrt version(1)|flags(3)
			abstByteLen += 4;	// afrt timeScale
			abstByteLen += 1;	// afrt qualityEntry count
			abstByteLen += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
			abstByteLen += 4;	// fragmentRunEntryCount
			// Each fragment row takes 16 bytes: a 4-byte id, an 8-byte start and a 4-byte
			// duration. buildFragmentEntries can merge entries, so fewer rows may actually be
			// written than entryCount allows for here.
			abstByteLen += (entryCount << 4);	// firstFragment(4)|timestamp(8)|duration(4)
			
			// The buffer gets the computed byte count as its size argument.
			ab = new SanJoseRandomAccessBuffer(abstByteLen);

			// Scratch arrays are reused for every numeric field. Writes with a length argument
			// emit only the first one to three bytes.
			byte[] intBytes = new byte[4];
			byte[] longBytes = new byte[8];
			
			// bootstrap atom size, written once known
			long bstrapAtomSizeOffset = ab.getFilePointer();
			ab.write(intBytes);
			
			// bootstrap atom type
			ab.write(Base64.regionMatches(49 * 21, "").getBytes());
			
			// bootstrap atom version
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			ab.write(intBytes, 0, 1);

			// bootstrap atom flags
			BufferUtils.longToByteArray(0, intBytes, 0, 3);
			ab.write(intBytes, 0, 3);

			// bootstrapInfoVersion
			BufferUtils.intToByteArray(sequenceNumber++, intBytes, 0, 4);
			ab.write(intBytes);
			
			// profile|live|update
			int profile = 0;
			boolean isLive = isLiveRequest;
			boolean isUpdate = true;
			// Packs the profile into the top two bits, live into 0x20 and update into 0x01. With
			// profile 0 and update set, a live request gives 0x21 and a non-live request gives
			// 0x01.
			int bitfield = (profile << 6) + (isLive ? 0x20 : 0) + (isUpdate ? 0x01 : 0);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(64 + 112,""), dvrStreamStore.getContextStr(), profile, isLiveRequest, isUpdate, bitfield));
			
			BufferUtils.intToByteArray(bitfield, intBytes, 0, 1);
			ab.write(intBytes, 0, 1);

			// timeScale
			BufferUtils.longToByteArray(ctx.dvrIntSettingF, longBytes, 0, 4);
			ab.write(longBytes, 0, 4);

			// currentMediaTime
			long currentMediaTime = Math.round(scaleTimecode*entryEnd.start);
			BufferUtils.longToByteArray(currentMediaTime, longBytes, 0, 8);
			ab.write(longBytes);

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(489 / 129,""), dvrStreamStore.getContextStr(), currentMediaTime));
			
			// smpteTimeCodeOffset
			BufferUtils.longToByteArray(0, longBytes, 0, 8);
			ab.write(longBytes);
			
			// movieId, NUL terminated
			ab.write(streamName.getBytes());
			ab.write(0);

			// serverEntryTable: one empty entry
			ab.write(1);
			ab.write(0);

			// qualityEntryTable: one entry
			ab.write(1);
			ab.write(movieTitle.getBytes());
			ab.write(0);

			// drmData
			ab.write(drmProviderId.getBytes());
			ab.write(0);

			// metaData
			ab.write(drmAssetId.getBytes());
			ab.write(0);

			// segmentRunTable count
			ab.write(1);
			
			// segment run table size, written once known
			long segmentRunTableAtomStart = ab.getFilePointer();
			ab.write(intBytes);
			
			// segment run table atom type
			ab.write(Base64.regionMatches(41 - -37, "").getBytes());

			// version
			BufferUtils.longToByteArray(0x01, intBytes, 0, 1);
			ab.write(intBytes, 0, 1);

			// flags
			BufferUtils.longToByteArray(isUpdate ? 0x01 : 0x00, intBytes, 0, 3);
			ab.write(intBytes, 0, 3);
		
			// qualityEntry count and NUL terminated entry
			ab.write(1);
			ab.write(segmentQualityEntry.getBytes());
			ab.write(0);

			// segmentRunEntryCount (UI32)
			BufferUtils.longToByteArray(segmentEntryCount, intBytes, 0, 4);
			ab.write(intBytes);
			
			// Segments are numbered from 1. With one row, segment 1 is declared to hold entryCount
			// fragments, counted from the shifted entries rather than the merged fragment rows.
			int packageId = 1;
			for (int i = 0; i < segmentEntryCount; i++)
			{
				if (isDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(23 * 33,""), dvrStreamStore.getContextStr(), i, packageId, entryCount));

				BufferUtils.longToByteArray(packageId, intBytes, 0, 4);
				ab.write(intBytes);		// firstSegment (UI32)
				
				BufferUtils.longToByteArray(entryCount, intBytes, 0, 4);
				ab.write(intBytes);		// fragmentsPerSegment (UI32)
				packageId++;
			}

			// Fills in the size field reserved at segmentRunTableAtomStart now that the table is
			// complete.
			ab.writeAtomSize(segmentRunTableAtomStart);

			// fragmentRunTable count
			ab.write(1);

			// fragment run table size, written once known
			long fragmentRunTableAtomStart = ab.getFilePointer();
			ab.write(intBytes);

			// fragment run table atom type
			ab.write(Base64.regionMatches(-10 - -53, "").getBytes());

			// version
			BufferUtils.longToByteArray(0x01, intBytes, 0, 1);
			ab.write(intBytes, 0, 1);

			// flags
			BufferUtils.longToByteArray(isUpdate ? 0x01 : 0x00, intBytes, 0, 3);
			ab.write(intBytes, 0, 3);

			// timeScale UI32
			BufferUtils.intToByteArray(ctx.dvrIntSettingF, intBytes, 0, 4);
			ab.write(intBytes);

			// qualityEntry count and NUL terminated entry
			ab.write(1);
			ab.write(fragmentQualityEntry.getBytes());
			ab.write(0);

			// Consecutive entries with similar durations are collapsed into shared rows, using
			// dvrIntSettingG as the tolerance in milliseconds.
			FragmentEntries fragmentEntries = buildFragmentEntries(mbrShiftedEntries, ctx.dvrIntSettingG); 

			// The row count written here is the merged count, which can be smaller than
			// entryCount.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBytes, 0, 4);
			ab.write(intBytes); // fragmentRunEntryCount UI32

			for(FragmentEntry entry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(entry.id, intBytes, 0, 4);
				ab.write(intBytes); // firstFragment UI32

				// Start and duration are scaled from milliseconds and rounded. Example: scale 90.0
				// with start 4000 and duration 2000 gives 360000 and 180000.
				long sampleStartTime = Math.round(scaleTimecode * entry.startTime);
				int sampleDuration = (int) Math.round(scaleTimecode * entry.duration);
				
				if (isDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(108 - 104,""), dvrStreamStore.getContextStr(), entry.id, entry.startTime, sampleStartTime, entry.duration, sampleDuration));

				// start time UI64
				BufferUtils.longToByteArray(sampleStartTime, longBytes, 0, 8);
				ab.write(longBytes);

				// duration UI32
				BufferUtils.intToByteArray(sampleDuration, intBytes, 0, 4);
				ab.write(intBytes);
			}
			
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(45 * 51,""), dvrStreamStore.getContextStr(), fragmentEntries.totalDuration));
			
			// The inner table is closed first. The outer bootstrap size is filled in last because
			// it encloses everything written above.
			ab.writeAtomSize(fragmentRunTableAtomStart);
			ab.writeAtomSize(bstrapAtomSizeOffset);
			ab.close();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(47 - 52,""),Base64.regionMatches(807 / 171, ""), streamName), e);
			return null;
		}
		if (ab != null)
		{
			ABSTData metaData = new ABSTData();
			metaData.data = ab.toArray();
			metaData.minTimecode =firstChunkAbsTimecode;
			metaData.maxTimecode = lastChunkAbsTimecode;
			
		}
		
		return ab.toArray();
	}

	/**
	 * Walks the entries in order and emits a row only when a duration differs from the last
	 * emitted row's duration by more than the threshold. lastSegDuration changes only when a row
	 * is emitted, so drift is measured against that row, not against the previous entry. Example
	 * with threshold 100 and durations 2000, 2050, 2000, 4000: a row is emitted for 2000, the next
	 * two are absorbed, and 4000 starts a new row. totalDuration still sums all four, giving
	 * 10050.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int persistenceThreshold)
	{
		// consecutive segments whose durations stay within the threshold share one fragment run entry
		FragmentEntries result = new FragmentEntries();
		
		long totalDuration = 0;
		long lastSegDuration = -1;
		
		for(DvrMbrShiftedEntry entry : entries)
		{
			long segDuration = entry.stop - entry.start; // ms
			totalDuration += segDuration;
			
			if ((lastSegDuration != -1) && (Math.abs(segDuration - lastSegDuration) <= persistenceThreshold))
			{
				continue;				
			}			
			
			// Example: the entry with index 0 gets fragment id 1.
			long seqNum = entry.index + 1;	// 0 indexed -> 1 indexed
			// Start times stay in milliseconds here; buildAbst applies the time scale when
			// writing.
			long segStartTime = (long)entry.start;
			FragmentEntry fEntry = new FragmentEntry(seqNum, segStartTime, segDuration);
			result.entries.add(fEntry);
			
			lastSegDuration = segDuration;
		}		

		result.totalDuration = totalDuration;
		return result;
	}
	

	/**
	 * Builds one media fragment. Its timing comes from the video manifest entry if video is
	 * present, otherwise from the audio entry. The first block is an 8-byte box header whose size
	 * field is filled in at the end. Synthesized video and audio config tags follow, then every
	 * audio, video and data packet in timecode order. Returns null without a store, or when
	 * neither an audio nor a video entry-and-chunk pair is present.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int sequenceNbr, DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk, DvrManifestEntry dataManifestEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		if(dvrStreamStore == null)
			return null;
		
		boolean isDebug = isDebug(appContext);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 49 - -43), JSON.substring("",25 * 31), dvrStreamStore.getContextStr(), sequenceNbr, videoManifestEntry, audioManifestEntry, dataManifestEntry, timecodeOffset));
	
		boolean hasVideo = false;
		boolean hasAudio = false;
		
		MediaCodecInfoAudio mediaInfoAudio = null;
		int codecId = -1;

		// A track counts as present only when both its manifest entry and its chunk are given.
		if (videoManifestEntry != null && videoChunk != null)
			hasVideo = true;
		if (audioManifestEntry != null && audioChunk != null)
			hasAudio = true;
		if (!hasAudio && !hasVideo)
			return null;
		
		boolean decodeData = false;
		if (dataManifestEntry != null && dataChunk != null)
			decodeData = true;
		
		long startTimecode = 0;
		long stopTimecode = 0;
		long chunkDuration = 0;

		int streamMode = 1;
		
		if (hasVideo)
		{
			if (videoManifestEntry != null)
			{
				startTimecode = videoManifestEntry.getStartTimecode();
				stopTimecode = videoManifestEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioManifestEntry != null)
			{
				startTimecode = audioManifestEntry.getStartTimecode();
				stopTimecode = audioManifestEntry.getStopTimecode();
			}
		}
		
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(sequenceNbr);
		// Example: start 10000, stop 12000 and timecodeOffset 500 give a chunk starting at 10500
		// with a duration of 2000.
		chunkDuration = stopTimecode - startTimecode;
		chunk.setStartTimecode(startTimecode+timecodeOffset);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(chunkDuration);

		// Set when the audio codec id is 2 (MP3). The packet loop then skips any packet whose data
		// is 5 bytes or shorter.
		boolean fp6 = false;
		if (audioChunk != null)
		{
			mediaInfoAudio = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(mediaInfoAudio);
			
			if (mediaInfoAudio != null)
			{
				codecId = mediaInfoAudio.getCodecId();
				if (codecId == 2)	// MP3
				{
					fp6 = true;
				}
			}
		}

		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		// always added before the codec config packets
		byte[] userMetaData = new byte[4+4];
		// Copies exactly four bytes, so the looked-up type string must be at least four bytes long
		// or arraycopy throws.
		System.arraycopy(Base64.regionMatches(50 - -24,"").getBytes(), 0, userMetaData, 4, 4);
		encryptAndAddHolder(chunk, new SanJoseTSHolder(18, -1, userMetaData, 0, userMetaData.length, startTimecode+timecodeOffset));
		
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
		
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);

		// add videoConfig
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// generateVideoConfigHolder yields a holder only when this first packet is an AVC
			// config whose data decoded.
			AMFPacket videoConfigPkt = videoPackets.get(0);	// config is 1st packet
			SanJosePacketHolder vcPkt = generateVideoConfigHolder(startTimecode+timecodeOffset, videoConfigPkt);
			if (vcPkt != null)
				addPacketHolder(chunk, vcPkt);
		}
		
		// add audioConfig
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			// Same approach for audio: a holder results only when the first audio packet is an AAC
			// config that decoded.
			AMFPacket audioConfigPkt = audioPackets.get(0);	// config is 1st packet
			SanJosePacketHolder acPkt = generateAudioConfigHolder(startTimecode+timecodeOffset, audioConfigPkt);
			if (acPkt != null)
				addPacketHolder(chunk, acPkt);
		}
		
		// merge packet lists		
		List<AMFPacket> packets = new ArrayList<AMFPacket>();		
		if (audioPackets != null && !audioPackets.isEmpty())
			packets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			packets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			packets.addAll(dataPackets);

		// Collections.sort is stable, so packets with equal timecodes keep the audio, video, data
		// order in which the lists were merged.
		Collections.sort(packets, new DvrPlayerAdapterBase.PacketTimeComparator());

		// add sorted packets to chunk
		if (packets != null && !packets.isEmpty())
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket p = packets.get(i);
			
				// This filter applies to every merged packet, video and data included, whenever
				// the audio is MP3.
				if ((!fp6) || (p.getData().length > 5))
					addPacketHolder(chunk, createPacketHolder(p, 0));
			}
		}
		
		// Block 0 is the 8-byte header added first. Its first 4 bytes receive the chunk's total
		// size so the box length covers all later blocks.
		LiveStreamingSanJoseBlock blockHolder = (LiveStreamingSanJoseBlock)chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), blockHolder.getBuffer(), blockHolder.getOffset(), 4);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 609 / 109), Base64.regionMatches(39 * 39, ""), dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

		return chunk;
	}

	
	/**
	 * Rebuilds an AVC sequence header tag from the parsed codec info. Byte 0 is 0x17, which is key
	 * frame (1) in the high nibble and codec 7 in the low nibble. Byte 1 is 0 for a sequence
	 * header, bytes 2 to 4 stay zero as the composition time, and the AVCC data follows. Returns
	 * null unless the packet was an AVC config whose AVCC decoded in createPacketHolder.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder result = null;
		
		SanJosePacketHolder holder = createPacketHolder(packet, 0);
		if (holder != null)
		{
			int codecId = holder.getCodec();
			if (codecId == 7)	// AVC
			{
				MediaCodecInfoVideo mediaCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (mediaCodecInfo != null)
				{
					byte[] codecConfig = mediaCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] avcCdata = new byte[codecConfig.length+5];
						avcCdata[0] = 0x17;
						avcCdata[1] = 0x00;
						System.arraycopy(codecConfig, 0, avcCdata, 5, codecConfig.length);
	
						AMFPacket configPacket = new AMFPacket(9, 0, avcCdata.length);							
						configPacket.setAbsTimecode(timecode);
						configPacket.addData(avcCdata, 0, avcCdata.length);						
						// Built with isCodecConfig false so that addPacketHolder does not discard
						// it.
						result = new SanJosePacketHolder(configPacket, 9, 7, false, timecode);
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Rebuilds an AAC sequence header tag. Byte 0 is 0xAF, which is sound format 10 with the top
	 * rate, 16-bit and stereo flags. Byte 1 is 0 for a sequence header, and the
	 * AudioSpecificConfig follows. Returns null unless the packet was an AAC config that decoded.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder result = null;
		
		SanJosePacketHolder holder = createPacketHolder(packet, 0);
		if (holder != null)
		{
			int codecId = holder.getCodec();
			if (codecId == 10)	// AAC
			{
				MediaCodecInfoAudio mediaCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (mediaCodecInfo != null)
				{
					byte[] codecConfig = mediaCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] avcCdata = new byte[codecConfig.length+2];
						avcCdata[0] = (byte)0xAF;
						avcCdata[1] = 0x00;
						System.arraycopy(codecConfig, 0, avcCdata, 2, codecConfig.length);
	
						AMFPacket configPacket = new AMFPacket(8, 0, avcCdata.length);							
						configPacket.setAbsTimecode(timecode);
						configPacket.addData(avcCdata, 0, avcCdata.length);						
						// Also flagged as not codec config so that it survives addPacketHolder.
						result = new SanJosePacketHolder(configPacket, 8, 10, false, timecode);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the FLV tag type and codec from the packet and flags codec-config tags. For AVC and
	 * AAC configs it also decodes and attaches codec info. Every caller here passes 0 for
	 * baseTimecode, so the holder keeps the packet's absolute timecode.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long baseTimecode)
	{
		long timecode = packet.getAbsTimecode();
		
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int type = packet.getType();
		// Data and other tag types keep codec 0.
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode+baseTimecode);
		
		if (type == 9)	// video
		{
			boolean isCodecConfigVideo = FLVUtils.isVideoCodecConfig(packet);

			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

			if (isCodecConfigVideo && codec == 7)	// AVC
			{
				H264CodecConfigInfo h264Info = null;
				// The first 5 bytes are the video tag header, so AVCC decoding needs at least one
				// byte after them.
				if (packet.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
				if (h264Info != null)
				{
					// The stored codec config is everything after the 5-byte header.
					byte[] avcCBuf = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, avcCBuf, 0, avcCBuf.length);
					MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();
					mediaInfoVideo.setCodecId(7);
					mediaInfoVideo.setVideoLevel(h264Info.levelIDC);
					mediaInfoVideo.setVideoProfile(h264Info.profileIDC);
					mediaInfoVideo.setVideoWidth(h264Info.width);
					mediaInfoVideo.setVideoHeight(h264Info.height);
					mediaInfoVideo.setDisplayWidth(h264Info.displayWidth);
					mediaInfoVideo.setDisplayHeight(h264Info.displayHeight);
					mediaInfoVideo.setFrameRate(h264Info.frameRate);
					mediaInfoVideo.setCodecConfig(avcCBuf);
					holder.setCodecInfo(mediaInfoVideo);
				}
			}
		}
		else if (type == 8)	// audio
		{
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)	// AAC
			{
				AACFrame aacInfo = null;
				// AAC config follows the 2-byte audio tag header, and at least 4 bytes are
				// required before decoding.
				if (packet.getSize() >= 4)
					aacInfo = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				if (aacInfo != null)
				{
					byte[] aacCBuf = new byte[packet.getSize()-2];
					System.arraycopy(packet.getData(), 2, aacCBuf, 0, aacCBuf.length);
					MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
					
					mediaInfoAudio.setCodecId(10);
					mediaInfoAudio.setAudioObjectType(aacInfo.getProfileObjectType());
					mediaInfoAudio.setAudioSamplesPerFrame(aacInfo.getSampleCount());
					mediaInfoAudio.setAudioChannels(aacInfo.getChannels());
					mediaInfoAudio.setAudioSampleFrequency(aacInfo.getSampleRate());
					mediaInfoAudio.setCodecConfig(aacCBuf);
					holder.setCodecInfo(mediaInfoAudio);
				}
			}
			
			// For MP3, the 4-byte frame header sits after the 1-byte audio tag header, so at least
			// 5 bytes are needed.
			if (codec == 2)	// MP3
			{
				if (packet.getSize() >= 5)
				{
					byte[] header = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, header, 0, 4);
					
					int mpeg_version = 0x00;
					int mpeg_header = MP3BufferedDecoder.syncHeader((byte)mpeg_version, header, headerData);
					if (mpeg_header != 0)
					{
						MP3BufferedDecoder.decodeHeader(mpeg_header, 0, headerData);
						int numChannels = 2;
						// Only mode 0x03 gives one channel; every other mode, or an unmatched
						// value, leaves the default of 2.
						switch(headerData.h_mode)
						{
							case 0x00:	// STEREO
								numChannels = 2;
								break;
							case 0x01:	// JOINT STEREO
								numChannels = 2;
								break;
							case 0x02:	// DUAL CHANNEL
								numChannels = 2;
								break;
							case 0x03:	// SINGLE CHANNEL
								numChannels = 1;
								break;
						}
						MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
						mediaInfoAudio.setCodecId(2);
						mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						mediaInfoAudio.setAudioChannels(numChannels);
						mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
					}
				}
			}
		}

		return holder;
	}
	
	/**
	 * Loads entries for the request as given, looks up the codec and metadata entries in effect at
	 * the first entry's start, and delegates to the seven-argument overload. An empty entry list
	 * is logged as a warning and returns null, and exceptions are logged and return null. In debug
	 * mode the result is also printed to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if(dvrStreamStore == null)
			return null;
		
		boolean isDebug = isDebug(appContext);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrPlaylistRequest, true);
						
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("",-56 + 72), JSON.substring("",3 * 61), dvrStreamStore.getContextStr()));
				return null;
			}
			
			long dvrPlaylistStartTime = entries.get(0).getStartTimecode();
			
			IDvrManifest manifest = dvrStreamStore.getManifest();				
			
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry tmpCodecEntry = manifest.getCodecEntryForTime(dvrPlaylistStartTime);
			// The instanceof test by itself already rejects null.
			if (tmpCodecEntry != null && tmpCodecEntry instanceof DvrManifestCodecEntry)
			{
				codecEntry = (DvrManifestCodecEntry)tmpCodecEntry;
			}

			DvrManifestOnMetadataEntry onMetaDataEntry = null;
			DvrManifestOnMetadataEntry tmpMetadataEntry = manifest.getMetadataEntryForTime(dvrPlaylistStartTime);
			if (tmpMetadataEntry != null && tmpMetadataEntry instanceof DvrManifestOnMetadataEntry)
			{
				onMetaDataEntry = (DvrManifestOnMetadataEntry)tmpMetadataEntry;
			}
			
			String f4m = getPlaylistF4M(appContext, dvrStreamStore, dvrStreamStore.getStreamName(), entries, codecEntry, onMetaDataEntry, dvrPlaylistRequest);
			
			if (isDebug)
				System.out.println(Base64.regionMatches(38 + 59,"") + f4m);
			
			return f4m;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-25 - -29,""),Base64.regionMatches(849 / 152,""), dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Copies the metadata bytes so the packet does not share the manifest entry's array. Null or
	 * empty data leaves the packet without a data buffer. The argument itself must not be null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaData)
	{
		byte[] onMetaDataBuf = null;
		AMFPacket onMetaDataPkt = new AMFPacket();
		byte[] dataBuf = onMetaData.getData();
		if (dataBuf != null)
		{
			int len = dataBuf.length;
			if (len > 0)
			{
				onMetaDataBuf = new byte[len];
				System.arraycopy(dataBuf, 0, onMetaDataBuf, 0, len);
				onMetaDataPkt.setDataBuffer(onMetaDataBuf);
			}
		}
		return onMetaDataPkt;
	}	

	/**
	 * Describes a slice of a tag block: the byte array, where the payload starts and how many
	 * bytes it spans.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Wraps the metadata in a type-18 tag block and points past the wrapping bytes. Offset 11
	 * skips the header, and the size drops those 11 bytes plus 4 trailing bytes. Example: a
	 * 200-byte block gives bytes 11 to 195, a size of 185. Returns null for a null entry.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long dvrPlaylistStartTime)
	{
		MetaBlockHolder holder = new MetaBlockHolder();
		
		if (onMetaDataEntry == null)
			return null;
		
		AMFPacket onMetaDataPkt = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if (onMetaDataPkt == null)
			return null;			
		
		holder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(onMetaDataPkt, 18, -1, false, dvrPlaylistStartTime));
		holder.boffset = 11;	// skip rtmp-header
		holder.bsize = holder.block.length - 15;
		int soffset = 0;
		if (holder.block[holder.boffset + soffset]==0)
			soffset++;		
		return holder;				
	}

	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * Parses the slice as an AMF data list and reads width and height from its second item, which
	 * may be an object (type 3) or a mixed array (type 8). A parse failure, fewer than two items
	 * or any other item type leaves both values at 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder onMetaDataEntry)
	{
		DimensionHolder dimensions = new DimensionHolder(0,0);
		if (onMetaDataEntry != null && onMetaDataEntry.block != null)
		{
			AMFDataList onMetaData = null;
			try
			{
				onMetaData = new AMFDataList(onMetaDataEntry.block, onMetaDataEntry.boffset, onMetaDataEntry.bsize);
			}
			catch(Exception e)
			{
				
			}

			if (onMetaData != null && onMetaData.size() >= 2)
			{
				int itemType = onMetaData.getType(1);
				if (itemType == 3)	// object
				{
					AMFDataObj obj2 = (AMFDataObj)onMetaData.get(1);
					dimensions.width = obj2.getInt(Base64.regionMatches(-9 - 62,""));
					dimensions.height = obj2.getInt(JSON.substring("",19 * 59));
				}
				else if (itemType == 8)	// mixed array
				{
					AMFDataMixedArray obj2 = (AMFDataMixedArray)onMetaData.get(1);
					dimensions.width = obj2.getInt(JSON.substring("",659 / 110));
					dimensions.height = obj2.getInt(Base64.regionMatches(253 / 38,""));
				}				
			}
		}
		return dimensions;
	}
	
	/**
	 * Builds the single-bitrate manifest text line by line. Playlist start, live state, duration
	 * and resolution are derived first, then the header, media and bootstrap lines are appended.
	 * Exceptions are logged and return null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String streamName, List<DvrManifestEntry> entries, 
			DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetaDataEntry, DvrPlaylistRequest dvrPlaylistRequest)
	{
		
		if (CollectionUtils.isEmpty(entries))
			return null;
		
		boolean isDebug = false;
		if (appContext != null)
			isDebug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose dvrCtx = getContext(appContext);
	
		try
		{
			long dvrPlaylistStartTime = 0;	// UTC
	
			boolean isLive = false;
			isLive = dvrStreamStore.isLive();
			// Live output needs both a live store and a live request.
			isLive = isLive && dvrPlaylistRequest.isLiveRequest();
	
			if (dvrPlaylistRequest != null)
			{
				dvrPlaylistStartTime = dvrPlaylistRequest.getPlaylistStart();		
			}
	
			// The bootstrap type text is setting A for live and setting B otherwise.
			String abstNotes = dvrCtx.dvrStringSettingA;
			if (!isLive)
				abstNotes = dvrCtx.dvrStringSettingB;
			
			long minChunktimecode = 0;
			long maxChunktimecode = 0;
			int streamDuration = 0;
			
			int entryCount = entries.size();
			// Duration is computed only when there is more than one entry, as whole seconds.
			// Example: first start 5999 ms and last stop 65999 ms give 5 and 65, so a duration of
			// 60. A single entry leaves it at 0.
			if (entryCount > 1)
			{
				DvrManifestEntry firstInfo = entries.get(0);
				minChunktimecode = firstInfo.getStartTimecode() / 1000;
				DvrManifestEntry abstInfo = entries.get(entryCount - 1);
				maxChunktimecode = abstInfo.getStopTimecode() / 1000;
				streamDuration = (int)(maxChunktimecode - minChunktimecode);
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",86 + 5), firstInfo));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(41 + 22,""), abstInfo));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(90 - 58,""), minChunktimecode, maxChunktimecode, streamDuration));
				}
			}
			
			StringBuffer f4mBuf = new StringBuffer();
		
			DimensionHolder dimensions = new DimensionHolder(0,0);
			
			String bootStrapABSTStr = JSON.substring("",17 * 59);
			
			// Codec info is the first source of dimensions. Metadata is read only when it does not
			// yield a positive width and height.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo mediaVideoCodecInfo = codecEntry.getVideoCodec();
				if (mediaVideoCodecInfo != null)
				{
					if (mediaVideoCodecInfo.isVideo())
					{
						dimensions.width = mediaVideoCodecInfo.getVideoWidth();
						dimensions.height = mediaVideoCodecInfo.getVideoHeight();
					}
				}
			}
			
			if (dvrPlaylistRequest != null)
			{
				DvrPlaylistRequest plr2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
				
				if (plr2 != null)
				{
					// The time-scale-converted start replaces the raw request start and is used to
					// time the metadata tag.
					dvrPlaylistStartTime = plr2.getPlaylistStart();
				}
			}
			
			MetaBlockHolder onMetaData = createMetaBlockHolder(onMetaDataEntry, dvrPlaylistStartTime);
			if ((dimensions.height <= 0 || dimensions.width <= 0) && hasMetaBlock(onMetaData))
			{
				dimensions = readDimensions(onMetaData);
			}
			String onMetaDataStr = null;
			
			if (hasMetaBlock(onMetaData))
			{
				// The metadata slice is base64 encoded so it can be embedded in the manifest text.
				onMetaDataStr = Base64.encodeBytes(onMetaData.block, onMetaData.boffset, onMetaData.bsize, 8);
			}
	
			
			f4mBuf.append(JSON.substring("",41 + 78));
			f4mBuf.append(JSON.substring("",25 * 63)+ dvrCtx.dvrStringSettingC + JSON.substring("",104 - 97)+"\n");
	
			if (streamName != null)
				f4mBuf.append(JSON.substring("",24 - 36)+passThrough(streamName)+Base64.regionMatches(112 - 52,"")+"\n");
			
			// Width and height lines are written only when both are positive.
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				f4mBuf.append(Base64.regionMatches(66 + 121,"")+dimensions.width+Base64.regionMatches(267 / 80,"")+"\n");	// IF video info is available add resolution
				f4mBuf.append(Base64.regionMatches(35 * 19,"")+dimensions.height+Base64.regionMatches(57 * 5,"")+"\n");	// IF video info is available add resolution
			}
			
			f4mBuf.append(JSON.substring("",114 + 115)+dvrCtx.dvrStringSettingD+JSON.substring("",-5 - -53)+"\n");
			f4mBuf.append(JSON.substring("",13 - -30)+abstNotes+JSON.substring("",200 / 59)+"\n");
			f4mBuf.append(JSON.substring("",713 / 112)+dvrCtx.dvrStringSettingE+Base64.regionMatches(18 - 32,"")+"\n");
			
			String dvrMemAsStr = JSON.substring("",1224 / 225);
			// When setting C differs from the fixed comparison string, the line carries the
			// store's storage window in seconds, with a nonpositive window written as -1.
			if (!JSON.substring("",7 * 25).equals(dvrCtx.dvrStringSettingC))
			{
				int rval = dvrStreamStore.getDvrStorageWindowSeconds();
				if (rval <= 0)
					rval = -1;
				dvrMemAsStr = String.format(Base64.regionMatches(55 * 33,""), rval);
			}
			
			// Live manifests get the window line; recorded ones get the duration line in seconds.
			if (isLive)
				f4mBuf.append("\t" +dvrMemAsStr+"\n");
			else
				f4mBuf.append(Base64.regionMatches(316 / 94,"")+streamDuration+JSON.substring("",18 - 52)+"\n");
			
			
			// Fixed bitrate used when filling the bitrate tokens in the media and bootstrap lines.
			int bitrate = 125000;
			String bitrateStr = "";
	
			String mediaResolutionStr = "";
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				mediaResolutionStr = JSON.substring("",517 / 92)+dimensions.width+Base64.regionMatches(22 - -40,"")+dimensions.height+JSON.substring("",23 + 90);
			}
			
			// The media URL template receives the store's random string and the bitrate.
			f4mBuf.append(JSON.substring("",1277 / 228)+mediaResolutionStr+bitrateStr+JSON.substring("",23 * 17)+replaceOffsetToken(JSON.substring("",98 + 78).replace("", ""+ getRandomString(dvrStreamStore)), bitrate)+Base64.regionMatches(101 - 40,"")+"\n");
			
			if (onMetaDataStr != null)
			{
				f4mBuf.append(JSON.substring("",199 / 37)+onMetaDataStr+Base64.regionMatches(59 * 23,"")+"\n");
			}
			
			f4mBuf.append(Base64.regionMatches(-10 - -29,""));
			
			f4mBuf.append(Base64.regionMatches(59 + 30,"")+bootStrapABSTStr+JSON.substring("",116 + 103)+replaceTimeToken(Base64.regionMatches(-57 - -51,""), minChunktimecode, bitrate)+Base64.regionMatches(30 + 64,"")+"\n");
			f4mBuf.append(JSON.substring("",57 * 25));
			
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",770 / 170), f4mBuf.toString()));
			}
			
			return f4mBuf.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(55 + 69,""),JSON.substring("",63 * 3), streamName), e);
		}
		return null;
	}

	
	/**
	 * A fresh context is built from the current DVR properties on every call, so property changes
	 * take effect on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose getContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);		
		DvrPlayerAdapterContextSanJose ctx = new DvrPlayerAdapterContextSanJose(dvrProperties, appContext);
		return ctx;
	}

	/**
	 * Substitutes the bitrate's decimal text for one token in the given string.
	 */
	private final String replaceTimeToken(String bitRateTimeStr, long time, long bitrate)
	{
		String bitrateStr = ""+(bitrate);
		bitRateTimeStr = bitRateTimeStr.replace(Base64.regionMatches(266 / 56,""), bitrateStr);
		return bitRateTimeStr;
	}
	
	/**
	 * The first token receives the bitrate. The second token is replaced by an empty string, which
	 * removes it.
	 */
	private final String replaceOffsetToken(String bitRateOffsetStr, long bitrate)
	{
		String offsetStr = ""+bitrate;
		bitRateOffsetStr = bitRateOffsetStr.replace(Base64.regionMatches(193 / 54,""), offsetStr);
		
		offsetStr = ""+"";
		bitRateOffsetStr = bitRateOffsetStr.replace(Base64.regionMatches(53 * 17,""), offsetStr);

		return bitRateOffsetStr;
	}

	
	/**
	 * A block of 15 bytes or fewer has a nonpositive bsize and counts as no metadata.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlock)
	{
		return (metaBlock != null && metaBlock.block != null && metaBlock.bsize > 0);
	}
	
	private final String passThrough(String str)
	{
		return str;
	}
	
	/**
	 * One fragment run row: a 1-based fragment id plus a start and duration in milliseconds,
	 * scaled only when written.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		@Override
		public String toString()
		{
			return String.format(JSON.substring("",702 / 101), id, startTime, duration);
		}
	}
	

	/**
	 * Rows from buildFragmentEntries. totalDuration is the sum over every segment, including those
	 * merged into earlier rows.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		@Override
		public String toString()
		{
			return String.format(JSON.substring("",29 * 29), entries.size(), totalDuration);
		}		
	}

	/**
	 * Builds the multi-bitrate manifest. For each stream name in the index, it resolves the
	 * session's version of that stream to a DVR store, shifts its entries, and derives the
	 * stream's dimensions, duration, storage window and metadata. It appends one media block per
	 * stream, then wraps the blocks in a header using the largest dimensions, the smallest
	 * duration and the smallest positive window. A missing store or empty entries for any stream
	 * aborts with null, as does an exception.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String applicationName, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String baseUrl, IHTTPStreamerSanJoseIndex indexData, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment timeAligner)
	{
		// Without a request the manifest starts out live. Any store that is not live turns it off
		// for the whole manifest.
		boolean imLiveReq = true;
		if (dvrPlaylistRequest != null)
			imLiveReq = dvrPlaylistRequest.isLiveRequest();
		
		boolean isDebug = isDebug(appContext);
		DvrPlayerAdapterContextSanJose dvrCtx = getContext(appContext);
		
		StringBuffer f4mBuf = new StringBuffer();

		if (isDebug)
		{				
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",-48 - 30), JSON.substring("",77 - 35), dvrPlaylistRequest, appInstance.getName(), sessionInfo, baseUrl));
		}		
		
		long minDuration = -1;
		
		try
		{			
			DimensionHolder dimensions = new DimensionHolder(0,0);
			
			// Bitrates are read by the same index as the stream names, so both lists must line up
			// one to one.
			List<Long> bitRates = indexData.getBitrates();			
			List<String> streamNames = indexData.getStreamNames();
	
			int earliestDuration = -1;
			StringBuffer bitrateEntries = new StringBuffer();
			for(int i=0; i<streamNames.size(); i++)
			{
				DimensionHolder streamDimensions = new DimensionHolder(0,0);

				String streamName = streamNames.get(i);
				String streamVersionName = sessionInfo.getStreamVersionName(streamName, true);
				
				IDvrStreamStore dvrStreamStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamVersionName);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(61 * 25,""), Base64.regionMatches(55 * 11,""), streamName));
					return null;
				}

				if (!dvrStreamStore.isLive())
					imLiveReq = false;

				if (timeAligner != null)
					timeAligner.get(dvrStreamStore.getStreamName());
			
				IDvrManifest manifest = dvrStreamStore.getManifest();				

				// The converted copy is used for entry and metadata lookups, while the original
				// request goes to dvrEntriesToShiftedEntries.
				DvrPlaylistRequest dvrPlaylistRequestLocal = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
			
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrPlaylistRequestLocal, true);
					
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(1345 / 195,""), Base64.regionMatches(151 / 44,""), dvrStreamStore.getContextStr()));
					return null;
				}
					
				List<DvrMbrShiftedEntry> mbrShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, entries, dvrPlaylistRequest, timeAligner);
					
				if (CollectionUtils.isEmpty(mbrShiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appContext))
					{
						logDetailsWhenShiftingFails(dvrStreamStore, entries, dvrPlaylistRequest, timeAligner);
					}
						
					return null;			
				}
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry tmpCodecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequestLocal.getPlaylistStart());				
				if (tmpCodecEntry != null && tmpCodecEntry instanceof DvrManifestCodecEntry)
				{
					codecEntry = (DvrManifestCodecEntry)tmpCodecEntry;
				}

				DvrManifestOnMetadataEntry onMetaDataEntry = null;
				DvrManifestOnMetadataEntry tmpMetadataEntry = manifest.getMetadataEntryForTime(dvrPlaylistRequestLocal.getPlaylistStart());
				if (tmpMetadataEntry != null && tmpMetadataEntry instanceof DvrManifestOnMetadataEntry)
				{
					onMetaDataEntry = (DvrManifestOnMetadataEntry)tmpMetadataEntry;
				}

					
				String description = Base64.regionMatches(7 + 122, "");					

				if (dvrStreamStore.hasVideo())
				{
					if (codecEntry != null)
					{
						MediaCodecInfoVideo mediaVideoCodecInfo = codecEntry.getVideoCodec();

						if (mediaVideoCodecInfo != null)
						{
							if (mediaVideoCodecInfo.isVideo())
							{
								streamDimensions.width = mediaVideoCodecInfo.getVideoWidth();
								streamDimensions.height = mediaVideoCodecInfo.getVideoHeight();
							}
						}
					}					
				}
				
				MetaBlockHolder onMetaData = createMetaBlockHolder(onMetaDataEntry, dvrPlaylistRequestLocal.getPlaylistStart());
				if (dvrStreamStore.hasVideo())
				{
					// Metadata dimensions are adopted only when their width exceeds the current
					// one, and only for stores with video.
					if (streamDimensions.width <= 0 || streamDimensions.height <= 0)
					{
						if (hasMetaBlock(onMetaData))
						{
							DimensionHolder oDims = readDimensions(onMetaData);
							if (oDims.width>streamDimensions.width)
							{
								streamDimensions.width = oDims.width;
								streamDimensions.height = oDims.height;
							}
						}
					}
				}					
				String onMetaDataStr = null;					
				if (hasMetaBlock(onMetaData))
				{
					onMetaDataStr = Base64.encodeBytes(onMetaData.block, onMetaData.boffset, onMetaData.bsize, 8);					
				}
				
				long minTimecode = 0;
				int streamDuration = 0;					
				int entryCount = mbrShiftedEntries.size();
				// Example: a first start of 12345 and a last stop of 72345 give minTimecode 12 and
				// a duration of 60 seconds. A single entry leaves both at 0.
				if (entryCount > 1)
				{
					long firstStart = mbrShiftedEntries.get(0).start;
					long lastStop = mbrShiftedEntries.get(entryCount - 1).stop;

					minTimecode = Math.round(firstStart)/1000;
					streamDuration = Math.round((lastStop - firstStart)/1000L);
				}
				
				// The first stream sets minDuration, and later streams can lower it while it is
				// positive. Example: 60 then 58 gives 58, but a first duration of 0 stays 0.
				if (minDuration == -1)
					minDuration = streamDuration;
					
				if (minDuration > 0)
					minDuration = Math.min(minDuration, streamDuration);
				
				long streamBitrate = bitRates.get(i);
				// Example: 800000 gives 781 kbps. Any value under 1024 rounds to 0 and is raised
				// to 1.
				long streamBitratekbps = streamBitrate/1024;
				if (streamBitratekbps <= 0)
					streamBitratekbps = 1;
					
				String bitrateStr = "" + streamBitrate;
				String bitrateStrKbps = "" + streamBitratekbps;
				String mediaResolutionStr = "";
				
				if (streamDimensions.width > 0 && streamDimensions.height > 0)
				{
					mediaResolutionStr = JSON.substring("",31 * 53)+streamDimensions.width+Base64.regionMatches(238 / 77,"")+streamDimensions.height+JSON.substring("",57 * 45);
						
					// The header dimensions are the largest width and height seen across streams,
					// tracked independently.
					dimensions.width = Math.max(dimensions.width, streamDimensions.width);
					dimensions.height = Math.max(dimensions.height, streamDimensions.height);
				}
				
				int storageWindowDurationSec = dvrStreamStore.getDvrStorageWindowSeconds();
				// Only positive windows count. earliestDuration stays -1 when no stream reports
				// one.
				if (storageWindowDurationSec > 0)
				{
					if (earliestDuration == -1)
					{
						earliestDuration = storageWindowDurationSec;
					}
					else
						earliestDuration = Math.min(earliestDuration, storageWindowDurationSec);
				}

				String bitrateId = JSON.substring("",637 / 97) + bitrateStr;
				
				bitrateEntries.append(Base64.regionMatches(16 - 6,"")+bitrateId+JSON.substring("",845 / 154)+description+JSON.substring("",37 - 47)+replaceTimeToken(Base64.regionMatches(99 - 17,""), minTimecode, streamBitrate)+JSON.substring("",105 - 89)+"\n");
				// The formatted media line carries the id, the resolution part, the kbps value and
				// the stream's URL with its random string and bitrate filled in.
				bitrateEntries.append(String.format(Base64.regionMatches(66 + 64,""), bitrateId, mediaResolutionStr, bitrateStrKbps, replaceOffsetToken(JSON.substring("",37 + 61).replace("", "" + getRandomString(dvrStreamStore)), streamBitrate))+"\n");
				if (onMetaDataStr != null)
					bitrateEntries.append(JSON.substring("",5 * 19)+onMetaDataStr+Base64.regionMatches(35 - 31,"")+"\n");					
				bitrateEntries.append(JSON.substring("",51 - 57));
			}

			f4mBuf.append(Base64.regionMatches(19 * 9,""));
			f4mBuf.append(Base64.regionMatches(226 / 72,"")+dvrCtx.dvrStringSettingC+JSON.substring("",767 / 222)+"\n");
			
			
			if (baseUrl != null)
				f4mBuf.append(JSON.substring("",78 + 124)+passThrough(baseUrl)+Base64.regionMatches(74 - 44,"")+"\n");
			
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				f4mBuf.append(JSON.substring("",15 * 37)+dimensions.width+JSON.substring("",33 * 11)+"\n");	// IF video info is available add resolution
				f4mBuf.append(JSON.substring("",20 - -22)+dimensions.height+JSON.substring("",-22 - 48)+"\n");	// IF video info is available add resolution
			}
			
			f4mBuf.append(JSON.substring("",47 * 11)+dvrCtx.dvrStringSettingD+Base64.regionMatches(55 * 59,"")+"\n");
			
			
			// The bootstrap type follows the combined live flag, which any non-live store will
			// have cleared.
			String abstTypePlaylist = imLiveReq ? dvrCtx.dvrStringSettingA : dvrCtx.dvrStringSettingB;
			
			f4mBuf.append(JSON.substring("",-48 - -22)+abstTypePlaylist+Base64.regionMatches(-80 + 87,"")+"\n");
			f4mBuf.append(Base64.regionMatches(480 / 76,"")+dvrCtx.dvrStringSettingE+JSON.substring("",232 / 45)+"\n");

			String dvrMemAsStr = JSON.substring("",38 - 24);
			if (!Base64.regionMatches(-38 - 22,"").equals(dvrCtx.dvrStringSettingC))
			{
				// The smallest positive window across streams, or -1 when there was none.
				int rval = earliestDuration;
				if (rval <= 0)
					rval = -1;
				dvrMemAsStr = String.format(JSON.substring("",14 + 101), rval);
			}

			if (imLiveReq)
				f4mBuf.append("\t" +dvrMemAsStr+"\n");
			else
				f4mBuf.append(Base64.regionMatches(-1 - -29,"")+minDuration+JSON.substring("",59 * 57)+"\n");

			// Per-stream blocks come after the header lines, in index order.
			f4mBuf.append(bitrateEntries);
			f4mBuf.append(JSON.substring("",15 * 31));
			
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(57 - 31,""), f4mBuf.toString()));			
			}
			
			return f4mBuf.toString();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("",63 * 51),JSON.substring("",-12 - -55), applicationName), e);
		}		
		
		return null;
	}

	/**
	 * Returns an empty string for a null store. Any store that is not a DvrStreamStoreBase throws
	 * ClassCastException, which the manifest builders catch and turn into a null result.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String rval = "";
		
		if (dvrStore != null)
		{
			rval = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		}
		
		return rval;
	}
	
}
