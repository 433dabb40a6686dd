package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the class keeps no mutable state; all write positions live in the int
 * values passed in and returned, plus the start-location stack held by the
 * MP4FragmentWriterContext the caller supplies.
 */
public class MP4FragmentWriter
{
	/**
	 * Copied whole right after the box header by writeAtomPlayReadyTrackUUID; getPlayReadySize
	 * counts GUIDESIZE (16) bytes for it, so the predicted and written sizes agree only while this
	 * array is 16 bytes long.
	 */
	public final static byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.substring("", -26 - -1));
	public final static String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches(114 - 61, ""));
	public final static int DURATION_BUFFER_OFFSET_TO_START = 20;
	public final static int DURATION_BUFFER_OFFSET_TO_DURATION = 28;

	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied whole after the header by writeAtomUUIDReadAhead; the fixed 29-byte part counted for
	 * the read-ahead uuid box in getFragmentSize and the DASH header sizes assumes this array is
	 * 16 bytes long.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches(117 + 30, ""));

	/**
	 * Every box starts with a 4-byte big-endian size followed by a 4-byte type; startAtom skips
	 * these bytes and stopAtom fills them in afterwards.
	 */
	public final static int ATOMHEADERSIZE = 8;
	public final static int VERSIONFLAGSSIZE = 4;
	/**
	 * Used only by getPlayReadySize, as the byte count of the PlayReady GUID.
	 */
	public final static int GUIDESIZE = 16;

	/**
	 * Bits of the 24-bit tfhd flags field held in media.tfhdFlags; getTfhdSize and writeAtomTFHD
	 * test the five lowest bits in the same order, so the size and the written fields stay in
	 * step, while duration-is-empty and default-base-is-moof add no field bytes in either method.
	 */
	public final static int MP4_TFHD_BASE_DATA_OFFSET = 0x01;         /* base-data-offset-present */
	public final static int MP4_TFHD_SAMPLE_DESC_IDX = 0x02;           /* sample-description-index-present */
	public final static int MP4_TFHD_SAMPLE_DURATION = 0x08;           /* default-sample-duration-present */
	public final static int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x10;          /* default-sample-size-present */
	public final static int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x20;         /* default-sample-flags-present */
	public final static int MP4_TFHD_DURATION_IS_EMPTY = 0x010000;    /* duration-is-empty */
	public final static int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x020000; /* default-based-is-moof */

	/**
	 * Bits of the trun flags field held in media.trunFlags, tested by writeAtomTRUNDASH and
	 * getTRUNSize: data-offset and first-sample-flags each add one 4-byte field, and each of the
	 * four per-sample bits adds 4 bytes per sample; writeAtomTRUN ignores trunFlags and always
	 * writes 0x100|0x200|0x800.
	 */
	public final static int MP4_TRUN_DATA_OFFSET = 0x001;           /* data-offset-present */
	public final static int MP4_TRUN_FIRST_FLAGS = 0x004;           /* first-sample-flags-present */
	public final static int MP4_TRUN_SAMPLE_DURATION = 0x100;       /* sample-duration-present */
	public final static int MP4_TRUN_SAMPLE_SIZE = 0x200;           /* sample-size-present */
	public final static int MP4_TRUN_SAMPLE_FLAGS = 0x400;          /* sample-flags-present */
	public final static int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;    /* sample-time-offset-present */

	/**
	 * Sums getSize() over media.packets as an int; an empty packet list gives 0, which is also the
	 * payload size counted for mdat.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		// get the media size
		int mediaSize = 0;
		for (IMP4MediaPacket mp4Packet : media.packets)
			mediaSize += mp4Packet.getSize();

		return mediaSize;
	}

	/**
	 * Same as the two-argument form with the media payload included in the mdat count.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Predicts a moof+mdat fragment in the layout written by writeAtomMFHD, writeAtomTFHD,
	 * writeAtomTRUN, writeAtomSDTP, the uuid writers and writeAtomPlayReadyTrackUUID. With
	 * includeMediaSize false only the 8-byte mdat header is counted, so the payload can be added
	 * separately. Example: 10 packets totalling 5000 bytes, tfhdFlags 0, no uuid and no PlayReady
	 * gives 8+16+8+16+(16+120)+(12+10)+8+5000 = 5214.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMediaSize)
	{
		// get the media size
		int mediaSize = 0;
		int sampleTotal = media.packets.size();
		if(includeMediaSize)
			mediaSize = getMediaSize(media);

		int fragmentSize = 0;
		// MOOF
		fragmentSize += 8;
		// mfhd
		fragmentSize += 16; //atomsize(4) atomtype(4) version/flags(4) sequenceNumber(4)
		// traf
		fragmentSize += 8;
		// tfhd
		fragmentSize += getTfhdSize(media);
		// TRUN: atomsize(4) atomtype(4) version/flags(4) sampletotal(4)
		// + duration/size/time offset (4 each) per sample
		fragmentSize += 16+12*sampleTotal;
		// SDTP: atomsize(4) atomtype(4) version/flags(4) + one flags byte per sample
		fragmentSize += 12+sampleTotal;

		// 44 is the duration uuid box: 8 header + 16 GUID + 4 version/flags + 8 start + 8
		// duration. 29 is the read-ahead box: 8 + 16 + 4 + a 1-byte count, plus 16 bytes per entry
		// (the shift by 4). Example: 3 read-ahead entries give 29+48 = 77.
		if(media.writeUUID)
		{
			fragmentSize += 44;						// uuid duration
			fragmentSize += 29 + (media.readAheadDurations.length<<4);	// uuid read ahead
		}

		// playready
		fragmentSize += getPlayReadySize(media.playReadySampleData);

		// mdat
		fragmentSize += 8+mediaSize;

		return fragmentSize;
	}

	/**
	 * Predicts an init segment: ftyp, then a moov holding mvhd, optional pssh boxes, iods, an mvex
	 * with per-track mehd/trex, and one trak subtree per track. Movie-level boxes take their
	 * values from the audio media when present, otherwise from video, and tracks are visited audio
	 * first. A null track is skipped entirely; with writeMEHD false no mehd bytes are counted.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, boolean writeMEHD)
	{
		int totalSize = 0;

		boolean hasCenc = false;

		MP4FragmentWriterMedia mediaForMovieInfo = audioMedia != null ? audioMedia : videoMedia;

		// build a list of the supported media
		List<MP4FragmentWriterMedia> mediaTrackList = new ArrayList<MP4FragmentWriterMedia>();
		if(audioMedia != null)
		{
			mediaTrackList.add(audioMedia);
			// hasCenc turns true when either track carries a valid cencInfo; the pssh boxes below
			// are then counted once per DRM system of the movie-info track, not once per track.
			hasCenc |= (audioMedia.cencInfo != null && audioMedia.cencInfo.isValid());
		}
		if(videoMedia != null)
		{
			mediaTrackList.add(videoMedia);
			hasCenc |= (videoMedia.cencInfo != null && videoMedia.cencInfo.isValid());
		}

		// FTYP
		totalSize += MP4FragmentWriter.getFTYPSize(mediaForMovieInfo);

		// MOOV 8
		totalSize += 8;

		// MVHD
		totalSize += MP4FragmentWriter.getMVHDSize(mediaForMovieInfo);

		// PSSH
		if(hasCenc)
		{
			// One pssh box per value of the getDRMs() map, each sized by getPsshSize, whose result
			// depends on the pssh data length that DRM entry returns.
			for (ICencDRMInfo cencInfo : mediaForMovieInfo.cencInfo.getDRMs().values())
				totalSize += MP4FragmentWriter.getPsshSize(mediaForMovieInfo, cencInfo);
		}

		// IODS
		totalSize += MP4FragmentWriter.getIODSSize(mediaForMovieInfo);

		// MVEX 8
		totalSize += 8;

		// The mehd and trex boxes of every track sit inside the single mvex whose 8-byte header
		// was counted just above, so this loop must finish before the trak loop starts.
		for (MP4FragmentWriterMedia media : mediaTrackList)
		{
			// MEHD
			if(writeMEHD)
				totalSize += MP4FragmentWriter.getMEHDSize(media);

			// TREX
			totalSize += MP4FragmentWriter.getTREXSize(media);
		}

		// Each trak counts five 8-byte container headers (trak, mdia, minf, dinf, stbl) plus the
		// leaf boxes; for a version 0 video track the fixed leaves come to tkhd 92, mdhd 32, vmhd
		// 20, dref 28 and the four empty tables 16+16+20+16, with hdlr and stsd varying by name
		// and codec.
		for (MP4FragmentWriterMedia media : mediaTrackList)
		{
			// TRAK 8
			totalSize += 8;

			// TKHD
			totalSize += MP4FragmentWriter.getTKHDSize(media);

			// MDIA 8
			totalSize += 8;

			// MDHD
			totalSize += MP4FragmentWriter.getMDHDSize(media);

			// HDLR
			totalSize += MP4FragmentWriter.getHDLRSize(media);

			// MINF 8
			totalSize += 8;

			// VMHDSMHD
			totalSize += MP4FragmentWriter.getVMHDSMHDSize(media);

			// DINF 8
			totalSize += 8;

			// DREF
			totalSize += MP4FragmentWriter.getDREFSize(media);

			// STBL 8
			totalSize += 8;

			// STSD
			totalSize += MP4FragmentWriter.getSTSDSize(media);

			// STTS EMPTY
			totalSize += MP4FragmentWriter.getSTTSEmpty(media);

			// STSC EMPTY
			totalSize += MP4FragmentWriter.getSTSCEmpty(media);

			// STSZ EMPTY
			totalSize += MP4FragmentWriter.getSTSZEmpty(media);

			// STCO EMPTY
			totalSize += MP4FragmentWriter.getSTCOEmpty(media);
		}

		return totalSize;
	}

	/**
	 * The styp box plus the fixed 52-byte sidx box that precede the moof of a DASH media segment.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int writePos = 0;

		writePos += MP4FragmentWriter.getSTYPSize(videoMedia, audioMedia);

		writePos += MP4FragmentWriter.getSIDXSize(videoMedia, audioMedia);

		return writePos;
	}

	/**
	 * Predicts everything from the moof header up to and including the 8-byte mdat header, without
	 * media payload. pssh boxes come from the audio media's cencInfo when audio exists, else
	 * video's. Each present track then adds a traf with tfhd, tfdt, a flag-driven trun, optional
	 * uuid boxes and, when encrypted, saiz/saio/senc plus sbgp/sgpd for rotating keys.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int totalSize = 0;

		// MOOF 8
		totalSize += 8;

		// MFHD
		totalSize += 16;

		// PSSH
		MP4FragmentWriterMedia mediaForMovieInfo = audioMedia != null ? audioMedia : videoMedia;
		if(mediaForMovieInfo.cencInfo != null && mediaForMovieInfo.cencInfo.isValid())
		{
			for (ICencDRMInfo cencInfo : mediaForMovieInfo.cencInfo.getDRMs().values())
				totalSize += MP4FragmentWriter.getPsshSize(mediaForMovieInfo, cencInfo);
		}

		// Index 0 is video and 1 is audio, which fixes the traf order as video first; a null track
		// is skipped, so a single-track segment is counted correctly.
		for (int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia media = null;
			switch(i)
			{
			case 0:
				media = videoMedia;
				break;
			case 1:
				media = audioMedia;
				break;
			}
			if(media == null)
				continue;

			// TRAF 8
			totalSize += 8;

			// TFHD 
			totalSize += MP4FragmentWriter.getTfhdSize(media);

			// TFDT 
			totalSize += MP4FragmentWriter.getTFDTSize(media);

			// TRUN 
			totalSize += MP4FragmentWriter.getTRUNSize(media);

			if(media.writeUUID)
			{
				totalSize += 44; // uuid duration
				totalSize += 29 + (media.readAheadDurations.length<<4); // uuid read ahead
			}

			// A track gets its own saiz, saio and senc only when its own cencInfo is valid,
			// independent of whether the movie-level pssh boxes were counted.
			if(media.cencInfo != null && media.cencInfo.isValid())
			{
				totalSize += MP4FragmentWriter.getSAIZSize(media); // SAIZ
				totalSize += MP4FragmentWriter.getSAIOSize(media); // SAIO
				totalSize += MP4FragmentWriter.getSENCSize(media); // SENC

				// With rotating keys, sbgp (28 bytes) and sgpd (44 bytes) map every sample of the
				// fragment to one sample group that carries the key id.
				if(media.cencInfo.getIsRotatingKeys())
				{
					totalSize += MP4FragmentWriter.getSBGPSize(media); // SBGP
					totalSize += MP4FragmentWriter.getSGPDSize(media); // SGPD
				}
			}
		}

		// mdat 8
		totalSize += 8;

		return totalSize;
	}

	/**
	 * Single-track variant of the moof header size, using tfdt and the flag-driven trun like the
	 * DASH path but PlayReady data instead of CENC boxes. Example: tfhdFlags 0, trunFlags 0x301
	 * and 4 packets give trun 16+4+16+16 = 52 and a total of 8+16+8+16+20+52+8 = 128.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// MOOF 8
		writePos += 8;

		// MFHD
		writePos += 16;

		// TRAF 8
		writePos += 8;

		// TFHD 
		writePos += MP4FragmentWriter.getTfhdSize(media);

		// TFDT 
		writePos += MP4FragmentWriter.getTFDTSize(media);

		// TRUN 
		writePos += MP4FragmentWriter.getTRUNSize(media);

		if(media.writeUUID)
		{
			writePos += 44; // uuid duration
			writePos += 29 + (media.readAheadDurations.length<<4); // uuid read ahead
		}

		// playready
		writePos += MP4FragmentWriter.getPlayReadySize(media.playReadySampleData);

		// mdat
		writePos += 8;

		return writePos;
	}

	/**
	 * Returns 0 for null data. Otherwise: 8 header, 16 GUID, 4 version/flags, 20 when a key id
	 * exists (3 algorithm + 1 IV length + 16 key id), 4 sample count, then getSize() bytes of
	 * sample data. Example: key id present and 100 data bytes give 152; the writer emits the key
	 * id at its real length, so this matches only for 16-byte key ids.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playReadySize = 0;

		if(playReadySampleData != null)
		{
			// algorithm id(3) + iv length(1) + key id(16)
			int keyIdSize = 0;
			if(playReadySampleData.getKeyId() != null)
				keyIdSize = 20;

			// atom header + guid + version/flags + key info + sample count + sample data
			playReadySize += 8+GUIDESIZE+4+keyIdSize+4+playReadySampleData.getSize();
		}

		return playReadySize;
	}

	/**
	 * Only reserves the 8 header bytes by moving the position; buffer and ctx are not touched. The
	 * returned value is the payload start, which the caller keeps and later hands to stopAtom.
	 */
	public static int startAtom(byte[] buffer,int startPos, MP4FragmentWriterContext ctx)
	{
		startPos += ATOMHEADERSIZE;
		return startPos;
	}

	/**
	 * Works back from the payload: atomsize = endPos - startPos, and the header begins 8 bytes
	 * before startPos. Example: startAtom at 100 returns 108; after 12 payload bytes endPos is
	 * 120, so size 20 is written at 100 and the type at 104. Only the first 4 bytes of
	 * typeId.getBytes() are copied.
	 */
	public static void stopAtom(byte[] buffer,int endPos, MP4FragmentWriterContext ctx, String typeId, int startPos)
	{
		int atomsize = endPos-startPos;
		startPos = endPos - atomsize - ATOMHEADERSIZE;

		BufferUtils.intToByteArray(atomsize + ATOMHEADERSIZE, buffer, startPos, 4);
		System.arraycopy(typeId.getBytes(), 0, buffer, startPos + 4, 4);
	}

	/**
	 * Treats endPos as the payload start, not the end: the header goes at endPos-8 and its size is
	 * atomsize+8, so the header can be finished before the payload is copied in. Example: endPos
	 * 300 and atomsize 5000 put size 5008 at 292. The startPos argument plays no part in
	 * placement.
	 */
	public static void stopAtom(byte[] buffer,int endPos, MP4FragmentWriterContext ctx, String typeId, int startPos, int atomsize)
	{
		startPos = endPos - ATOMHEADERSIZE;

		BufferUtils.intToByteArray(atomsize + ATOMHEADERSIZE, buffer, startPos, 4);
		System.arraycopy(typeId.getBytes(), 0, buffer, startPos + 4, 4);
	}

	//======================
	public static int writeStartMOOF(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	/**
	 * endPos must be the position just past the last child box; the size written is endPos minus
	 * the popped payload start plus 8.
	 */
	public static int writeStopMOOF(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(-59 - 44, ""), context.popStartLoc());
		return endPos;
	}
	//======================
	public static int writeStartMOOV(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMOOV(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(13 * 43, ""), context.popStartLoc());
		return endPos;
	}
	//======================
	public static int writeStartSINF(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopSINF(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, JSON.substring("", 955 / 229), context.popStartLoc());
		return endPos;
	}
	//======================
	public static int writeStartTRAK(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopTRAK(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, JSON.substring("", 47 * 33), context.popStartLoc());
		return endPos;
	}
	//======================
	public static int writeStartMDAT(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMDIA(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(49 * 45, ""), context.popStartLoc());
		return endPos;
	}
	/**
	 * Pairs with writeStopMDIA above only through the context stack; these methods are matched by
	 * the push/pop order at run time, not by where they sit in the class.
	 */
	public static int writeStartMDIA(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMVEX(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, JSON.substring("", 455 / 67), context.popStartLoc());
		return endPos;
	}
	public static int writeStartMVEX(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMINF(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(113 - 14, ""), context.popStartLoc());
		return endPos;
	}
	public static int writeStartMINF(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopDINF(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(7 - -34, ""), context.popStartLoc());
		return endPos;
	}
	/**
	 * Opens the stbl container whose children are the stsd and the four empty sample tables;
	 * writeStopSTBL must close it before the enclosing minf is closed.
	 */
	public static int writeStartSTBL(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopSTBL(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, JSON.substring("", 583 / 97), context.popStartLoc());
		return endPos;
	}
	/**
	 * Opens the dinf container that holds the dref box; close it with writeStopDINF before writing
	 * stbl, because both sit inside minf.
	 */
	public static int writeStartDINF(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	//======================
	public static int writeStopMDAT(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, JSON.substring("", 247 / 56), context.popStartLoc());
		return endPos;
	}

	/**
	 * Use when the payload length is known but not yet written: pass the position returned by
	 * writeStartMDAT as endPos. The popped location only keeps the stack balanced and is not used
	 * for placement.
	 */
	public static int writeStopMDAT(byte[] buffer,int endPos, MP4FragmentWriterContext context, int atomsize)
	{
		stopAtom(buffer,endPos, context, JSON.substring("", 220 / 55), context.popStartLoc(), atomsize);
		return endPos;
	}
	//======================
	public static int writeStartTRAF(byte[] buffer,int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopTRAF(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(51 - -37, ""), context.popStartLoc());
		return endPos;
	}
	//======================
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int writePos = 0;

		MP4FragmentWriterMedia mediaForMovieInfo = videoMedia != null ? videoMedia : audioMedia;

		// atom size(4) + atom type(4)
		writePos += ATOMHEADERSIZE;
		writePos += mediaForMovieInfo.majorBrand.getBytes().length; // major brand
		// majorBrandVersion
		writePos += 4;

		for (int i = 0; i < mediaForMovieInfo.compatibleBrands.length; i++)
			writePos += mediaForMovieInfo.compatibleBrands[i].getBytes().length; // minor brand

		return writePos;
	}

	/**
	 * Reserves the header without touching the context stack and closes it directly with the saved
	 * payload start, so it can sit between stacked containers without disturbing them. Brand
	 * strings are copied at their full encoded length, and videoMedia and audioMedia must not both
	 * be null.
	 */
	public static int writeAtomSTYP(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			//----- styp
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			MP4FragmentWriterMedia mediaForMovieInfo = videoMedia != null ? videoMedia : audioMedia;

			// major brand
			byte[] brandBuff = mediaForMovieInfo.majorBrand.getBytes();
			System.arraycopy(brandBuff, 0, buffer, startPos, brandBuff.length);
			startPos += brandBuff.length;
			// major brand version
			BufferUtils.intToByteArray(mediaForMovieInfo.majorBrandVersion, buffer, startPos, 4);
			startPos += 4;
			// minor brands
			for (int i = 0; i < mediaForMovieInfo.compatibleBrands.length; i++)
			{
				// minor brand
				brandBuff = mediaForMovieInfo.compatibleBrands[i].getBytes();
				System.arraycopy(brandBuff, 0, buffer, startPos, brandBuff.length);
				startPos += brandBuff.length;
			}
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(296 / 91, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 535 / 101), e);
		}

		return startPos;			
	}

	//======================
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom size(4) + atom type(4)
		writePos += ATOMHEADERSIZE;
		writePos += media.majorBrand.getBytes().length; // major brand
		// majorBrandVersion
		writePos += 4;

		for (int i = 0; i < media.compatibleBrands.length; i++)
			writePos += media.compatibleBrands[i].getBytes().length; // minor brand

		return writePos;
	}

	/**
	 * Writes major brand, 4-byte version and the compatible brands in the order getFTYPSize counts
	 * them; the return value is the position after the last brand.
	 */
	public static int writeAtomFTYP(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			//----- ftyp
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// major brand
			byte[] brandBuff = media.majorBrand.getBytes();
			System.arraycopy(brandBuff, 0, buffer, startPos, brandBuff.length);
			startPos += brandBuff.length;
			// major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, startPos, 4);
			startPos += 4;
			// minor brands
			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				// minor brand
				brandBuff = media.compatibleBrands[i].getBytes();
				System.arraycopy(brandBuff, 0, buffer, startPos, brandBuff.length);
				startPos += brandBuff.length;
			}
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(19 - -26, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(1023 / 228, ""), e);
		}
		return startPos;
	}
	//======================
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		return 52;
	}

	/**
	 * Describes one reference covering the whole segment, with the timescale and ids taken from
	 * audio when present, else video. The earliest presentation time is the smallest track start
	 * rescaled into that timescale, and the referenced size is headerSizeAfterSIDX plus each
	 * present track's mediaSize.
	 */
	public static int writeAtomSIDX(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int headerSizeAfterSIDX)
	{
		try
		{
			//----- sidx
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			MP4FragmentWriterMedia mediaForMovieInfo = audioMedia != null ? audioMedia : videoMedia;

			if(mediaForMovieInfo != null)
			{
				buffer[startPos] = (byte)1;
				startPos++;
				BufferUtils.intToByteArray(0, buffer, startPos, 3);
				startPos+=3;

				BufferUtils.intToByteArray(mediaForMovieInfo.sidxReferenceId, buffer, startPos, 4);
				startPos += 4;

				BufferUtils.longToByteArray(mediaForMovieInfo.timescale, buffer, startPos, 4);
				startPos += 4;

				// Starts at Long.MAX_VALUE so the first present track always wins the comparison.
				// Example with a 48000 movie timescale: video startTimecode 180000 at 90000
				// becomes 180000*48000/90000 = 96000, audio 94080 at 48000 stays 94080, so 94080
				// is written.
				long firstTime = Long.MAX_VALUE;
				int dataSize = headerSizeAfterSIDX;
				if(videoMedia != null)
				{
					dataSize += videoMedia.mediaSize;
					long videoTime = (videoMedia.startTimecode*mediaForMovieInfo.timescale)/videoMedia.timescale;
					if(videoTime < firstTime)
						firstTime = videoTime;
				}
				if(audioMedia != null)
				{
					dataSize += audioMedia.mediaSize;
					long audioTime = (audioMedia.startTimecode*mediaForMovieInfo.timescale)/audioMedia.timescale;
					if(audioTime < firstTime)
						firstTime = audioTime;
				}

				// earliest presentation time	
				BufferUtils.longToByteArray(firstTime, buffer, startPos, 8);
				startPos += 8;

				BufferUtils.longToByteArray(mediaForMovieInfo.sidxFirstOffset, buffer, startPos, 8);
				startPos += 8;

				// reserved 2 byte
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;					

				// reference count 2 byte
				BufferUtils.intToByteArray(1, buffer, startPos, 2);
				startPos += 2;

				// write out reference count entries
				{
					// type + fragment size
					long referenceSize = dataSize;
					BufferUtils.intToByteArray((int)referenceSize, buffer, startPos, 4);
					startPos += 4;
					// duration
					BufferUtils.longToByteArray(mediaForMovieInfo.duration, buffer, startPos, 4);
					startPos += 4;
					// SAP: top bit set when audio is present
					long sapIndex = 0x00000000;
					if(audioMedia != null)
						sapIndex = 0x80000000;
					BufferUtils.longToByteArray(sapIndex, buffer, startPos, 4);
					startPos += 4;
				}

				// set the size of the box
				MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 109 + 13),atomDataPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 525 / 131), e);
		}
		return startPos;			
	}

	//======================
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// create date
		writePos += media.mvhdVersion > 0 ? 16 : 8;
		// time scale
		writePos += 4;
		// duration
		writePos += media.mvhdVersion > 0 ? 8 : 4;
		// preferred playback rate
		writePos += 4;
		// preferred volume
		writePos += 2;
		// reserved space
		writePos += 10;
		// matrix
		writePos += 36;
		// preview time
		writePos += 4 + 4;
		// poster time
		writePos += 4;
		// selection time
		writePos += 4 + 4;
		// current time
		writePos += 4;
		// next track id
		writePos += 4;

		return writePos;
	}

	/**
	 * Both creation and modification times are written from createTime, and timescale and duration
	 * come from the movie-level fields, not the track fields used by mdhd. nextTrackId is written
	 * unchanged at the end.
	 */
	public static int writeAtomMVHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			//----- mvhd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			buffer[startPos++] = (byte)media.mvhdVersion;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			if(media.mvhdVersion > 0)
			{
				// creation time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 8);
				startPos += 8;
				// modification time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 8);
				startPos += 8;
			}
			else
			{
				// creation time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 4);
				startPos += 4;
				// modification time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 4);
				startPos += 4;
			}

			// time scale
			BufferUtils.longToByteArray(media.timescale, buffer, startPos, 4);
			startPos += 4;

			if(media.mvhdVersion > 0)
			{
				// duration
				BufferUtils.longToByteArray(media.duration, buffer, startPos, 8);
				startPos += 8;
			}
			else
			{
				// duration
				BufferUtils.longToByteArray(media.duration, buffer, startPos, 4);
				startPos += 4;
			}

			// Fixed point 16.16 number indicating the preferred rate to play the
			// movie. A value of 1.0 indicates normal rate.
			BufferUtils.longToByteArray(0x00010000, buffer, startPos, 4); // == 1.0 16.16 fixed point
			startPos += 4;
			//8.8 fixed point designating preferred sound volume
			BufferUtils.longToByteArray(0x0100, buffer, startPos, 2);
			startPos += 2;
			// 10 bytes of reserved must be zero
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 2);
			startPos += 2;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;

			// matrix { a, b, u, c, d, v, x, y, w }
			BufferUtils.longToByteArray(0x00010000, buffer, startPos, 4); // a = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // b = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // u = 2.30 fixed point
			startPos += 4;

			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // c = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, startPos, 4); // d = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // v = 2.30 fixed point
			startPos += 4;

			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // x = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // y = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, startPos, 4); // w = 2.30 fixed point
			startPos += 4;

			//preview time
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;
			// preview duration
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;

			//poster time
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;

			//selection time
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;
			//selection duration
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;

			//current time
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4);
			startPos += 4;

			//next track ID
			BufferUtils.longToByteArray(nextTrackId, buffer, startPos, 4);
			startPos += 4;

			//set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(53 * 7, ""),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 1458 / 224) , e);
		}

		return startPos;
	}

	//======================
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// creation time
		writePos += media.mvhdVersion > 0 ? 16 : 8;
		// track id
		writePos += 4;
		// reserved
		writePos += 4;
		// duration
		writePos += media.mvhdVersion > 0 ? 8 : 4;
		// reserved 1
		writePos += 4;
		// reserved 2
		writePos += 4;
		// layer and alternate group
		writePos += 4;
		// volume and reserved
		writePos += 2 + 2;
		// matrix
		writePos += 4 * 9;
		// width
		writePos += 4;
		// height
		writePos += 4;

		return writePos;
	}

	/**
	 * Flags always include track-enabled; the track id, duration and dimensions come from the
	 * track fields, and width/height are written only for video (trackType 9).
	 */
	public static int writeAtomTKHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version 1 byte
			buffer[startPos++] = (byte)media.tkhdVersion;
			// flags 3 bytes
			// track enabled; video (9) and audio (8) tracks are also in movie and in preview
			int writeFlags = 0x01;
			if(media.trackType == 9 || media.trackType == 8)
				writeFlags |= 0x06;

			BufferUtils.intToByteArray(writeFlags, buffer, startPos, 3);
			startPos += 3;

			if(media.tkhdVersion > 0)
			{
				// create time 8 bytes;
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 8);
				startPos += 8;
				// modified time 8 bytes;
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 8);
				startPos += 8;
			}
			else
			{
				// create time 4 bytes;
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 4);
				startPos += 4;
				// modified time 4 bytes;
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 4);
				startPos += 4;
			}

			// track id
			BufferUtils.longToByteArray(media.trackId, buffer, startPos, 4);
			startPos += 4;

			// reserved
			BufferUtils.longToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			if(media.tkhdVersion > 0)
			{
				// duration
				BufferUtils.longToByteArray(media.trackDuration, buffer, startPos, 8);
				startPos += 8;
			}
			else
			{
				// duration
				BufferUtils.longToByteArray(media.trackDuration, buffer, startPos, 4);
				startPos += 4;
			}

			// reserved
			BufferUtils.longToByteArray(0, buffer, startPos, 4);
			startPos += 4;
			BufferUtils.longToByteArray(0, buffer, startPos, 4);
			startPos += 4;
			// layer and alternate group
			BufferUtils.longToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			// volume
			BufferUtils.longToByteArray(0x100, buffer, startPos, 2);
			startPos += 2;
			// reserved
			BufferUtils.longToByteArray(0, buffer, startPos, 2);
			startPos += 2;


			BufferUtils.longToByteArray(0x10000, buffer, startPos, 4); // a = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // b = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // u = 2.30 fixed point
			startPos += 4;

			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // c = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x10000, buffer, startPos, 4); // d = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // v = 2.30 fixed point
			startPos += 4;

			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // x = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 4); // y = 16.16 fixed point
			startPos += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, startPos, 4); // w = 2.30 fixed point
			startPos += 4;

			//width (video only)
			if(media.trackType == 9)
			{
				BufferUtils.longToByteArray(media.trackWidth<<16, buffer, startPos, 4);
				startPos += 4;
				//height
				BufferUtils.longToByteArray(media.trackHeight<<16, buffer, startPos, 4);
				startPos += 4;
			}
			else
			{
				//width
				BufferUtils.longToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				//height
				BufferUtils.longToByteArray(0, buffer, startPos, 4);
				startPos += 4;				
			}

			//set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 992 / 181),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 1077 / 203), e);
		}

		return startPos;
	}

	//======================
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// creation time
		writePos += media.mvhdVersion > 0 ? 16 : 8;
		// time scale
		writePos += 4;
		// duration
		writePos += media.mvhdVersion > 0 ? 8 : 4;
		// language
		writePos += 2;
		// reserved
		writePos += 2;

		return writePos;
	}

	/**
	 * Uses trackTimescale and trackDuration, so the media timeline of the track can differ from
	 * the movie timescale written in mvhd; creation and modification times both come from
	 * createTime.
	 */
	public static int writeAtomMDHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the mdhd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			buffer[startPos++]=(byte)media.mdhdVersion;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			if(media.mdhdVersion > 0)
			{
				// creation time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 8);
				startPos += 8;
				// modification time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 8);
				startPos += 8;
			}
			else
			{
				// creation time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 4);
				startPos += 4;
				// modification time
				BufferUtils.longToByteArray(media.createTime, buffer, startPos, 4);
				startPos += 4;
			}

			// timecale
			BufferUtils.longToByteArray(media.trackTimescale, buffer, startPos, 4);
			startPos += 4;

			if(media.mdhdVersion > 0)
			{
				// duration
				BufferUtils.longToByteArray(media.trackDuration, buffer, startPos, 8);
				startPos += 8;
			}
			else
			{
				// duration
				BufferUtils.longToByteArray(media.trackDuration, buffer, startPos, 4);
				startPos += 4;
			}

			// language
			BufferUtils.longToByteArray(0x15C7, buffer, startPos, 2);
			startPos += 2;

			// predefined
			BufferUtils.longToByteArray(0x0000, buffer, startPos, 2);
			startPos += 2;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(472 / 73, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 1346 / 244), e);
		}

		return startPos;
	}

	//======================
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// pre defined
		writePos += 4;
		// handler type
		writePos += 4;
		// reserved
		writePos += 4 +4+4;
		// component name + null
		writePos += 1 + media.componentName.getBytes().length;

		return writePos;
	}

	/**
	 * The handler type is picked from trackType (8, 9 or anything else) and copied at its full
	 * encoded length, followed by the component name and one zero terminator byte.
	 */
	public static int writeAtomHDLR(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			//mdia/hdlr
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// hdlr
			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// pre defined
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;				

			// handler type
			byte[] bytes = null;

			switch(media.trackType)
			{
			case 8: // audio
				bytes = Base64.regionMatches(123 / 34, "").getBytes();
				break;
			case 9: // video
				bytes = JSON.substring("", -17 - 19).getBytes();
				break;
			default:
				bytes = Base64.regionMatches(12 - -37, "").getBytes();
			}
			System.arraycopy(bytes, 0, buffer, startPos, bytes.length);
			startPos += bytes.length;

			// reserved 12
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;					
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;					
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;					

			//component name
			bytes = media.componentName.getBytes();
			System.arraycopy(bytes, 0, buffer, startPos, bytes.length);
			startPos += bytes.length;

			//string null terminator
			buffer[startPos] = 0;
			startPos++;

			//set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 53 * 57),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(1076 / 167, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		// audio: balance and reserved, video: graphics mode and op color
		if(media.trackType == 8)
			writePos += 2 + 2;
		else if(media.trackType == 9)
			writePos += 8;

		return writePos;
	}

	/**
	 * Branches only on trackType != 8, so every non-audio type takes the video-header branch (20
	 * bytes); audio gets the 16-byte sound header. Both branches set flags to 1.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the vmhd or smhd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			if(media.trackType != 8) // not audio
			{
				// flags 3 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 3);
				startPos += 3;
				// graphics mode 2 bytes, 
				BufferUtils.intToByteArray(0x00, buffer, startPos, 2);
				startPos += 2;
				// op color 3 2 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// set the size of the box
				MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(70 - 11, ""),atomDataPos);
			}
			else // sound
			{
				// flags 3 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 3);
				startPos += 3;
				// balance 2 bytes
				BufferUtils.intToByteArray(0x00, buffer, startPos, 2);
				startPos += 2;
				// reserved 2 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				//set the size of the box
				MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 45 * 35),atomDataPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(973 / 186, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// reserved 4
		writePos += 4;

		return writePos;
	}

	public static int writeAtomSMHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the smhd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			int aacAudioOptions = 0x00;
			BufferUtils.intToByteArray(aacAudioOptions, buffer, startPos, 2);
			startPos += 2;

			// reserved 2 bytes
			BufferUtils.intToByteArray(0x00, buffer, startPos, 2);
			startPos += 2;

			//set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 33 * 21),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(33 * 59, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// entry count
		writePos += 4;
		// entry size
		writePos += 4;
		// entry atom type
		writePos += 4;
		// entry version flags
		writePos += 4;

		return writePos;
	}

	/**
	 * Writes one url entry with flags 1, which in ISO BMFF marks the media data as being in the
	 * same file, so the entry carries no location string.
	 */
	public static int writeAtomDREF(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// mdia/minf/dinf/dref
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// entry count
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos += 4;

			// url atom
			{
				// The url entry is closed first with its own saved payload start, and the dref is
				// then closed at the same position because nothing follows the entry.
				startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
				int urlDataPos = startPos;

				buffer[startPos]=(byte)0;
				startPos++;

				// flags 3 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 3);
				startPos += 3;

				//set the size of the box
				MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 25 - -43),urlDataPos);
			}

			//set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(44 - 24, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(35 * 53, ""), e);
		}

		return startPos;
	}
	//======================
	static int getDescriptorHeaderSize(int tag,int length)
	{
		int tagHeaderSize = 2;
		try
		{
			int lengthFieldSize = getLengthFieldSize(length);
			int fillerSize = lengthFieldSize - length - 2;
			while(fillerSize > 0)
			{
				tagHeaderSize++;
				fillerSize--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 39 * 61), e);
		}

		return tagHeaderSize;
	}
	// length plus tag byte plus the bytes needed to encode the length in 7-bit groups
	static int getLengthFieldSize(int length)
	{
		int lengthFieldSize = 1;

		while((length>>(lengthFieldSize*7)) > 0 )
			lengthFieldSize++;

		lengthFieldSize = length+1+lengthFieldSize;
		return lengthFieldSize;
	}

	/**
	 * Emits the tag, then n-1 continuation bytes with the top bit set, then the last 7 bits.
	 * Example: length 200 writes tag, 0x81 (0x80 | 200>>7), 0x48 (200 & 0x7F); length 13 writes
	 * tag and 0x0D. The return value is the position after the header.
	 */
	static int writeDescriptorHeader(byte[] buffer, int startPos, int tag,int length)
	{
		try
		{
			int lengthFieldSize = getLengthFieldSize(length);
			int fillerSize = lengthFieldSize - length - 2;
			buffer[startPos] = (byte)tag;
			startPos++;
			while(fillerSize > 0)
			{
				buffer[startPos] = (byte)(0x80 | (length>>(fillerSize*7)));
				startPos++;
				fillerSize--;
			}
			buffer[startPos] = (byte)(length& 0x7F);
			startPos++;
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(-60 - 27, ""), e);
		}	
		return startPos;
	}

	//======================
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		// entry count
		writePos += 4;

		// video: H.264 (7) or H.265 (12)
		if(media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
		{
			// size and type
			writePos += ATOMHEADERSIZE;
			// reserved 6 bytes
			writePos += 6;
			// data reference index 2 bytes
			writePos += 2;
			// pre defined and reserved
			writePos += 16;
			// width
			writePos += 2;
			// height
			writePos += 2;
			// horizontal resolution 16.16 fixed point
			writePos += 4;
			// vertical resolution 16.16 fixed point
			writePos += 4;
			// reserved
			writePos += 4;
			// frame count 2 bytes
			writePos += 2;
			// compressor name length 1 byte
			writePos += 1;
			// compressor name 31 bytes
			writePos += 31;
			// depth
			writePos += 2;
			// predefined = 65535 (255)
			writePos += 2; 

			// Only one private box is counted, preferring trackAVCCBytes, while the writer picks
			// by codec; for codec 12 the sizes agree only when trackAVCCBytes is null.
			if(media.trackAVCCBytes != null)
			{
				//avcC size
				writePos+= ATOMHEADERSIZE + media.trackAVCCBytes.length;
			}
			else if(media.trackHVCCBytes != null) // HEVC
			{
				//hvcC size
				writePos+= ATOMHEADERSIZE + media.trackHVCCBytes.length;
			}

		}
		// audio: AAC (10)
		else if(media.trackType == 8 && media.trackCodec == 10)
		{
			// reserved 6 bytes
			writePos += 6;

			// data reference index 2 bytes
			writePos += 2;

			// sample entry size and type
			writePos += ATOMHEADERSIZE;

			// 2 bytes unsigned Version;
			writePos += 2;
			// 2 bytes unsigned Revision;
			writePos += 2;
			// 4 bytes unsigned Vendor;
			writePos += 4;
			// 2 bytes unsigned NumberOfChannels;
			writePos += 2;
			// 2 bytes Sample size
			writePos += 2;
			// 2 bytes unsigned CompressionType;
			writePos += 2;
			// 2 bytes unsigned PacketSize;
			writePos += 2;
			// 2 bytes unsigned SamplingRate;
			writePos += 2;
			// 2 bytes unsigned reserved
			writePos += 2;


			// esds atom header
			writePos += 8;

			// esdsSize is the full DecoderSpecificInfo descriptor (tag + length bytes + payload)
			// or 0 when there is no codec config. Example: a 2-byte config gives 4, the
			// DecoderConfig payload becomes 13+4 = 17, and the whole AAC stsd totals 16+36+39 =
			// 91.
			int esdsSize = 0;
			// esds version
			writePos +=4;
			if(media.trackAudioCodecConfigBytes != null)
				esdsSize += getLengthFieldSize(media.trackAudioCodecConfigBytes.length);

			// The ES descriptor payload is 3 bytes of id and flags, plus the complete
			// DecoderConfig descriptor, plus the 3-byte SLConfig descriptor; with a 2-byte config
			// this is 3+19+3 = 25, matching the length the writer puts in the ES header.
			int esTagSize = 3+getLengthFieldSize(13+esdsSize) + getLengthFieldSize(1);			
			// ES
			writePos += getDescriptorHeaderSize(3,esTagSize);
			// ES id, stream dep flag, url flag, ocr flag
			writePos += 2;
			writePos += 1;

			// DecoderConfig
			writePos += getDescriptorHeaderSize(4,13+esdsSize);
			// object type indic
			writePos++;

			// stream type, up stream, reserved flag (1)
			writePos++;
			// buffer size DB
			writePos+=3; 
			// maxBitrate
			writePos+=4;
			// minBitrate
			writePos+=4;
			if(media.trackAudioCodecConfigBytes != null)
			{
				writePos += getDescriptorHeaderSize(5,media.trackAudioCodecConfigBytes.length)+media.trackAudioCodecConfigBytes.length;
			}

			writePos += getDescriptorHeaderSize(6, 1);
			writePos++;
		}
		
		// audio codec 2: sample entry only
		else if(media.trackType == 8 && media.trackCodec == 2)
		{
			// reserved 6 bytes
			writePos += 6;

			// data reference index 2 bytes
			writePos += 2;

			// sample entry size and type
			writePos += ATOMHEADERSIZE;

			// 2 bytes unsigned Version;
			writePos += 2;
			// 2 bytes unsigned Revision;
			writePos += 2;
			// 4 bytes unsigned Vendor;
			writePos += 4;
			// 2 bytes unsigned NumberOfChannels;
			writePos += 2;
			// 2 bytes Sample size
			writePos += 2;
			// 2 bytes unsigned CompressionType;
			writePos += 2;
			// 2 bytes unsigned PacketSize;
			writePos += 2;
			// 2 bytes unsigned SamplingRate;
			writePos += 2;
			// 2 bytes unsigned reserved
			writePos += 2;
		}
		
		// audio: AC-3 / E-AC-3 (1)
		else if(media.trackType == 8 && media.trackCodec == 1)
		{
			// reserved 6 bytes
			writePos += 6;

			// data reference index 2 bytes
			writePos += 2;

			// sample entry size and type
			writePos += ATOMHEADERSIZE;

			// 2 bytes unsigned Version;
			writePos += 2;
			// 2 bytes unsigned Revision;
			writePos += 2;
			// 4 bytes unsigned Vendor;
			writePos += 4;
			// 2 bytes unsigned NumberOfChannels;
			writePos += 2;
			// 2 bytes Sample size
			writePos += 2;
			// 2 bytes unsigned CompressionType;
			writePos += 2;
			// 2 bytes unsigned PacketSize;
			writePos += 2;
			// 2 bytes unsigned SamplingRate;
			writePos += 2;
			// 2 bytes unsigned reserved
			writePos += 2;
			// codec config
			if(media.trackAudioCodecConfigBytes != null)
				writePos += media.trackAudioCodecConfigBytes.length;
		}
		
		// The protection boxes nest inside the sample entry and have fixed sizes: sinf 8 + frma 12
		// + schm 20 + schi 8 + tenc 32 = 80, matching writeAtomFourCC, writeAtomSCHM and
		// writeAtomTENC.
		if(media.cencInfo != null && media.cencInfo.isValid())
		{
			// sinf
			writePos += 8;
			// frma
			writePos += 12;
			// schm
			writePos += 20;
			// schi
			writePos += 8;
			// tenc
			writePos += 32;
		}

		return writePos;
	}

	/**
	 * Opens stsd, writes one codec-specific sample entry, appends sinf protection boxes inside
	 * that entry when encrypted, then closes the entry and the stsd at the same end position. The
	 * layout of each branch must match the corresponding branch of getSTSDSize byte for byte.
	 */
	public static int writeAtomSTSD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			String codecAtomType = "";
			// Starts at the stsd's own start and is reassigned to the sample entry payload start
			// in every codec branch; the final stopAtom uses it to close the sample entry.
			int headerStartPos = startPos;

			// stsd
			// mdia/minf/stbl/stsd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int stsdDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// When encrypted, each branch swaps the sample entry type for an encrypted type and
			// keeps the real codec type in originalFormat, which the frma box later records.
			boolean isEncrypted = media.cencInfo != null && media.cencInfo.isValid();
			String originalFormat = null;

			// video: H.264 (7) or H.265 (12)
			if(media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, startPos, 4);
				startPos += 4;

				if(media.trackCodec == 7)
					codecAtomType = JSON.substring("", 91 + 82);
				else
					codecAtomType = Base64.regionMatches(368 / 115, "");
				
				if(isEncrypted)
				{
					originalFormat = codecAtomType;
					codecAtomType = Base64.regionMatches(29 - -57, "");
				}

				// sample entry
				startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
				headerStartPos = startPos;

				// reserved 4 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				// reserved 2 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				// data reference index 2 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 2);
				startPos += 2;

				// preDefined == 0
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				// reserved 
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				// reserved array 3 long
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;

				//width
				BufferUtils.intToByteArray(media.trackWidth, buffer, startPos, 2);
				startPos += 2;
				//height
				BufferUtils.intToByteArray(media.trackHeight, buffer, startPos, 2);
				startPos += 2;

				// h resolution
				BufferUtils.intToByteArray(0x00480000, buffer, startPos, 4);
				startPos += 4;
				// v resolution
				BufferUtils.intToByteArray(0x00480000, buffer, startPos, 4);
				startPos += 4;

				// data size
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;

				// frame count
				BufferUtils.intToByteArray(1, buffer, startPos, 2);
				startPos += 2;

				byte[] tempBytes = media.componentName.getBytes();
				// A length byte and a 31-byte name field make up a fixed 32-byte slot; startPos
				// moves 31 whatever the name length, keeping the entry at the 86 bytes getSTSDSize
				// counts, and a name must fit in 31 bytes to stay inside its slot.
				buffer[startPos] = (byte)(tempBytes.length&0xFF);
				startPos++;

				System.arraycopy(tempBytes, 0, buffer, startPos, tempBytes.length);
				startPos+= 31;

				// depth 2
				BufferUtils.intToByteArray(24, buffer, startPos, 2);
				startPos += 2;

				// color table id 2 always -1
				BufferUtils.intToByteArray(0xFFFF, buffer, startPos, 2);
				startPos += 2;

				// The private box is chosen by codec (AVC config bytes for 7, HEVC for 12) and is
				// left out entirely when those bytes are null, as getSTSDSize also assumes.
				byte[] videoPrivateBytes = null;
				String privateAtomType = null;
				if(media.trackCodec == 7)
				{
					videoPrivateBytes = media.trackAVCCBytes;
					privateAtomType = JSON.substring("", 23 * 15);
				}
				else
				{
					videoPrivateBytes = media.trackHVCCBytes;
					privateAtomType = JSON.substring("", 43 * 47);
				}

				if(videoPrivateBytes != null)
				{
					startPos = MP4FragmentWriter.startAtom(buffer, startPos, context);
					int privateDataPos = startPos;
					System.arraycopy(videoPrivateBytes, 0, buffer, startPos, videoPrivateBytes.length);
					startPos+=videoPrivateBytes.length;
					//set the size of the box
					MP4FragmentWriter.stopAtom(buffer,startPos, context, privateAtomType,privateDataPos);
				}
			}
			// audio: AAC (10)
			else if(media.trackType == 8 && media.trackCodec == 10)
			{

				// entry count
				BufferUtils.intToByteArray(1, buffer, startPos, 4);
				startPos += 4;

				codecAtomType = JSON.substring("", 37 * 37);
				if(isEncrypted)
				{
					originalFormat = codecAtomType;
					codecAtomType = JSON.substring("", 57 * 37);
				}

				// sample entry
				startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
				headerStartPos = startPos;

				// reserved 4 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				// reserved 2 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// data reference index 2 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 2);
				startPos += 2;

				// version 0
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// revision level
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				//  vendor
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;

				// number of channels
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, startPos, 2);
				startPos += 2;

				// bits per sample
				BufferUtils.intToByteArray(16, buffer, startPos, 2);
				startPos += 2;

				// audio compression id
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				// audio packet size
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// sample rate (integer part of 16.16 fixed point)
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, startPos, 2);
				startPos += 2;
				// 2 bytes unsigned reserved
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// esds
				startPos = MP4FragmentWriter.startAtom(buffer, startPos, context);
				int esdsTagStartPos = startPos;
				// esds version
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos+=4;
				int staticTrackType = 0x40;
				// 0x15 packs stream type 5 into the top six bits (5<<2 = 0x14) plus the reserved
				// bit 1.
				int mediaTrackPayloadTypeStart = 0x15;  // first six bits stream type (audio stream), then up stream and reserved bit
				int bufferSizeDB = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				int mediaTrackPlayLoadType = 2;
				byte[] decoderSpecificInfo = media.trackAudioCodecConfigBytes;
				// The full descriptor size of the codec config, or 0 when absent; it feeds both
				// the DecoderConfig length and, through getLengthFieldSize, the ES length, so the
				// nested lengths stay consistent.
				int decoderSpecificInfoSize = decoderSpecificInfo != null ? getLengthFieldSize(decoderSpecificInfo.length) : 0;

				// ES
				startPos = writeDescriptorHeader(buffer, startPos, 3, 3+getLengthFieldSize(13+decoderSpecificInfoSize)+getLengthFieldSize(1));
				// ES id
				BufferUtils.intToByteArray(media.trackId, buffer, startPos, 2);
				startPos += 2;
				// stream dep flag, url flag, ocr flag
				buffer[startPos] = 0;
				startPos++;
				// decoder config
				startPos = writeDescriptorHeader(buffer, startPos, 4, 13+decoderSpecificInfoSize);
				buffer[startPos] = (byte) (staticTrackType&0xFF);
				startPos++;
				buffer[startPos] = (byte) (mediaTrackPayloadTypeStart&0xFF);
				startPos++;
				BufferUtils.intToByteArray(bufferSizeDB, buffer, startPos, 3);
				startPos += 3;
				BufferUtils.intToByteArray(maxBitrate, buffer, startPos, 4);
				startPos+=4;
				BufferUtils.intToByteArray(avgBitrate, buffer, startPos, 4);
				startPos+=4;
				if(decoderSpecificInfo != null)
				{
					// decoder specific info
					startPos = writeDescriptorHeader(buffer, startPos, 5, decoderSpecificInfo.length);
					System.arraycopy(decoderSpecificInfo, 0, buffer, startPos, decoderSpecificInfo.length);
					startPos+= decoderSpecificInfo.length;
				}

				// SL config
				startPos = writeDescriptorHeader(buffer, startPos, 6, 1);
				buffer[startPos] = (byte)mediaTrackPlayLoadType;
				startPos++;

				//set the size of the box
				MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(41 * 27, ""),esdsTagStartPos);
			}
			
			// audio codec 2: sample entry only
			else if(media.trackType == 8 && media.trackCodec == 2)
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, startPos, 4);
				startPos += 4;

				// Codec 2 writes only the audio sample entry fields and no configuration box,
				// matching the size branch that counts just those fields.
				codecAtomType = Base64.regionMatches(-33 - -44, "");
				if(isEncrypted)
				{
					originalFormat = codecAtomType;
					codecAtomType = Base64.regionMatches(184 / 57, "");
				}

				// sample entry
				startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
				headerStartPos = startPos;

				// reserved 4 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				// reserved 2 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// data reference index 2 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 2);
				startPos += 2;

				// version 0
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// revision level
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				//  vendor
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;

				// number of channels
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, startPos, 2);
				startPos += 2;

				// bits per sample
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// audio compression id
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				// audio packet size
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// sample rate (integer part of 16.16 fixed point)
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, startPos, 2);
				startPos += 2;
				// 2 bytes unsigned reserved
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

			}
			// audio: AC-3 / E-AC-3 (1)
			else if(media.trackType == 8 && media.trackCodec == 1)
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, startPos, 4);
				startPos += 4;

				codecAtomType = Base64.regionMatches(57 - -12, "");
				if(isEncrypted)
				{
					originalFormat = codecAtomType;
					codecAtomType = JSON.substring("", -3 - 1);
				}
				else if(media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
				{
					codecAtomType = Base64.regionMatches(14 - -59, "");
				}

				// sample entry
				startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
				headerStartPos = startPos;

				// reserved 4 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;
				// reserved 2 bytes
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// data reference index 2 bytes
				BufferUtils.intToByteArray(1, buffer, startPos, 2);
				startPos += 2;

				// version 0
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// revision level
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				//  vendor
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;

				// number of channels, fixed at 2
				BufferUtils.intToByteArray(2, buffer, startPos, 2);
				startPos += 2;

				// bits per sample
				BufferUtils.intToByteArray(16, buffer, startPos, 2);
				startPos += 2;

				// audio compression id
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;
				// audio packet size
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// sample rate (integer part of 16.16 fixed point)
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, startPos, 2);
				startPos += 2;
				// 2 bytes unsigned reserved
				BufferUtils.intToByteArray(0, buffer, startPos, 2);
				startPos += 2;

				// The config bytes are copied verbatim with no header added, so any box framing
				// they need must already be part of those bytes; getSTSDSize counts them the same
				// way.
				if(media.trackAudioCodecConfigBytes != null)
				{
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buffer, startPos, media.trackAudioCodecConfigBytes.length);
					startPos += media.trackAudioCodecConfigBytes.length;
				}
			}
			else
			{
				if(isEncrypted)
				{
					originalFormat = Base64.regionMatches(27 + 113, "");
				}
				// entry count
				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos += 4;			
			}
			
			// Nesting is sinf { frma, schm, schi { tenc } }; the start calls push onto the context
			// and the stops pop in reverse, so schi must close before sinf.
			if(isEncrypted)
			{
				startPos = MP4FragmentWriter.writeStartSINF(buffer, startPos, context);
				startPos = MP4FragmentWriter.writeAtomFourCC(buffer, startPos, context, originalFormat);
				startPos = MP4FragmentWriter.writeAtomSCHM(buffer, startPos, context, media);
				startPos = MP4FragmentWriter.writeStartSCHI(buffer, startPos, context);
				startPos = MP4FragmentWriter.writeAtomTENC(buffer, startPos, context, media);
				startPos = MP4FragmentWriter.writeStopSCHI(buffer, startPos, context);
				startPos = MP4FragmentWriter.writeStopSINF(buffer, startPos, context);
			}
			
			//set the size of the sample entry box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, codecAtomType,headerStartPos);

			//set the size of the stsd box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", -55 - 43),stsdDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 399 / 98), e);
		}

		return startPos;
	}

	/**
	 * Writes a 12-byte box holding exactly the first 4 bytes of originalFormat; a string encoding
	 * to fewer than 4 bytes makes arraycopy fail and the error is logged.
	 */
	private static int writeAtomFourCC(byte[] buffer, int startPos, MP4FragmentWriterContext context, String originalFormat)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos,context);
			int atomDataPos = startPos;
			System.arraycopy(originalFormat.getBytes(), 0, buffer, startPos, 4);
			startPos+=4;
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(11 * 11, ""),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(27 + 68, ""), e);
		}
		return startPos;
	}
	
	/**
	 * A 32-byte box: version/flags, 3 protection bytes, the per-sample IV size and the 16-byte key
	 * id from cencInfo.getKIDBytes().
	 */
	private static int writeAtomTENC(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos,context);
			int atomDataPos = startPos;

			// write out the fields
			// version/flags
			buffer[startPos++] = 0;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3;
			
			// default is protected
			BufferUtils.intToByteArray(1, buffer, startPos, 3);
			startPos+=3;
			
			// default per-sample iv size
			if(media.cencInfo.getAlgorithm() == 2)
				buffer[startPos++] = 16;
			else
				buffer[startPos++] = (byte)media.sampleAuxData.get(0).iv.length;
			
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buffer, startPos, 16);
			startPos+=16;

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 291 / 67),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(1153 / 183, ""), e);				
		}
		return startPos;
	}

	/**
	 * The scheme type is chosen by cencInfo.getAlgorithm(): 1 and 2 each have their own type, and
	 * any other value is logged and written with a fallback type. Every branch copies 4 bytes,
	 * keeping the box at the 20 bytes getSTSDSize counts.
	 */
	private static int writeAtomSCHM(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos,context);
			int atomDataPos = startPos;

			// write out the fields
			// version/flags
			buffer[startPos++] = 0;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3;

			// scheme type
			switch(media.cencInfo.getAlgorithm())
			{
			case 1:
				System.arraycopy(Base64.regionMatches(63 * 5, "").getBytes(), 0, buffer, startPos, 4);
				break;
			case 2:
				System.arraycopy(Base64.regionMatches(47 - 4, "").getBytes(), 0, buffer, startPos, 4);
				break;
			default:
		    	WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 110 + 122)+media.cencInfo.getAlgorithm());
				System.arraycopy(Base64.regionMatches(51 + 62, "").getBytes(), 0, buffer, startPos, 4);
				break;					
			}

			startPos+=4;
			// scheme version
			BufferUtils.intToByteArray(0x10000, buffer, startPos, 4);
			startPos+=4;

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 66 + 9),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 51 - -20), e);				
		}
		return startPos;
	}

	/**
	 * Used only inside writeAtomSTSD to open the schi container that wraps tenc.
	 */
	private static int writeStartSCHI(byte[] buffer, int startPos, MP4FragmentWriterContext context)
	{
		startPos = startAtom(buffer,startPos, context);
		context.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopSCHI(byte[] buffer,int endPos, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,endPos, context, Base64.regionMatches(973 / 173, ""), context.popStartLoc());
		return endPos;
	}

	//======================
	public static int writeAtomTRUNDASH(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// version/flags
			buffer[startPos]=(byte)0;
			startPos++;

			// flags = data-offset-present -> MP4_TRUN_DATA_OFFSET 0x01
			// first-sample-flags-present -> MP4_TRUN_FIRST_FLAGS 0x04
			// sample-duration-present -> MP4_TRUN_SAMPLE_DURATION 0x100
			// sample-size-present -> MP4_TRUN_SAMPLE_SIZE 0x200
			// sample-flags-present -> MP4_TRUN_SAMPLE_FLAGS 0x400
			// sample-time-offset-present -> MP4_TRUN_SAMPLE_TIME_OFFSET 0x800

			int sampleFlags = media.trunFlags;

			BufferUtils.intToByteArray(sampleFlags, buffer, startPos, 3);
			startPos+=3;

			int sampleTotal = media.packets.size();

			// sample total
			BufferUtils.intToByteArray(sampleTotal, buffer, startPos, 4);
			startPos+=4;

			if((sampleFlags&MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET )
			{
				long mediaOffset = dataOffset;
				BufferUtils.longToByteArray(mediaOffset, buffer, startPos, 4);
				startPos+=4;
			}

			if((sampleFlags&MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS )
			{
				// flags
				//			!< A 32-bit integer that specifies an alternative set of media sample 
				//			dependency flags for the first media sample. If applicable, this field contains a legal
				//			set of flags or 0. It is an error if this field is not 0 if the first-sample-flags-present 
				//			flag (0x000004) is clear.

				BufferUtils.intToByteArray(0, buffer, startPos, 4);
				startPos+=4;
			}

			int lastTimeCode = 0;
			long compositionOffset = 0;

			for(int i=0;i<sampleTotal;i++)
			{
				long sampleDuration = 0;
				long writeSampleDuration = 0;
				int writeSampleSize = 0;

				// Each duration is the gap to the next packet's timecode, and the last packet
				// measures up to media.lastTimecode. Example: timecodes 0, 3000, 6000 and
				// lastTimecode 9000 give 3000 for each sample. An empty packet list writes no
				// entries.
				if(i == sampleTotal-1)
					sampleDuration = media.lastTimecode-media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode();

				writeSampleDuration = sampleDuration;

				writeSampleSize = media.packets.get(i).getSize();
				// The composition offset comes straight from the packet's getCTTS() and is written
				// as 4 bytes.
				compositionOffset = media.packets.get(i).getCTTS();

				// Per-sample flags are always written as 0 when the sample-flags bit is set.
				int writeSampleFlags = 0;

				lastTimeCode += sampleDuration;

				if((sampleFlags&MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION )
				{
					BufferUtils.longToByteArray(writeSampleDuration, buffer, startPos, 4);
					startPos+=4;
				}

				if((sampleFlags&MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE )
				{
					// sample size
					BufferUtils.intToByteArray(writeSampleSize, buffer, startPos, 4);
					startPos+=4;
				}

				if((sampleFlags&MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS )
				{
					// sample flags
					BufferUtils.intToByteArray(writeSampleFlags, buffer, startPos, 4);
					startPos+=4;
				}

				if((sampleFlags&MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET )
				{
					// sample composition time offset
					BufferUtils.longToByteArray(compositionOffset, buffer, startPos, 4);
					startPos+=4;					
				}
			}
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(710 / 154, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(23 * 49, ""), e);
		}
		return startPos;
	}

	/**
	 * Fixed layout of duration, size and composition offset per sample (12 bytes each), which is
	 * what getFragmentSize counts. Durations and offsets are multiplied by media.timescaleAdjust
	 * to convert to the fragment's timescale.
	 */
	public static int writeAtomTRUN(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			//----- TRUN (TRACKFRAMERUN)

			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags
			buffer[startPos]=(byte)0;
			startPos++;

			// flags
			// sample-duration-present
			// sample-size-present
			// sample-time-offset-present
			BufferUtils.intToByteArray(MP4_TRUN_SAMPLE_DURATION|MP4_TRUN_SAMPLE_SIZE|MP4_TRUN_SAMPLE_TIME_OFFSET, buffer, startPos, 3);
			startPos+=3;

			// sample total
			int sampleTotal = media.packets.size();
			BufferUtils.intToByteArray(sampleTotal, buffer, startPos, 4);
			startPos+=4;


			int lastTimeCode = 0;
			long compositionOffset = 0;

			for(int i=0;i<sampleTotal;i++)
			{
				long sampleDuration = 0;
				long writeSampleDuration = 0;
				int writeSampleSize = 0;

				if(i == sampleTotal-1)
					sampleDuration = media.lastTimecode-media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode();

				// Example: with timescaleAdjust 10, a packet gap of 1000 becomes 10000, and a CTTS
				// of 200 is written as 2000.
				writeSampleDuration = sampleDuration * media.timescaleAdjust;

				writeSampleSize = media.packets.get(i).getSize();
				compositionOffset = media.packets.get(i).getCTTS();

				lastTimeCode += writeSampleDuration;

				// sample duration
				BufferUtils.longToByteArray(writeSampleDuration, buffer, startPos, 4);
				startPos+=4;

				// sample size
				BufferUtils.intToByteArray(writeSampleSize, buffer, startPos, 4);
				startPos+=4;

				// sample time offset
				long writeTimeOffset = compositionOffset*media.timescaleAdjust;
				BufferUtils.longToByteArray(writeTimeOffset, buffer, startPos, 4);
				startPos+=4;
			}

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 238 / 60),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(62 + 56, ""), e);
		}
		return startPos;
	}

	/**
	 * One dependency byte per packet after the 4 version/flags bytes, so the box is 12 + packet
	 * count bytes, matching getFragmentSize.
	 */
	public static int writeAtomSDTP(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags
			buffer[startPos]=(byte)0;
			startPos++;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3;

			// one dependency byte per sample:
			// 0x24 = depends on no other sample (frame type 1), 0x14 = depends on other samples
			int sampleTotal = media.packets.size();
			for(int i=0;i<sampleTotal;i++)
			{
				BufferUtils.longToByteArray(media.packets.get(i).getFrameType() == 1 ? 36 : 20, buffer, startPos, 1);
				startPos++;
			}

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 140 / 42),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 107 + 69), e);
		}
		return startPos;
	}
	//======================
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int writePos = 0;

		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// entry count 4 bytes
		writePos += 4;

		return writePos;
	}

	/**
	 * Writes version 0, flags 0 and an entry count of 0, the 16 bytes getSTTSEmpty counts.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the stts
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(22 + 95, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(15 * 35, ""), e);
		}

		return startPos;
	}
	//======================
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// entry count 4 bytes
		writePos += 4;
		return writePos;
	}

	/**
	 * Writes the same 16-byte zero-entry layout as the stts writer; getSTSCEmpty counts those 16
	 * bytes.
	 */
	public static int writeAtomSTSCEmpty(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the stsc
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 400 / 125),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", -14 + 90), e);
		}

		return startPos;
	}

	//======================
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// sample size
		writePos += 4;
		// entry count 4 bytes
		writePos += 4;
		return writePos;
	}

	public static int writeAtomSTSZEmpty(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the stsz
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// sample size
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			// entry count
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 495 / 81),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(23 + 93, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		//entry count 4 bytes
		writePos += 4;
		return writePos;
	}

	public static int writeAtomSTCOEmpty(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the stco
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version
			buffer[startPos]=(byte)0;
			startPos++;

			// flags 3 bytes
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos += 3;

			// entry count
			BufferUtils.intToByteArray(0, buffer, startPos, 4);
			startPos += 4;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 336 / 53),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(39 * 53, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		int objDesTagSize = 7;
		// atom header
		writePos += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// initial object descriptor header
		writePos += getDescriptorHeaderSize(16,objDesTagSize);
		// object descriptor size
		writePos += objDesTagSize;

		return writePos;
	}

	/**
	 * The descriptor length 7 must equal the 2 id bytes plus 5 profile bytes written below; a
	 * profile byte is 0xFE when its track is present and 0xFF when absent.
	 */
	public static int writeAtomIODS(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags
			buffer[startPos]=(byte)0; // version
			startPos++;
			BufferUtils.intToByteArray(0, buffer, startPos, 3); // flags
			startPos += 3;

			// initial object descriptor header
			int objDesTagSize = 7;	    
			startPos = writeDescriptorHeader(buffer, startPos, 16, objDesTagSize); 

			// object descriptor id, URL flag & reserved bits
			BufferUtils.intToByteArray(0x4F, buffer, startPos, 2);
			startPos += 2;

			buffer[startPos] = -1; // scene profile level indicator
			startPos++;
			buffer[startPos] = -1; // audio profile level indicator
			startPos++;
			buffer[startPos] = (byte) ((videoMedia != null) ? 0xFE : 0xFF); // video profile level indicator
			startPos++;
			buffer[startPos] = (byte) ((audioMedia != null) ? 0xFE : 0xFF); // audo profile level indictor
			startPos++;
			buffer[startPos] = -1; // IPDM profile level indicator
			startPos++;

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 98 + 20),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(116 + 114, ""), e);
		}

		return startPos;
	}
	//======================
	public static int getMEHDSize(MP4FragmentWriterMedia media)
	{
		int totalSize = 0;

		// atom header
		totalSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		// fragment duration
		totalSize += 4;

		return totalSize;
	}

	/**
	 * Version 0 limits the duration field to 4 bytes, so only the low 32 bits of the duration
	 * argument are stored.
	 */
	public static int writeAtomMEHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, long duration)
	{
		try
		{
			// write out the mehd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags
			buffer[startPos]=(byte)0; // version
			startPos++;
			BufferUtils.intToByteArray(0, buffer, startPos, 3); // flags
			startPos += 3;

			BufferUtils.longToByteArray(duration, buffer, startPos, 4);
			startPos += 4;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", -23 - -47),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", -7 - -27), e);
		}

		return startPos;
	}
	//======================
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		int totalSize = 0;

		// atom header
		totalSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		// track id
		totalSize += 4;
		// default sample description index
		totalSize += 4;
		// default sample duration
		totalSize += 4;
		// default sample size
		totalSize += 4;
		// default sample flags
		totalSize += 4;

		return totalSize;
	}

	/**
	 * Defaults written here apply to every fragment sample of trackId unless a tfhd or trun
	 * overrides them; description index, duration and size defaults are all 1.
	 */
	public static int writeAtomTREX(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// write out the trex
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags
			buffer[startPos]=(byte)0; // version
			startPos++;
			BufferUtils.intToByteArray(0, buffer, startPos, 3); // flags
			startPos += 3;

			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, startPos, 4);
			startPos += 4;

			// default sample description index
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos += 4;

			// default sample duration
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos += 4;

			// default sample size
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos += 4;

			// default sample flags: video (9) sets sample_is_non_sync_sample,
			// other tracks default to sync samples
			BufferUtils.intToByteArray(media.trackType == 9 ? 0x00010000 : 0x00, buffer, startPos, 4);
			startPos += 4;

			// set the size of the box
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(45 - -56, ""),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(1425 / 251, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		// atom header + sample count
		int writePos = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// flags = data-offset-present -> MP4_TRUN_DATA_OFFSET 0x01
		// first-sample-flags-present -> MP4_TRUN_FIRST_FLAGS 0x04
		// sample-duration-present -> MP4_TRUN_SAMPLE_DURATION 0x100
		// sample-size-present -> MP4_TRUN_SAMPLE_SIZE 0x200
		// sample-flags-present -> MP4_TRUN_SAMPLE_FLAGS 0x400
		// sample-time-offset-present -> MP4_TRUN_SAMPLE_TIME_OFFSET 0x800

		int sampleFlags = media.trunFlags;

		if((sampleFlags&MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET )
		{
			writePos += 4;
		}

		if((sampleFlags&MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS )
		{
			writePos += 4;
		}

		int sampleTotal = media.packets.size();
		if((sampleFlags&MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION )
		{
			writePos += 4*sampleTotal;
		}

		if((sampleFlags&MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE )
		{
			writePos += 4*sampleTotal;
		}

		if((sampleFlags&MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS )
		{
			writePos += 4*sampleTotal;
		}

		if((sampleFlags&MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET )
		{
			writePos += 4*sampleTotal;
		}

		return writePos;
	}

	//======================
	public static int writeAtomMFHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			//----- mfhd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags 
			buffer[startPos] = (byte)0;
			startPos++;
			BufferUtils.intToByteArray(0, buffer, startPos,3);
			startPos+=3;

			// sequence number 4 bytes
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, startPos, 4);
			startPos += 4;

			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(-32 - -56, ""),atomDataPos);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(63 * 27, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		// main header size
		writePos += ATOMHEADERSIZE	+	VERSIONFLAGSSIZE;
		// track id
		writePos += 4;
		// base data offset
		if((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			writePos += 8;
		// sample description index
		if((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			writePos += 4;
		// default sample duration
		if((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			writePos += 4;
		// default sample size
		if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			writePos += 4;
		// default sample flags
		if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			writePos += 4;
		return writePos;
	}

	/**
	 * Writes the optional fields in exactly the order getTfhdSize adds them; the low 24 bits of
	 * tfhdFlags go into the flags field.
	 */
	public static int writeAtomTFHD(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			//----- tfhd
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags 
			buffer[startPos] = (byte)0;
			startPos++;
			BufferUtils.intToByteArray(media.tfhdFlags, buffer, startPos,3);
			startPos+=3;

			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, startPos, 4);
			startPos += 4;	

			// base data offset
			if((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buffer, startPos, 8);
				startPos += 8;
			}
			// sample description index
			if((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buffer, startPos, 4);
				startPos += 4;
			}
			// default sample duration
			if((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buffer, startPos, 4);
				startPos += 4;
			}
			// default sample size
			if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buffer, startPos, 4);
				startPos += 4;
			}
			// default sample flags
			if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buffer, startPos, 4);
				startPos += 4;
			}

			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(11 + 7, ""),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(28 + 10, ""), e);
		}

		return startPos;
	}

	//======================
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE	+	VERSIONFLAGSSIZE+8;
	}

	/**
	 * Version 1 is always used so that startTimecode keeps all 64 bits.
	 */
	public static int writeAtomTFDT(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			//----- TFDT Track Fragment Decode Time
			// 20 bytes
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			// version/flags 
			buffer[startPos]=(byte)1;
			startPos++;
			// set flags
			BufferUtils.intToByteArray(0, buffer, startPos,3);
			startPos+=3;

			// base media decode time
			BufferUtils.longToByteArray(media.startTimecode, buffer, startPos, 8);
			startPos += 8;
			
			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(39 - 40, ""),atomDataPos);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(61 * 47, ""), e);
		}

		return startPos;
	}


	//======================
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// write the guid
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, startPos, PLAYREADY_GUID_BYTES.length);
			startPos += PLAYREADY_GUID_BYTES.length;

			// write the version
			buffer[startPos] = 0;
			startPos++;

			byte[] keyId = media.playReadySampleData.getKeyId();

			// write the flags
			BufferUtils.intToByteArray((keyId == null ? 0 : 0x01)+(media.playReadySampleData.isSubSamples() ? 0x02 : 0), buffer, startPos, 3);
			startPos += 3;

			if(keyId != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, buffer, startPos, 3);
				startPos += 3;
				BufferUtils.intToByteArray(ivLen, buffer, startPos, 1);
				startPos += 1;

				System.arraycopy(keyId, 0, buffer, startPos, keyId.length);
				startPos += keyId.length;
			}

			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, startPos, 4);
			startPos += 4;

			for(PacketFragment pf : media.playReadySampleData.getFragments())
			{
				System.arraycopy(pf.getBuffer(), pf.getOffset(), buffer, startPos, pf.getLen());
				startPos += pf.getLen();
			}

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 100 - 86),atomDataPos);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(-52 - -14, ""), e);
		}

		return startPos;
	}

	//======================
	public static int writeAtomUUID(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = writeAtomUUIDDuration(buffer, startPos, context, media);
			startPos = writeAtomUUIDReadAhead(buffer, startPos, context, media);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(-55 - 12, ""), e);
		}
		return startPos;
	}

	/**
	 * After the 16-byte type GUID comes version 1, then startTimecode and duration as 8-byte
	 * fields, giving the 44 bytes the size methods assume.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// 44 bytes
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			byte[] uuidType = BufferUtils.decodeHexString(Base64.regionMatches(775 / 126, ""));
			System.arraycopy(uuidType, 0, buffer, startPos, uuidType.length);
			startPos += uuidType.length;

			// version
			buffer[startPos] = 1;
			startPos++;
			// set flags
			BufferUtils.intToByteArray(0, buffer, startPos,3);
			startPos+=3;

			// start time
			BufferUtils.longToByteArray(media.startTimecode, buffer, startPos, 8);
			startPos += 8;		

			// duration
			BufferUtils.longToByteArray(media.duration, buffer, startPos, 8);
			startPos += 8;	

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 57 * 43),atomDataPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(9 * 63, ""), e);
		}

		return startPos;
	}

	/**
	 * The entry count is a single byte, followed by one 8-byte start and 8-byte duration per
	 * entry; readAheadStartTimes must have at least as many entries as readAheadDurations.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, startPos, READ_AHEAD_GUID_BYTES.length);
			startPos += READ_AHEAD_GUID_BYTES.length;

			buffer[startPos] = 1;
			startPos++;
			// set flags
			BufferUtils.intToByteArray(0, buffer, startPos,3);
			startPos+=3;
			int readAheadCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(readAheadCount, buffer, startPos,1);
			startPos+=1;
			for(int i=0; i<readAheadCount; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, startPos, 8);
				startPos += 8;		
				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, startPos, 8);
				startPos += 8;	
			}

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 97 + 10),atomDataPos);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(595 / 108, ""), e);
		}

		return startPos;
	}
	//=========

	public static int writeAtomPSSH(byte[] buffer, int startPos, MP4FragmentWriterContext context, CencInfo cencInfo, ICencDRMInfo drmInfo)
	{
		try
		{
			if(cencInfo != null && drmInfo != null)
			{	
				startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
				int atomDataPos = startPos;
				//version
				buffer[startPos++] = 0;
				//flags
				BufferUtils.intToByteArray(0, buffer, startPos, 3);
				startPos += 3;
				
				// the system id
				System.arraycopy(BufferUtils.decodeHexString(drmInfo.getSystemId().replace("", "")), 0, buffer, startPos, 16);
				startPos += 16;
				
				// The same getPsshData call with the same rotating-key flag is made by
				// getPsshSize; it must return data of the same length both times for the predicted
				// size to hold.
				byte[] psshData = drmInfo.getPsshData(cencInfo.getIsRotatingKeys());
				int psshDataLen = psshData != null ? psshData.length : 0;
				
				// write the pssh data len
				BufferUtils.intToByteArray(psshDataLen, buffer, startPos, 4);
				startPos += 4;
				
				if(psshDataLen > 0)
				{
					System.arraycopy(psshData, 0, buffer, startPos, psshDataLen);
					startPos += psshDataLen;
				}

				MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(35 * 57, ""),atomDataPos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", -49 - 43), e);
		}

		return startPos;
	}

	/**
	 * 8 header + 4 version/flags + 16 system id + 4 length + data bytes; 60 bytes of pssh data
	 * give 92. Returns 0 when media.cencInfo or the DRM entry is null, matching the writer's empty
	 * case.
	 */
	private static int getPsshSize(MP4FragmentWriterMedia media, ICencDRMInfo cencDRMInfo)
	{
		int writePos = 0;
		if(media.cencInfo != null && cencDRMInfo != null)
		{
			// atom
			writePos += 8;
			// flags
			writePos +=4;
			// the system id
			writePos += 16;
			byte[] psshData = cencDRMInfo.getPsshData(media.cencInfo.getIsRotatingKeys());
			writePos += 4;
			writePos += psshData != null ? psshData.length : 0;
		}
		return writePos;
	}
	
	//===
	
	public static int writeAtomSAIZ(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// write out the fields
			// version/flags
			buffer[startPos++] = 0;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3;

			// default sample info size, sample count
			buffer[startPos++] = 0;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, startPos, 4);
			startPos+=4;

			for(MPEGDashSampleAuxiliaryData saiData : media.sampleAuxData)
				buffer[startPos++] = (byte)saiData.getSize();

			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(907 / 150, ""),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 1063 / 190), e);
		}
		return startPos;
	}
	/**
	 * 8 header + 4 version/flags + 1 default size + 4 count + one byte per aux entry; 30 entries
	 * give 47.
	 */
	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		return 17+media.sampleAuxData.size();
	}


	//=
	public static int writeAtomSAIO(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int headerOffset, int dataSize)
	{
		try
		{
			int startOfSAIO = startPos;
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// write out the fields
			// version/flags
			buffer[startPos++] = 0;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3;

			// entry count
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos+=4;

			BufferUtils.intToByteArray(dataSize+getSENCHeaderSize(media)-headerOffset, buffer, startPos, 4);
			startPos+=4;

			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(43 * 33, ""),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(404 / 65, ""), e);
		}
		return startPos;
	}	
	/**
	 * 8 header + 4 version/flags + 4 entry count + one 4-byte offset = 20.
	 */
	public static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		return 20;
	}

	//
	public static int writeAtomSENC(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// write out the fields
			// version/flags
			buffer[startPos++] = 0;
			int flags = 0;

			// video tracks use subsample encryption
			if(media.trackType == 9)
				flags |= 2;

			BufferUtils.intToByteArray(flags, buffer, startPos, 3);
			startPos+=3;

			// sample data
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, startPos, 4);
			startPos+=4;

			for(MPEGDashSampleAuxiliaryData saiData : media.sampleAuxData)
			{
				System.arraycopy(saiData.iv, 0, buffer, startPos, saiData.iv.length);
				startPos+=saiData.iv.length;

				if((flags&2) == 2)
				{
					BufferUtils.intToByteArray(saiData.subSamples.size(), buffer, startPos, 2);
					startPos+=2;

					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>)(List)saiData.subSamples)
					{
						// clear bytes
						BufferUtils.intToByteArray(subSample.clearDataSize, buffer, startPos, 2);
						startPos+=2;
						// encrypted bytes
						BufferUtils.intToByteArray(subSample.encryptedDataSize, buffer, startPos, 4);
						startPos+=4;
					}
				}
			}			

			MP4FragmentWriter.stopAtom(buffer,startPos, context, Base64.regionMatches(-21 - 29, ""),atomDataPos);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 95 - 84), e);
		}
		return startPos;
	}
	
	/**
	 * 16 header bytes plus getSize() of each aux entry; getSize() must equal what writeAtomSENC
	 * emits for that entry, e.g. an 8-byte IV with two video sub-samples is 8+2+12 = 22.
	 */
	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		writePos += 16;
		for(MPEGDashSampleAuxiliaryData saioData : media.sampleAuxData)
			writePos += saioData.getSize();
		return writePos;
	}
	
	/**
	 * 8 box header + 4 version/flags + 4 sample count; writeAtomSAIO adds this to reach the first
	 * entry.
	 */
	private static int getSENCHeaderSize(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	//===	

	public static int writeAtomSBGP(byte[] buffer,int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = MP4FragmentWriter.startAtom(buffer,startPos, context);
			int atomDataPos = startPos;
			// write out the fields
			// version/flags
			buffer[startPos++] = 0;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3;

			// write out the grouping type
			System.arraycopy(Base64.regionMatches(9 * 47, "").getBytes(), 0, buffer, startPos, 4);
			startPos+=4;

			// entry count
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos+=4;

			// sample count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, startPos, 4);
			startPos+=4;

			// group description index
			BufferUtils.intToByteArray(0x00010001, buffer, startPos, 4);
			startPos+=4;

			MP4FragmentWriter.stopAtom(buffer,startPos, context, JSON.substring("", 55 * 37),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(59 + 87, ""), e);
		}
		return startPos;
	}	
	/**
	 * 8 header + 4 version/flags + 4 grouping type + 4 entry count + 4 sample count + 4 group
	 * index = 28.
	 */
	private static int getSBGPSize(MP4FragmentWriterMedia media)
	{
		return 28;
	}
	
	//=== SGPD
	public static int writeAtomSGPD(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			startPos = startAtom(buffer, startPos, context);
			int atomDataPos = startPos;
			// version/flags
			buffer[startPos++] = 1;
			BufferUtils.intToByteArray(0, buffer, startPos, 3);
			startPos+=3; 
			// grouping type
			System.arraycopy(JSON.substring("", 40 + 19).getBytes(), 0, buffer, startPos, 4);
			startPos+=4; 
			
			// default length
			BufferUtils.intToByteArray(getSGPDEntrySize(), buffer, startPos, 4);
			startPos+=4; 
			
			// entry count
			BufferUtils.intToByteArray(1, buffer, startPos, 4);
			startPos+=4; 
			
			startPos = writeSGPDEntry(buffer, startPos, context, media);
			
			stopAtom(buffer,startPos, context, JSON.substring("", -22 - -47),atomDataPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.substring("", 55 * 3), e);
		}
		return startPos;
	}
	
	/**
	 * 24 bytes of header fields plus one 20-byte entry = 44.
	 */
	private static int getSGPDSize(MP4FragmentWriterMedia media)
	{
		int writePos = 0;
		// atom header
		writePos += 8;
		// version/flags
		writePos += 4;
		// grouping type
		writePos += 4;
		// default length
		writePos += 4;
		// entry count
		writePos += 4;
		writePos += getSGPDEntrySize();
		return writePos;
	}

	/**
	 * Same layout as the tail of tenc: a 3-byte value 1 giving the protected byte, the IV size (16
	 * for algorithm 2, otherwise the first aux entry's IV length) and the 16-byte key id.
	 */
	private static int writeSGPDEntry(byte[] buffer, int startPos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// is protected
			BufferUtils.intToByteArray(1, buffer, startPos, 3);
			startPos+=3;
			
			// per-sample iv size
			if(media.cencInfo.getAlgorithm() == 2)
				buffer[startPos++] = 16;
			else
				buffer[startPos++] = (byte)media.sampleAuxData.get(0).iv.length;
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buffer, startPos, 16);
			startPos+=16;		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches(108 + 10, ""), e);
		}
		return startPos;
	}
	
	/**
	 * 3 protection bytes + 1 IV size + 16 key id = 20, used both as the sgpd default length and in
	 * getSGPDSize.
	 */
	private static int getSGPDEntrySize()
	{
		return 20;
	}
	
}
