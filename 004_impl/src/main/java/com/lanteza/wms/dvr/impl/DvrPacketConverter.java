/*
 * Converts held DVR packets into DVR chunks. Each create method copies timing, codec and
 * encryption data from a DvrPacketHolder onto a new DvrChunk, builds a moof/mdat header for the
 * holder's packets, and appends the packets' payload fragments behind that header.
 * collectMediaPackets flattens a group holder into its members, and toSmoothMediaPacket strips the
 * FLV tag prefix and multiplies millisecond timecodes by 10000, the same scale the header writers
 * use for chunk start and duration. The header array is sized first and then written atom by atom
 * in a fixed order, ending with an open mdat so the payload can follow directly. onMetadata chunks
 * take a separate path that writes only a moof carrying a metadata atom.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {

	/**
	 * Builds an audio chunk, so the holder's codec info must be a MediaCodecInfoAudio or the cast
	 * fails. The bitrate is computed once from payload sizes, stored on the chunk and passed into
	 * the header, so both carry the same value.
	 */
	public DvrChunk createDvrAudioChunk(long chunkStart, int sequenceNumber, int duration, DvrPacketHolder chunkInfo) {
		DvrChunk chunk = new DvrChunk();
		List<DvrMediaPacket> chunkPackets = collectMediaPackets(chunkInfo);

		long packetStart = chunkInfo.getPacketTimecode();
		long packetStart90 = chunkInfo.getPacketTimecode90();
		long utcStart = chunkInfo.getUtcTimecode();

		chunk.setDvrStart(chunkStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio) chunkInfo.getCodecInfo();
		chunk.setMediaInfoAudio(mediaCodecInfoAudio);
		
		int bitrate = computeBitrate(duration, chunkPackets);
		chunk.setBitrate(bitrate);
		// The encryption entries are copied into a new holder, so the chunk never shares the
		// source holder; a null or empty source leaves the chunk with an empty holder.
		DvrEncryptionInfoHolder encryptHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = chunkInfo.getEncryptions();
		if(holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())) {
			for(IDvrEncryptionInfo encryptInfo : holder.getEncrypts()) {
				encryptHolder.addEncryption(encryptInfo);
			}
		}
		chunk.setEncrypts(encryptHolder);

		// build header (moof) for chunk packets
		DvrChunkHeader headerInfo = buildMoofHeader(chunkStart, sequenceNumber, duration, bitrate, chunkInfo);
		// create chunk byte array
		byte[] chunkBytes = assembleChunkBytes(chunkPackets, headerInfo);
		// set chunk byte array
		chunk.setBytes(chunkBytes);

		return chunk;
	}

	/**
	 * The header fragment goes first and the packets' fragments follow in list order. The header
	 * ends with the mdat start written for the media size, so the payload bytes must come right
	 * after it and in the same packet order.
	 */
	private final byte[] assembleChunkBytes(List<DvrMediaPacket> chunkPackets, DvrChunkHeader headerInfo) {
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(headerInfo.getHeaderData());
		for (DvrMediaPacket packet : chunkPackets) {
			List<IPacketFragment> fragList = packet.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment frag : fragList){
				fragments.addPacketFragment(frag);
			}
		}
		byte[] chunkBytes = fragments.toByteArray();
		return chunkBytes;
	}
	
    /**
     * Follows the same steps as the audio path, except that the codec info is cast to
     * MediaCodecInfoVideo and stored as video info.
     */
    public DvrChunk createDvrVideoChunk(long chunkStart, int sequenceNumber, int duration, DvrPacketHolder chunkInfo) {
    	List<DvrMediaPacket> chunkPackets = collectMediaPackets(chunkInfo);

    	DvrChunk chunk = new DvrChunk();

		long packetStart = chunkInfo.getPacketTimecode();
		long packetStart90 = chunkInfo.getPacketTimecode90();
		long utcStart = chunkInfo.getUtcTimecode();

		chunk.setDvrStart(chunkStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo) chunkInfo.getCodecInfo();
		chunk.setMediaInfoVideo(mediaCodecInfoVideo);
		
		int bitrate = computeBitrate(duration, chunkPackets);
		chunk.setBitrate(bitrate);
		DvrEncryptionInfoHolder encryptHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = chunkInfo.getEncryptions();
		if(holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())) {
			for(IDvrEncryptionInfo encryptInfo : holder.getEncrypts()) {
				encryptHolder.addEncryption(encryptInfo);
			}
		}
		chunk.setEncrypts(encryptHolder);
		
		DvrChunkHeader headerInfo = buildMoofHeader(chunkStart, sequenceNumber, duration, bitrate, chunkInfo);
		byte[] chunkBytes = assembleChunkBytes(chunkPackets, headerInfo);
		// set chunk byte array
		chunk.setBytes(chunkBytes);

		return chunk;
    }

	/**
	 * Packets are collected again from the holder here rather than taken from the caller. Chunk
	 * start and duration are multiplied by 10000 to match the scaled packet timecodes: chunkStart
	 * 5000 and duration 2000 give startTimecode 50,000,000 and duration 20,000,000, and
	 * lastTimecode becomes the first packet's timecode plus 20,000,000. Any exception is logged
	 * and the method returns null.
	 */
	private final DvrChunkHeader buildMoofHeader(long chunkStart, int sequenceNumber, int duration, int bitrate, DvrPacketHolder keyPacket) {
		DvrChunkHeader headerInfo = null;
		
		try {
			List<DvrMediaPacket> audioKeyPackets = collectMediaPackets(keyPacket);
			List<IMP4MediaPacket> keyFramePackets = new ArrayList<IMP4MediaPacket>(audioKeyPackets.size());
			for (DvrMediaPacket mediaPacket : audioKeyPackets){
				keyFramePackets.add(mediaPacket.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = keyFramePackets;
			
			// get(0) needs at least one packet; with an empty list it throws into the catch below,
			// and the method returns null.
			media.lastTimecode = keyFramePackets.get(0).getTimecode() + (duration * 10000);
			media.timescaleAdjust = 1;
			
			media.sequenceNumber = sequenceNumber;

			media.startTimecode = chunkStart * 10000;
			media.duration = duration * 10000;
			
			IMediaCodecInfo mediaCodecInfo = keyPacket.getCodecInfo();
			
			// The array is sized in advance from the media and the holder, so every write below
			// must stay inside fragmentSize. mdatContentLen is only recorded in the mdat header;
			// the media bytes themselves are appended later by assembleChunkBytes.
			int fragmentSize = DvrChunkCreator.getFragmentSize(media, keyPacket, false);
			int mdatContentLen = DvrChunkCreator.getMediaSize(media);
			
			byte[] fragment = new byte[fragmentSize];

			// Each writer returns the next free offset, so the calls must run in this order: open
			// moof, the two UUID atoms for the chunk header and codec info, mfhd, then traf with
			// tfhd, trun, sdtp and a UUID atom, close traf and moof, and open mdat.
			int offset = DvrChunkCreator.writeStartMOOF(fragment, 0, context);
			
			int codec = keyPacket.getCodec();
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragment, offset, context, keyPacket, chunkStart, duration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(fragment, offset, context, mediaCodecInfo, keyPacket.getType(), codec);
			offset = DvrChunkCreator.writeAtomMFHD(fragment, offset, context, media);
			offset = DvrChunkCreator.writeStartTRAF(fragment, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(fragment, offset, context, media);
			offset = DvrChunkCreator.writeAtomTRUN(fragment, offset, context, media);
			offset = DvrChunkCreator.writeAtomSDTP(fragment, offset, context, media);
			offset = DvrChunkCreator.writeAtomUUID(fragment, offset, context, media);
			offset = DvrChunkCreator.writeStopTRAF(fragment, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(fragment, offset, context);
			offset = DvrChunkCreator.writeStartMDAT(fragment, offset, context);
			DvrChunkCreator.writeStopMDAT(fragment, offset, context, mdatContentLen);
	
			headerInfo = new DvrChunkHeader();
			headerInfo.setHeaderData(new PacketFragment(fragment, 0, fragmentSize));
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.substring("",71+24), ex);
		}
		return headerInfo;
	}

	/**
	 * Writes only a moof start, one metadata UUID atom built from the AMF packet, and the moof end
	 * into an array sized by DvrOnMetadataChunkWriter. Any exception is logged and the method
	 * returns null.
	 */
	private final DvrChunkHeader buildMetadataHeader(long chunkStart, long timecode, AMFPacket packet) {
		DvrChunkHeader headerInfo = null;
		
		try {
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);

			byte[] fragment = new byte[fragmentSize];

			int offset = DvrOnMetadataChunkWriter.writeStartMOOF(fragment, 0, context);

			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragment, offset, context, packet);

			DvrOnMetadataChunkWriter.writeStopMOOF(fragment, offset, context);

			headerInfo = new DvrChunkHeader();
			headerInfo.setHeaderData(new PacketFragment(fragment, 0, fragmentSize));
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.regionMatches(464/94, ""), ex);
		}
		return headerInfo;
	}
	
	/**
	 * A group holder adds one entry per child, in child order, and a group with null or empty
	 * children gives an empty list. A non-group holder gives a one-element list.
	 */
	private final List<DvrMediaPacket> collectMediaPackets(DvrPacketHolder chunkInfo) {
		List<DvrMediaPacket> chunkPackets = new ArrayList<DvrMediaPacket>();
		
		if (chunkInfo.isGroup()){
	        List<DvrPacketHolder> holders = chunkInfo.getHolders();
	        if (holders != null && !holders.isEmpty()){
	        	for (DvrPacketHolder holder:holders){
	        		DvrMediaPacket mediaPacket = toMediaPacket(holder);
	        		chunkPackets.add(mediaPacket);
	        	}
	        }
		}
		else{
    		DvrMediaPacket mediaPacket = toMediaPacket(chunkInfo);
    		chunkPackets.add(mediaPacket);
		}
		return chunkPackets;
	}

	/**
	 * Returns null when the holder is itself a group or when toSmoothMediaPacket produces nothing
	 * for the packet type.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder) {
		DvrMediaPacket mediaPacket = null;
		if (!holder.isGroup()){
			SmoothStreamingMediaPacket smoothMediaPacket = toSmoothMediaPacket(holder.getPacket());
			long timecode90 = holder.getPacketTimecode90();

			if (smoothMediaPacket != null) {
				mediaPacket = new DvrMediaPacket(smoothMediaPacket);
				// The holder's 90-based timecode is carried on the media packet next to the scaled
				// timecode.
				mediaPacket.setTimecode90(timecode90);
			}
		}
		return mediaPacket;
	}

	/**
	 * Branches on the FLV tag type: 9 for video, 8 for audio and 18 for script data. Any other
	 * type returns null. The absolute timecode in milliseconds is multiplied by 10000, so 1500 ms
	 * becomes 15,000,000.
	 */
	private final SmoothStreamingMediaPacket toSmoothMediaPacket(AMFPacket packet) {
		SmoothStreamingMediaPacket smoothStreamingMediaPacket = null;
		
		int packetType = packet.getType();
		int size = packet.getSize();
		long timecode = packet.getAbsTimecode() * 10000L;
		byte[] packetData = packet.getData();

		int position = 0;
		// The first data byte is the FLV flags byte, which supplies frame type and codec; an empty
		// data array throws here.
		int flags = packetData[position++] & 0xff;

		if(packetType == 9)
		{
			int frameType = FLVUtils.getFrameType(flags);
			int videoCodec = FLVUtils.getVideoCodec(flags);

			int cts = 0;
			// Only codec IDs 7 and 12 read a composition time offset, and only when the packet is
			// at least 5 bytes long. The offset is scaled by 10000 like the timecode, so 40 ms
			// becomes 400,000.
			if (videoCodec==7 || videoCodec==12)
			{
				if(size >= 5)
				{
					int cts1mS = FLVUtils.getVideoTimecodeOffset(packetData);
					cts = cts1mS * 10000;
				}
			}
			
			Object pktData = null;
			PacketFragmentList pktFragList = new PacketFragmentList();
			// For every video codec the first 5 bytes are skipped: the flags byte plus the 4 bytes
			// that hold the packet type and time offset in this layout. Size must therefore be at
			// least 5.
			pktFragList.addPacketFragment(new PacketFragment(packetData, 5, size - 5));
			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(9);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragments(pktFragList);
			smoothStreamingMediaPacket.setTimecode(timecode);
			smoothStreamingMediaPacket.setCTTS(cts);
			smoothStreamingMediaPacket.setFrameType(frameType);
			
		} else if(packetType == 8) {
			int skipLength = 1;
			int audioCodec = FLVUtils.getAudioCodec(flags);

			// AAC skips 2 bytes, the flags byte and the packet-type byte after it. Every other
			// audio codec skips only the flags byte.
			if(audioCodec==10) // AAC
				skipLength++;

			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(8);
			smoothStreamingMediaPacket.setTimecode(timecode);
			PacketFragment pktFragment = new PacketFragment(packetData, skipLength, size - skipLength);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(pktFragment);
		} else if(packetType==18) {
			
			// Data packets keep all their bytes, because no flags prefix is stripped.
			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(18);
			smoothStreamingMediaPacket.setTimecode(timecode);
			PacketFragment pktFragment = new PacketFragment(packetData, 0, size);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(pktFragment);
		}
		
		return smoothStreamingMediaPacket;
	}


	/**
	 * Follows the same steps as the audio and video paths but sets no codec info on the chunk; the
	 * header writer still reads the codec info from the holder.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrChunkStart, int sequenceNumber, int duration, DvrPacketHolder dataPacket) {
		DvrChunk metadataChunk = null;
		long packetStart = dataPacket.getPacketTimecode();
		long packetStart90 = dataPacket.getPacketTimecode90();
		long utcStart = dataPacket.getUtcTimecode();

		List<DvrMediaPacket> chunkPackets = collectMediaPackets(dataPacket);

		metadataChunk = new DvrChunk();
		metadataChunk.setDvrStart(dvrChunkStart);
		metadataChunk.setDuration(duration);
		metadataChunk.setUtcStart(utcStart);
		metadataChunk.setPacketStart(packetStart);
		metadataChunk.setPacketStart90(packetStart90);
		
		int bitrate = computeBitrate(duration, chunkPackets);
		metadataChunk.setBitrate(bitrate);
		DvrEncryptionInfoHolder encryptHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = dataPacket.getEncryptions();
		if(holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())) {
			for(IDvrEncryptionInfo encryptInfo : holder.getEncrypts()) {
				encryptHolder.addEncryption(encryptInfo);
			}
		}
		metadataChunk.setEncrypts(encryptHolder);
		
		DvrChunkHeader headerInfo = buildMoofHeader(dvrChunkStart, sequenceNumber, duration, bitrate, dataPacket);
		byte[] chunkBytes = assembleChunkBytes(chunkPackets, headerInfo);
		metadataChunk.setBytes(chunkBytes);

		return metadataChunk;
	}

	/**
	 * The chunkSize argument becomes the DVR start. The 90-based packet start is amfTimecode*90,
	 * so 2000 gives 180,000. Duration is fixed at 0, and the chunk bytes are the whole header
	 * buffer, because nothing follows the moof.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long chunkSize, long amfTimecode, AMFPacket amfPacket) {
		DvrChunk metadataChunk = new DvrChunk();
		metadataChunk.setPacketStart(amfTimecode);
		metadataChunk.setPacketStart90(amfTimecode*90L);
		metadataChunk.setDvrStart(chunkSize);

		metadataChunk.setDuration(0);

		DvrChunkHeader headerInfo = buildMetadataHeader(chunkSize, amfTimecode, amfPacket);
		metadataChunk.setBytes(headerInfo.getHeaderData().getBuffer());
		return metadataChunk;
	}
	
	/**
	 * Sums payload sizes in bytes and converts them to bits per second of duration, using long
	 * arithmetic before the cast. For example, 250,000 bytes over a duration of 2000 gives
	 * 250,000*8*1000/2000 = 1,000,000. A duration of zero or less yields 0.
	 */
	private final int computeBitrate(long duration, List<DvrMediaPacket> chunkPackets) {
		int bitrate = 0;
		long chunkSize = 0L;
		for (DvrMediaPacket packet : chunkPackets){
			chunkSize += packet.getSmoothMediaPacket().getSize();
		}
		if(duration>0) {
			// duration is assumed to be in milliseconds
			bitrate = (int) ((chunkSize * 8 * 1000) / duration);
		}
		return bitrate;
	}
}
