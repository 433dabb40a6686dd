/*
 * Turns stored DVR chunks, held as MP4 fragment bytes, back into media packets or raw samples, and
 * can edit a chunk in place. Each method parses the chunk bytes into an atom tree with
 * AtomBytesToTree and looks up child atoms by type. DVR atoms are also matched by GUID bytes from
 * DvrChunkCreator or MP4FragmentWriter. Per-sample sizes and durations come from the trun records.
 * Sample payloads sit back to back in the mdat data in trun order, so a running offset slices them
 * out. The AV path adds FLV-style tag headers built from the codec info; stripCodecConfigPackets
 * rewrites trun, sdtp and mdat and re-serializes the tree into the chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public DvrChunkToAMFPacketParser()
	{
	}
	
	/**
	 * Builds one packet per trun sample, preceded by a codec config packet when the chunk carries
	 * config bytes. startTimeMs is added to the chunk's own start time.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk,long startTimeMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		byte[] chunkBytes = chunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atomTree = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom uuidContainer = atomTree.getAtom(JSON.substring("{xw\u007f", -53 - 53));
		IAtom duration = uuidContainer.getAtom(JSON.substring("pwga", 93 + 39));
		// The codec info atom is found by CODEC_INFO_GUID_BYTES as well as by type.
		IAtom codecInfo = uuidContainer.getAtom(Base64.regionMatches(-6 - 63, "nitz"),DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfo);		
		// 8 and 9 select the audio and video header layouts below. The type must be one of these,
		// because only those branches allocate dataBytes.
		int type = codecInfoData.type;		// audio or video
		
		int codec = 0;
	
		
		IAtom uuid = duration.getAtom(JSON.substring("fa|r", 11 * 25), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durData = AtomDetailParser.parseUUIDDurationAtom(uuid);
		
		IAtom sdtp = duration.getAtom(JSON.substring("0 16", 11 * 41));
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(sdtp).data;

		IAtom trun = duration.getAtom(Base64.regionMatches(40 - -45,"!$\"6"));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trun).records;
		
		long endTime = 0;
		// Times in the duration atom and trun records are divided by 10000 to get milliseconds, so
		// they count 100 ns units. Example: a start time of 25,000,000 gives 2500, and adding a
		// startTimeMs of 1000 gives 3500.
		long startTime = durData.startTime/10000;
		
		startTime+=startTimeMs;
		
		// The config packet goes first, with the chunk start as its absolute time and a timecode
		// of 0.
		AMFPacket metadata = createCodecConfigPacket(codecInfoData);		
		if(metadata!=null)
		{
			metadata.setAbsTimecode(startTime);
			metadata.setTimecode(endTime);
			packets.add(metadata);
		}
		
		int trunSize = trunRecords.size();
		
		IAtom mdatAtom = atomTree.getAtom(Base64.regionMatches(51 * 25,"68<*"));
		byte[]  mdatBytes = mdatAtom.getData();
		int mdatOffset = 0;
		for(int i=0;i<trunSize;i++)
		{
			TrunDataRecord trunRec = trunRecords.get(i);
			int dataSize = trunRec.size;
			int sizeOffset = 0;
			byte[] dataBytes=null;
			// Video samples get a 5-byte header: a frame byte, packet type 1 and a 3-byte
			// composition offset in milliseconds.
			if(type==9)
			{
				sizeOffset = 5;
				dataBytes = new byte[dataSize+sizeOffset];
				
				// An sdtp byte of 36 marks a key frame and yields 0x17; any other value yields
				// 0x27. sdtpData needs at least one byte per trun record.
				byte frameId = (byte) (sdtpData[i] == 36?0x17:0x27);
				dataBytes[0]=frameId;
				dataBytes[1]=1;
				long ctts = trunRec.ctts/10000;	// Composition Time Offset - primarily for video
				BufferUtils.longToByteArray(ctts,dataBytes,2,3);				
			}
			else if(type==8)
			{
				// Codec 10 gets the two bytes 0xAF 0x01, codec 2 the single byte 0x2F, and any
				// other codec a single zero byte.
				if(codecInfoData.codec==10)
				{
					sizeOffset = 2;
					dataBytes = new byte[dataSize+sizeOffset];
					dataBytes[0]=(byte) 0xAF;
					dataBytes[1]=0x01;
					
				}
				else if(codecInfoData.codec==2)
				{
					sizeOffset = 1;
					dataBytes = new byte[dataSize+sizeOffset];
					dataBytes[0]=(byte) 0x2F;					
				}
				else
				{
					sizeOffset = 1;
					dataBytes = new byte[dataSize+sizeOffset];
					dataBytes[0]=(byte) 0x00;
				}				
			}
			
			// The payload goes after the header. mdatOffset advances by the trun size, so the next
			// sample starts where this one ended.
			System.arraycopy(mdatBytes, mdatOffset, dataBytes, sizeOffset, dataSize);
			mdatOffset+=dataSize;
			
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(dataBytes);
			// Each packet carries the running absolute time and, as its timecode, the previous
			// sample's duration (0 for the first). Example with 40 ms samples from 3500: 3500/0,
			// then 3540/40, then 3580/40.
			packet.setAbsTimecode(startTime);
			packet.setTimecode(endTime);
			packet.setType(type);
			packets.add(packet);
			
			// A trun duration of 400,000 becomes 40 ms.
			long duration2 = trunRec.duration/10000;
			endTime=duration2;
			startTime+=duration2;
		}		
		return packets;
	}
	
	/**
	 * Follows the same walk for data chunks, with no sdtp, no config packet and no header bytes,
	 * so each packet holds the sample bytes exactly as stored.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk,long startTimeMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		byte[] chunkBytes = chunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atomTree = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom uuidContainer = atomTree.getAtom(JSON.substring("6328", -52 - -47));
		IAtom duration = uuidContainer.getAtom(JSON.substring("qtfn", 1010 / 172));
		IAtom codecInfo = uuidContainer.getAtom(JSON.substring("cbq}", 34 - 12),DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		int codec = 0;

		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfo);		
		int type = codecInfoData.type;		// audio or video
		
		IAtom uuid = duration.getAtom(JSON.substring("vqlb", 103 + 28), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durData = AtomDetailParser.parseUUIDDurationAtom(uuid);		

		IAtom trun = duration.getAtom(JSON.substring("ru}g", 1367 / 205));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trun).records;
		
		long endTime = 0;
		long startTime = durData.startTime/10000;
		
		startTime+=startTimeMs;
		
		int trunSize = trunRecords.size();
		
		IAtom mdatAtom = atomTree.getAtom(Base64.regionMatches(22 + 117,"fhlz"));
		byte[]  mdatBytes = mdatAtom.getData();
		int mdatOffset = 0;
		for(int i=0;i<trunSize;i++)
		{
			TrunDataRecord trunRec = trunRecords.get(i);
			int dataSize = trunRec.size;
			byte[] dataBytes=null;
			dataBytes = new byte[dataSize];
			
			System.arraycopy(mdatBytes, mdatOffset, dataBytes, 0, dataSize);
			mdatOffset+=dataSize;
			
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(dataBytes);
			packet.setAbsTimecode(startTime);
			packet.setTimecode(endTime);
			packet.setType(type);
			packets.add(packet);
			
			long duration2 = trunRec.duration/10000;
			endTime=duration2;
			startTime+=duration2;
		}		
		return packets;
	}	
	
	/**
	 * Returns each sample's bytes, sliced from mdat by trun sizes, with no timing or header. The
	 * trun is reached through moof and traf rather than through the DVR container.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> packets = new ArrayList<byte[]>();

		byte[] chunkBytes = chunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atomTree = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom box = atomTree;
		IAtom moof = box.getAtom(Base64.regionMatches(23 * 11, "010f"));
		IAtom traf = moof.getAtom(Base64.regionMatches(1002 / 196, "qtfn"));
		IAtom trun = traf.getAtom(JSON.substring("-(.2", 62 - -27));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trun).records;
		
		int trunSize = trunRecords.size();
		
		IAtom mdatAtom = box.getAtom(Base64.regionMatches(6 + 23, "pz~t"));
		byte[]  mdatBytes = mdatAtom.getData();
		int mdatOffset = 0;
		for(int i=0;i<trunSize;i++)
		{
			TrunDataRecord trunRec = trunRecords.get(i);
			int dataSize = trunRec.size;
			byte[] dataBytes=null;
			dataBytes = new byte[dataSize];
			
			System.arraycopy(mdatBytes, mdatOffset, dataBytes, 0, dataSize);
			mdatOffset+=dataSize;
			packets.add(dataBytes);			
		}		
		return packets;
		
	}
	
	/**
	 * Removes every sample smaller than 6 bytes and writes the re-serialized tree back with
	 * chunk.setBytes. A chunk with no such sample is left untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		byte[] chunkBytes = chunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atomTree = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom box = atomTree;
		IAtom moof = box.getAtom(Base64.regionMatches(1122 / 168,"khgo"));
		IAtom traf = moof.getAtom(Base64.regionMatches(559 / 85,"ruio"));
		
		IAtom trunAtom = traf.getAtom(Base64.regionMatches(1 - 42, "#*,4"));
		byte[] trunData = trunAtom.getData();
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		int trunSize = trunRecords.size();
		
		IAtom sdtpAtom = traf.getAtom(JSON.substring("vbsx", 809 / 143));
		byte[]  sdtpData = sdtpAtom.getData();

		
		
		// First check to see if we need to bother stripping out any packets
		boolean doStrip = false;
		int noSize = 0;
		int dataSize = 0;
		int noneStripPackets = 0;
		// First pass: noSize totals the bytes to drop and noneStripPackets counts the samples
		// kept. Example: sizes 4, 1000 and 800 give a noSize of 4 and 2 samples kept.
		for(int i=0;i<trunSize;i++)
		{
			TrunDataRecord trunRec = trunRecords.get(i);
			dataSize = trunRec.size;
			if(dataSize<6)
			{
				doStrip = true;
				noSize += dataSize;
			}
			else
			{
				noneStripPackets++;				
			}
		}		
		
		if(doStrip)
		{		
			IAtom mdatAtom = box.getAtom(Base64.regionMatches(516 / 136,"n`dr"));
			byte[]  mdatBytes = mdatAtom.getData();
			byte[]  newMdatBytes = new byte[mdatBytes.length-noSize];			
			
			// Assumes the trun data is 4 bytes of version and flags, a 4-byte count, then 12 bytes
			// per sample. The sdtp data is assumed to be 4 header bytes plus one byte per sample.
			// With 2 samples kept, that is 32 and 6 bytes.
			byte[]  newTrunData = new byte[8+(12*noneStripPackets)];
			byte[]  newSdtpData = new byte[4 + noneStripPackets];
			
			int offset = 0;
			int offsetNew = 0;
			int trunOffset = 0;
			int trunOffsetNew = 0;
			int sdtpOffset = 0;
			int sdtpOffsetNew = 0;
			
			// Copy the header bytes
			System.arraycopy(trunData, 0, newTrunData, 0, 4);
			// Version and flags are copied, and the count becomes the number of samples kept.
			BufferUtils.intToByteArray(noneStripPackets, newTrunData, 4, 4);
			trunOffset=8;
			trunOffsetNew+=8;
			
			System.arraycopy(sdtpData, 0, newSdtpData, 0, 4);
			sdtpOffset=4;
			sdtpOffsetNew=4;
						
			// Second pass: a dropped sample only advances the old mdat, trun and sdtp offsets. A
			// kept sample copies its bytes, its 12-byte trun record and its sdtp byte to the next
			// free spot in the new arrays, in the original order.
			for(int i=0;i<trunSize;i++)
			{
				TrunDataRecord trunRec = trunRecords.get(i);
				dataSize = trunRec.size;
				if(dataSize<6)
				{
					offset+=dataSize;
					trunOffset+=12;
					sdtpOffset+=1;
				}
				else
				{
					// Copy the packet
					System.arraycopy(mdatBytes, offset, newMdatBytes, offsetNew, dataSize);				
					offset+=dataSize;
					offsetNew+=dataSize;
					// copy the trun right before modifying it.
					System.arraycopy(trunData, trunOffset, newTrunData, trunOffsetNew, 12);				
					trunOffset+=12;
					trunOffsetNew+=12;
					
					System.arraycopy(sdtpData, sdtpOffset, newSdtpData, sdtpOffsetNew, 1);				
					sdtpOffset+=1;
					sdtpOffsetNew+=1;					
				}
			}
			
			// The three atoms are replaced in the parsed tree, and only the re-serialized tree
			// reaches the chunk.
			trunAtom.setData(newTrunData);
			sdtpAtom.setData(newSdtpData);
			mdatAtom.setData(newMdatBytes);
			
			AtomTreeToBytes bytesToAtoms = new AtomTreeToBytes();
			byte[] newAtomBytes = bytesToAtoms.toBytes(atomTree);
			chunk.setBytes(newAtomBytes);
		}
	}
	
	/**
	 * Reads the DVR header atom, matched by DVR_HEADER_INFO_GUID_BYTES inside its container, and
	 * returns its parsed fields.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		byte[] chunkBytes = chunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atomTree = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom dvrContainer = atomTree.getAtom(Base64.regionMatches(36 + 80,"9:91"));
		IAtom uuid = dvrContainer.getAtom(Base64.regionMatches(36 + 38, "?>%)"), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		UUIDDvrHeaderData uuidData = AtomDetailParser.parseUUIDDvrHeader(uuid);

		return uuidData;
	}
	
	
	// Builds the codec config packet from the codec info stored in the chunk
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecData)
	{
		AMFPacket packet = null; 
		
		// Returns null when the codec data, its codec info or its config bytes are missing, and
		// the caller then adds no config packet.
		if(codecData==null)
			return null;
		
		IMediaCodecInfo codecInfo = codecData.codecInfo;
		if(codecInfo==null)
			return null;
				
		byte[] codecConfigBytes = codecInfo.getCodecConfig();
		if(codecConfigBytes==null)
			return null;
		
		int codecBytesLen = codecConfigBytes.length;

		packet = new AMFPacket();
		packet.setType(codecData.type);
		
		byte[] dataBytes=null;
		
		int codecDataOffset=0;
		if(codecData.type==9)
		{
			codecDataOffset = 5;

			dataBytes = new byte[codecBytesLen+codecDataOffset];			
			
			// The high nibble is 1 and the low nibble is the codec id, so codec 7 gives 0x17.
			// Packet type 0 and a zero composition offset follow.
			byte frameId = (byte) (0x10 | codecData.codec);
			
			dataBytes[0]=frameId;
			dataBytes[1]=0;
			dataBytes[2]=0;		
			dataBytes[3]=0;		
			dataBytes[4]=0;					
		}
		else if(codecData.type==8)
		{
			// Audio prefixes match the sample packets, except that AAC has 0x00 in the second byte
			// instead of 0x01.
			if(codecData.codec==10)
			{
				codecDataOffset = 2;
				dataBytes = new byte[codecBytesLen+codecDataOffset];
				dataBytes[0]=(byte) 0xAF; 	// AAC					
				dataBytes[1]=0x00;			// Header
			}
			else if(codecData.codec==2)
			{
				codecDataOffset = 1;
				dataBytes = new byte[codecBytesLen+codecDataOffset];
				dataBytes[0]=(byte) 0x2F; 	// MP3
				
			}				
			else
			{
				codecDataOffset = 1;
				dataBytes = new byte[codecBytesLen+codecDataOffset];
				dataBytes[0]=(byte) 0x00;
			}
		}
		
		// Empty config bytes still give a packet holding only the header bytes.
		if(codecBytesLen>0)
		{
			System.arraycopy(codecConfigBytes, 0, dataBytes, codecDataOffset, codecBytesLen);
		}
		
		packet.setDataBuffer(dataBytes);				
		
		return packet;
	}
}
