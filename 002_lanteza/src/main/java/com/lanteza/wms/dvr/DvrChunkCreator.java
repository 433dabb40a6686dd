/*
 * Writes a DVR chunk's extra MP4 boxes into a caller-supplied byte array and works out how large
 * that array must be. getFragmentSize adds the base fragment size from MP4FragmentWriter to
 * budgets for a DVR chunk header atom and a codec info atom. writeAtomUUIDDvrChunkHeader and
 * writeAtomUUIDCodecInfo then fill those atoms field by field, each wrapping its body in the
 * inherited startAtom and stopAtom calls and returning the offset just past what it wrote.
 * Multi-byte fields go through BufferUtils with an explicit byte width.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "1704AB2824B511E0800D4032DFD72085";
	/**
	 * Byte form of the codec info GUID; DvrChunkToAMFPacketParser passes it to getAtom to pick out
	 * the codec info atom when reading a chunk back.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches(31 * 33, "n716BF7>5<K?:=H>7 !V'$&$S^]-),%+"));

	public static final String DVR_HEADER_INFO_GUID = "19708513EA2E42EFBEEB7341E65E7BDC";
	/**
	 * Byte form of the DVR header GUID, matched by DvrChunkToAMFPacketParser.extractHeaderInfo to
	 * find the header atom.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches(1211 / 235, "4?081?:?HO=U% VRWSRZ.)/-X(*E6@GG"));
	
	/**
	 * Callers use this total to size mediaBytes before writing; the header and codec info terms
	 * mirror the fields the two write methods emit.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia mp4FragmentWriterMedia, DvrPacketHolder packetHolder, boolean ctts)
	{
		int totSize = MP4FragmentWriter.getFragmentSize(mp4FragmentWriterMedia,ctts);
		// The 8+16+1+3 = 28 header bytes, the four 8-byte fields (32) and the two 4-byte flag
		// fields (8) come to 68 bytes.
		totSize += 8+16+1+3		// UUID Chunk Header
			+ 8							// chunkIndex
			+ 8							// utcTimecode
			+ 8							// packetTimecode
			+ 8							// packetTimecode90
			+ 4							// serverFlags
			+ 4;						// flags
		totSize += 4;					// encryption info length
		
		// encryption info
		int encryptedInfoSize=0;
		DvrEncryptionInfoHolder encHolder = packetHolder.getEncryptions();
		// With no holder nothing is added; with a holder its getSerializeSize is budgeted whether
		// or not it is empty.
		if(encHolder!=null)
			encryptedInfoSize = encHolder.getSerializeSize();
		totSize += encryptedInfoSize;
		
		// 28 header bytes plus the 2-byte type, 4-byte codec and 2-byte length fields make 36.
		// Example: base 500, no encryption and 40 bytes of codec info give 500 + 72 + 36 + 40 =
		// 648.
		totSize += 8+16+1+3+2+4+2;	// Codec Info UUID		
		
		IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
		if(codecInfo!=null)
		{
			totSize += codecInfo.getSerializeSize();
		}		
	
		return totSize;
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] mediaBytes, int offset, MP4FragmentWriterContext ctx,DvrPacketHolder packetHolder,long chunkIndex,int serverFlags,int flags)
	{
		int ptr0 = offset;
		
		ptr0 = startAtom(mediaBytes, ptr0, ctx);
		// Start of the atom body as returned by startAtom; it is passed back to stopAtom with the
		// final position, so stopAtom gets both ends of the body.
		int offuuid = ptr0;
		
		//guid
		byte[] guidBytes = BufferUtils.decodeHexString(JSON.substring("fanjcilm\u001aA3G76@@EMLH<?9?J&$W$VQU", 41 * 31));
		System.arraycopy(guidBytes,0,mediaBytes,ptr0,guidBytes.length);
		// ptr0 advances by the decoded GUID's own length, not by a fixed 16.
		ptr0 += guidBytes.length;
		
		byte versFlags = 3;
		mediaBytes[ptr0++] = versFlags;
		int tempFlags = 0;
		
		// 3 bytes: flags (reserved)
		BufferUtils.intToByteArray(tempFlags,mediaBytes,ptr0,3);
		ptr0+=3;

		// 8 bytes: chunkIndex
		BufferUtils.longToByteArray(chunkIndex, mediaBytes, ptr0, 8);
		ptr0 += 8;
		// 8 bytes: utcTimecode
		BufferUtils.longToByteArray(packetHolder.getUtcTimecode(), mediaBytes, ptr0, 8);
		ptr0 += 8;
		// 8 bytes: packetTimecode
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode(), mediaBytes, ptr0, 8);
		ptr0 += 8;
		// 8 bytes: packetTimecode90
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode90(), mediaBytes, ptr0, 8);
		ptr0 += 8;
		// 4 bytes: server flags
		BufferUtils.intToByteArray(serverFlags, mediaBytes, ptr0, 4);
		ptr0 += 4;
		// 4 bytes: flags
		BufferUtils.intToByteArray(flags, mediaBytes, ptr0, 4);
		ptr0 += 4;
		
		//Encryption info
		byte[] encndoedEncInfo = null;
		DvrEncryptionInfoHolder encHolder = packetHolder.getEncryptions();
		// Encryption bytes follow only for a non-null, non-empty holder; otherwise a zero length
		// is written and no body follows it.
		if(encHolder!=null && !encHolder.isEmpty())
		{
			encndoedEncInfo = encHolder.serialize();
		}
		int encInfoLen = encndoedEncInfo!=null?encndoedEncInfo.length:0;
		// 4 bytes: encryption info length
		BufferUtils.intToByteArray(encInfoLen, mediaBytes, ptr0, 4);
		ptr0 += 4;
		//encryption info
		if(encInfoLen>0)
		{
			System.arraycopy(encndoedEncInfo, 0, mediaBytes, ptr0, encInfoLen);
			ptr0+=encInfoLen;
		}
		
		stopAtom(mediaBytes, ptr0, ctx, JSON.substring("$':0", 11 * 19), offuuid);
	
		// The method returns ptr0 itself, not anything from stopAtom.
		return ptr0;
	}
	
	/**
	 * Writes the codec info atom at offset: GUID, version 1, three zero flag bytes, type, codec, a
	 * codec info length and the serialized codec info.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] mediaBytes, int offset, MP4FragmentWriterContext ctx, IMediaCodecInfo codecInfo,int type,int codec)
	{
		int ptr0 = offset;
		
		ptr0 = startAtom(mediaBytes, ptr0, ctx);
		int offuuid = ptr0;

		// guid
		byte[] guidBytes = BufferUtils.decodeHexString(Base64.regionMatches(11 - 20, "foin\u001a\u001eofm4C725@6?89N?<><KVU%!$-#"));
		System.arraycopy(guidBytes, 0, mediaBytes, ptr0, guidBytes.length);
		ptr0 += guidBytes.length;
		
		byte versFlags = 1;
		mediaBytes[ptr0++] = versFlags;
		
		int tempFlags = 0;
		
		// 3 bytes: flags (reserved)
		BufferUtils.intToByteArray(tempFlags,mediaBytes,ptr0,3);
		ptr0+=3;
		
		// 2 bytes: type
		BufferUtils.intToByteArray(type, mediaBytes, ptr0, 2);
		ptr0 += 2;
		// 4 bytes: codec
		BufferUtils.intToByteArray(codec, mediaBytes, ptr0, 4);
		ptr0 += 4;
		
		//Codec info
		int codecInfolen = 0;
		if(codecInfo!=null)
			codecInfolen = codecInfo.getSerializeSize();
		// 2 bytes: codec info length
		BufferUtils.intToByteArray(codecInfolen, mediaBytes, ptr0, 2);
		ptr0 += 2;
		//Codec info
		if(codecInfolen>0 && codecInfo!=null)
		{
			// serialize writes at ptr0 and returns the position after its bytes, which becomes the
			// new write position.
			ptr0 = codecInfo.serialize(mediaBytes, ptr0);
		}
		
		stopAtom(mediaBytes, ptr0, ctx, Base64.regionMatches(51 - 35,"ed{w"), offuuid);
		
		return ptr0;
	}

}
