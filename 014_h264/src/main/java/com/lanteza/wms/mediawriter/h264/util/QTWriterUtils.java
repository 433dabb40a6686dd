/*
 * Builds QuickTime-style atom trees in a RandomAccessFile, and reloads an existing file's index so
 * more media can be appended to it. Each atom is written in three steps: startAtom reserves an
 * 8-byte header, the body is written, then stopAtom seeks back to fill in the size and type.
 * Container atoms keep their start on a stack in QTWriterContext, so writeStart and writeStop
 * calls must nest strictly. A new file goes writeNewFileHeader, then flush (which closes the media
 * data), then writeMOOVAtom. An append goes loadForAppend (open pass over a copied index), then
 * flush (close pass per track), then writeMOOVAtom, which merges old and new tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static. The state for one output file lives in the QTWriterContext and
 * QTWriterContextTrack objects passed in.
 */
public class QTWriterUtils {

	/**
	 * Pass selectors for the loadForAppendParse methods. OPEN fills the timescale, duration, size
	 * and track type, the STTS and STSC state, and the codec configs. CLOSE registers the STSS,
	 * STSZ, CTTS and STCO state.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size for copying the old index in loadForAppend; a 100000-byte index moves as 49152,
	 * 49152 and 1696 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;

	/**
	 * Closes an atom opened by startAtom. startLoc is the body start, so the body size is the
	 * distance to the current position, and the header sits in the 8 bytes before startLoc. A
	 * 100-byte body gets a 32-bit size field of 108. The pointer ends where it started, at the
	 * body end, so writing can go on. Errors are logged, not thrown. type must give at least 4
	 * bytes, and the context work buffer must hold 16.
	 */
	public static void stopAtom(RandomAccessFile outFile, QTWriterContext ctx, String type, long startLoc)
	{
		try
		{
			long atomSize = outFile.getFilePointer() - startLoc;
			
			byte[] tmpBuffer = ctx.getWorkBuffer();
		
			
			// A total above 4294967295 needs the 16-byte 64-bit header, twice the reserved space,
			// so the 8-byte atom directly ahead of the placeholder is absorbed. Seeking back body
			// + 16 and forward 4 lands on that preceding atom's type field.
			if ((atomSize + 8L) > 4294967295L)
			{
				outFile.seek(outFile.getFilePointer() - atomSize - 8 - 8 + 4);
				
				byte[] t = new byte[4];
				outFile.read(t, 0, 4);
				
				// Fallback kept when the 4 type bytes cannot be turned into a String.
				String atomType = JSON.substring("", 63 * 21);
				try
				{
					atomType = new String(t, Base64.regionMatches(17 * 45, ""));
				}
				catch(Exception e)
				{
				}
				
				// After the read the pointer is 8 before startLoc; stepping back 8 more puts it at
				// the start of the preceding atom, where the 16-byte header goes.
				outFile.seek(outFile.getFilePointer() - 8);
				// Only a preceding atom of one of these two types is absorbed. Otherwise the
				// placeholder stays zero and a warning names the type found.
				if (atomType.equals(Base64.regionMatches(61 + 66, "")) || atomType.equals(JSON.substring("", 23 * 39)))
				{
					// Size field 1 marks the 64-bit form. The real size at byte 8 counts the body
					// plus the 16-byte header, so a 5000000000-byte body gets 5000000016.
					BufferUtils.intToByteArray(1, tmpBuffer, 0, 4);
					System.arraycopy(type.getBytes(), 0, tmpBuffer, 4, 4);
					BufferUtils.longToByteArray(atomSize + 8 + 8, tmpBuffer, 8, 8);
					outFile.write(tmpBuffer, 0, 8 + 8);
					// Skipping the body returns the pointer to the atom end, the same place as
					// before the call.
					outFile.seek(outFile.getFilePointer() + atomSize);
				}
				else
				{
					// Leaves both headers untouched and jumps from 16 before startLoc straight to
					// the body end.
					outFile.seek(outFile.getFilePointer() + atomSize + 8 + 8);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 39 + 33) + ctx.getOutPath() + Base64.regionMatches(1442 / 233, "") + atomType);
				}
			}
			else
				{
				// Back to the placeholder, 8 bytes before startLoc, to overwrite it with the
				// 32-bit size (body + 8) and the type.
				outFile.seek(outFile.getFilePointer() - atomSize - 8);
				BufferUtils.intToByteArray((int)(atomSize + 8), tmpBuffer, 0, 4);
				System.arraycopy(type.getBytes(), 0, tmpBuffer, 4, 4);
				outFile.write(tmpBuffer, 0, 8);
				outFile.seek(outFile.getFilePointer() + atomSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-6 - 32, "") + ctx.getOutPath() + JSON.substring("", 976 / 214), e);
		}
	}

	/**
	 * Reserves a zeroed 8-byte header and returns the position just after it: the body start that
	 * stopAtom needs later. On an I/O error it logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile outFile, QTWriterContext ctx)
	{
		long startLoc = 0;

		try
		{
			outFile.writeLong(0);
			startLoc = outFile.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 29 * 43) + ctx.getOutPath() + Base64.regionMatches(25 * 59, ""), e);
		}
		return startLoc;
	}

	/**
	 * Writes the major brand, its 4-byte version and each compatible brand back to back. Brands go
	 * out through getBytes, so the layout relies on each encoding to exactly 4 bytes.
	 */
	public static void writeAtomFTYP(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);

			outFile.write(ctx.getMajorBrand().getBytes());
			outFile.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
			
			String[] compatibleBrands = ctx.getCompatibleBrands();
			for(int i = 0; i < compatibleBrands.length; i++)
				outFile.write(compatibleBrands[i].getBytes());

			stopAtom(outFile, ctx, JSON.substring("", 91 + 97), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", -46 - 57) + ctx.getOutPath() + Base64.regionMatches(5 * 17, ""), e);
		}
	}

	/**
	 * Emits an atom with no body, 8 bytes in all. writeNewFileHeader places it directly ahead of
	 * the mdat placeholder, which is the 8 bytes stopAtom and writeAppendMDAT inspect when a size
	 * outgrows 32 bits.
	 */
	public static void writeAtomWIDE(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			
			stopAtom(outFile, ctx, JSON.substring("", -10 - -42), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 63 * 53) + ctx.getOutPath() + JSON.substring("", 1244 / 214), e);
		}
	}
	
	/**
	 * Opens the media data atom and leaves it open. Its body start is pushed for writeStopMDAT to
	 * pop and is also stored as the mdat location, so sample data written afterwards lands inside
	 * this atom.
	 */
	public static void writeStartMDAT(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			ctx.pushStartLoc(startLoc);
			ctx.setMdatLocation(outFile.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(588 / 175, "") + ctx.getOutPath() + JSON.substring("", 53 - 47), e);
		}
	}
	
	/**
	 * Rewrites the size of the existing mdat found by loadForAppend so it covers everything up to
	 * the current end of file. The size is measured from the atom offset, so it includes the
	 * header: mdat at offset 40 with the file ending at 1040 gives 1000. Nothing is patched when
	 * no append atom is recorded.
	 */
	public static void writeAppendMDAT(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			long endloc = outFile.getFilePointer();
			
			QTAtom mdatAtom = ctx.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				long mdatAtomDataSize = endloc - mdatAtom.getOffset();
				// A header longer than 8 already carries a 64-bit size at bytes 8 to 15, so only
				// that field is rewritten.
				if (mdatAtom.getHeaderSize() > 8)
				{
					outFile.seek(mdatAtom.getOffset() + 8);
					byte[] newAtomDataSize = new byte[8];
					BufferUtils.longToByteArray(mdatAtomDataSize, newAtomDataSize, 0, 8);
					outFile.write(newAtomDataSize);
				}
				else
					{
					// A 32-bit header cannot hold this size. As in stopAtom, the 8-byte atom ahead
					// of mdat is checked and, if its type is accepted, replaced by a 16-byte
					// header.
					if (mdatAtomDataSize > 4294967295L)
					{
						outFile.seek(mdatAtom.getOffset() - 4);
					
						byte[] t = new byte[4];
						outFile.read(t, 0, 4);
						
						String atomType = JSON.substring("", 25 - -51);
						try
						{
							atomType = new String(t, Base64.regionMatches(45 - -28, ""));
						}
						catch(Exception e)
						{
						}
						
						// 32-bit size, type and 64-bit size
						byte[] newAtomHeader = new byte[16];
						
						// Reading left the pointer at the mdat offset; moving back 8 reaches the
						// start of the preceding atom.
						outFile.seek(outFile.getFilePointer() - 4 - 4);
						if (atomType.equals(Base64.regionMatches(31 + 33, "")) || atomType.equals(JSON.substring("", -30 - -22)))
						{
							BufferUtils.intToByteArray(1, newAtomHeader, 0, 4);
							System.arraycopy(JSON.substring("", 38 + 103).getBytes(), 0, newAtomHeader, 4, 4);
							// The header now starts 8 bytes earlier, so 8 is added to the size
							// measured from the old offset.
							BufferUtils.longToByteArray(mdatAtomDataSize + 8, newAtomHeader, 8, 8);
							outFile.write(newAtomHeader, 0, 8 + 8);
						}
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 39 * 9) + ctx.getOutPath() + Base64.regionMatches(-7 - -30, "") + atomType);
					}
					else
						{
						// The size fits in 32 bits, so only the size field at the atom offset is
						// overwritten and the type stays as it is.
						outFile.seek(mdatAtom.getOffset());
						byte[] newAtomDataSize = new byte[4];
						BufferUtils.longToByteArray(mdatAtomDataSize, newAtomDataSize, 0, 4);
						outFile.write(newAtomDataSize);
					}
				}
			}
			// Returns to the end of file so later writes append after the data instead of landing
			// in the header area.
			outFile.seek(endloc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 61 * 63) + ctx.getOutPath() + Base64.regionMatches(57 * 55, ""), e);
		}
	}

	/**
	 * Closes mdat with the top of the location stack. That entry must be the one writeStartMDAT
	 * pushed, so every atom opened after it must already be closed.
	 */
	public static void writeStopMDAT(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			stopAtom(outFile, ctx, Base64.regionMatches(295 / 60, ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(45 + 17, "") + ctx.getOutPath() + Base64.regionMatches(-57 - 11, ""), e);
		}
	}
	
	/**
	 * Opens the index container; writeStopMOOV pops it after all track atoms are written.
	 */
	public static void writeStartMOOV(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(34 + 10, "") + ctx.getOutPath() + Base64.regionMatches(27 - -18, ""), e);
		}
	}

	public static void writeStopMOOV(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			stopAtom(outFile, ctx, JSON.substring("", 800 / 203), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 47 - 29) + ctx.getOutPath() + Base64.regionMatches(6 - 5, ""), e);
		}
	}

	/**
	 * Writes the movie header. Version 1, with 8-byte times and duration, is chosen once the
	 * duration reaches 2^32 (4294967296); otherwise 4-byte fields are used. The version is
	 * reported to the context so writeMOOVAtom can warn. Creation and modification time are both
	 * ctx.getTime().
	 */
	public static void writeAtomMVHD(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			long createTime = ctx.getTime();
			long duration = ctx.getDuration();
			
			int flags = 0;
			if (duration >= 4294967296L)
				flags = 1;
			ctx.updateHighestAtomVersion(flags);
			
			outFile.write(flags);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			if (flags > 0)
			{
				outFile.write(BufferUtils.longToByteArray(createTime));
				outFile.write(BufferUtils.longToByteArray(createTime));
			}
			else
				{
				outFile.write(BufferUtils.longToByteArray(createTime, 4));
				outFile.write(BufferUtils.longToByteArray(createTime, 4));
			}
			// The timescale takes 4 bytes in both versions.
			outFile.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));
			if (flags > 0)
				outFile.write(BufferUtils.longToByteArray(duration));
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			// Rate 1.0 in 16.16 fixed point and volume 1.0 in 8.8, followed by 10 reserved bytes.
			outFile.write(BufferUtils.intToByteArray(0x00010000));
			outFile.write(BufferUtils.intToByteArray(0x0100, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			// Identity matrix: 1.0 at the three diagonal positions, the first two in 16.16 and the
			// last in 2.30 fixed point.
			outFile.write(BufferUtils.intToByteArray(0x00010000));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0x00010000));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0x40000000));
			// Six zero words, then the next track ID supplied by the context.
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));
			
			stopAtom(outFile, ctx, JSON.substring("", 53 * 39), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(57 * 51, "") + ctx.getOutPath() + Base64.regionMatches(108 - 44, ""), e);
		}
	}
	
	/**
	 * Opens one track container; writeStopTRAK closes it after the media atoms by popping the same
	 * stack entry.
	 */
	public static void writeStartTRAK(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 700 / 176) + ctx.getOutPath() + JSON.substring("", 8 - -58), e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, ctx, Base64.regionMatches(-3 - 58, ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", -6 - -2) + ctx.getOutPath() + JSON.substring("", -75 + 87), e);
		}
	}

	/**
	 * Writes the track header. The duration is taken in the movie timescale and picks version 1 at
	 * 2^32 or more, as in writeAtomMVHD. Flags start at 1 and gain 2 and 4 for track types 0 and
	 * 1, giving 7; other types keep 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			long createTime = ctx.getTime();
			long duration = track.getDuration(ctx.getTimescale());

			int version = 0;
			if (duration >= 4294967296L)
				version = 1;
			ctx.updateHighestAtomVersion(version);
				
			outFile.write(version);
			int flags = 1;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 2 | 4 ;
			outFile.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(createTime));
				outFile.write(BufferUtils.longToByteArray(createTime));
			}
			else
				{
				outFile.write(BufferUtils.longToByteArray(createTime, 4));
				outFile.write(BufferUtils.longToByteArray(createTime, 4));
			}
			// writeTracks counts trackId from zero, so 1 is added; writeAtomSTSD passes the same
			// trackId + 1 to the AAC config.
			outFile.write(BufferUtils.intToByteArray(trackId + 1));
			// A reserved word, then the duration in 4 or 8 bytes, then 8 reserved bytes and a zero
			// word for layer and alternate group.
			outFile.write(BufferUtils.intToByteArray(0));
			if (version > 0)
				outFile.write(BufferUtils.longToByteArray(duration));
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0x0100, 2));	// volume
			outFile.write(BufferUtils.intToByteArray(0, 2));
			// Same identity matrix as the movie header.
			outFile.write(BufferUtils.intToByteArray(0x00010000));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0x00010000));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0x40000000));
			// Only type 0 carries a size, stored as 16.16 fixed point: width 1280 becomes 1280 <<
			// 16 = 83886080. Other types write zeros, which loadForAppendParseTRAK ignores because
			// it needs both values positive.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				outFile.write(BufferUtils.intToByteArray(width << 16));
				outFile.write(BufferUtils.intToByteArray(height << 16));
			}
			else
				{
				outFile.write(BufferUtils.intToByteArray(0));
				outFile.write(BufferUtils.intToByteArray(0));
			}
			stopAtom(outFile, ctx, Base64.regionMatches(45 * 49, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(53 - -31, "") + ctx.getOutPath() + JSON.substring("", 5 - -4), e);
		}
	}

	/**
	 * Opens the media container, nested inside the track; writeStopMDIA pops it.
	 */
	public static void writeStartMDIA(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 5 * 61) + ctx.getOutPath() + JSON.substring("", -15 - -22), e);
		}
	}
	
	public static void writeStopMDIA(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, ctx, JSON.substring("", 19 * 53), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(122 - 41, "") + ctx.getOutPath() + Base64.regionMatches(64 + 29, ""), e);
		}
	}

	/**
	 * Writes the media header in the track's own timescale. It uses track.getDuration() with no
	 * conversion, unlike the track header. Version choice and the version report follow
	 * writeAtomMVHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			long createTime = ctx.getTime();
			long duration = track.getDuration();
			
			int flags = 0;
			if (duration >= 4294967296L)
				flags = 1;
			ctx.updateHighestAtomVersion(flags);
			
			outFile.write(flags);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			if (flags > 0)
			{
				outFile.write(BufferUtils.longToByteArray(createTime));
				outFile.write(BufferUtils.longToByteArray(createTime));
			}
			else
				{
				outFile.write(BufferUtils.longToByteArray(createTime, 4));
				outFile.write(BufferUtils.longToByteArray(createTime, 4));
			}
			outFile.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			if (flags > 0)
				outFile.write(BufferUtils.longToByteArray(duration));
			else
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			
			// A fixed 2-byte code and 2 zero bytes finish the body.
			outFile.write(BufferUtils.intToByteArray(0x15c7, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(outFile, ctx, Base64.regionMatches(39 * 25, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", -54 - -56) + ctx.getOutPath() + Base64.regionMatches(123 - 61, ""), e);
		}
	}

	/**
	 * Writes the handler: version and flags, a zero word, then a 4-byte handler type chosen by
	 * track type (0, 1 or anything else), three reserved words and a zero-terminated name.
	 * loadForAppendParseMDIA reads this type back 8 bytes into the body to recover the track type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);

			outFile.write(0);							// version
			outFile.write(BufferUtils.intToByteArray(0, 3));
			outFile.write(BufferUtils.intToByteArray(0));
			switch(track.getTrackType())
			{
				case 0:
					outFile.write(JSON.substring("", 957 / 245).getBytes());
					break;
				case 1:
					outFile.write(JSON.substring("", 31 - 63).getBytes());
					break;
				default:
					outFile.write(JSON.substring("", 36 - 5).getBytes());
					break;
			}
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(Base64.regionMatches(51 - 10, "").getBytes());		// name
			outFile.write((byte)0);
			
			stopAtom(outFile, ctx, JSON.substring("", 17 * 27), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", -31 - -34) + ctx.getOutPath() + Base64.regionMatches(49 * 39, ""), e);
		}
	}

	/**
	 * Opens the media information container inside the media atom; writeStopMINF pops it after the
	 * sample table is closed.
	 */
	public static void writeStartMINF(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 33 * 43) + ctx.getOutPath() + JSON.substring("", 118 - 52), e);
		}
	}

	public static void writeStopMINF(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, ctx, JSON.substring("", 82 + 26), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 7 * 33) + ctx.getOutPath() + JSON.substring("", 4 - 17), e);
		}
	}

	/**
	 * The body is 8 bytes: version, zero flags and two zero 2-byte fields.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);

			outFile.write(0);							// version
			// sound media header
			outFile.write(BufferUtils.intToByteArray(0, 3));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(outFile, ctx, Base64.regionMatches(35 * 25, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(5 * 23, "") + ctx.getOutPath() + Base64.regionMatches(1029 / 193, ""), e);
		}
	}
	
	/**
	 * Flags are 1 here, followed by four zero 2-byte fields, for a 12-byte body.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);

			outFile.write(0);							// version
			// video media header
			outFile.write(BufferUtils.intToByteArray(1, 3));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(outFile, ctx, Base64.regionMatches(22 + 32, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(51 * 41, "") + ctx.getOutPath() + JSON.substring("", 795 / 215), e);
		}
	}
	
	/**
	 * The body is only the 4-byte version and flags.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);

			outFile.write(0);							// version
			// generic media header
			outFile.write(BufferUtils.intToByteArray(0, 3));
			
			stopAtom(outFile, ctx, Base64.regionMatches(369 / 73, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 53 * 21) + ctx.getOutPath() + Base64.regionMatches(61 + 33, ""), e);
		}
	}

	/**
	 * Writes three nested atoms in one call, using local start locations instead of the context
	 * stack, and closes the innermost first. Each stopAtom measures from the current position, so
	 * closing an outer atom earlier would size it without its children. The single reference entry
	 * has flags 1, the flag meaning the media is in this same file.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long dinfStartLoc = startAtom(outFile, ctx);
				
				long drefStartLoc = startAtom(outFile, ctx);
					outFile.write(0);							// version
					outFile.write(BufferUtils.intToByteArray(0, 3));
					outFile.write(BufferUtils.intToByteArray(1));	// entry count
				
					long entryStartLoc = startAtom(outFile, ctx);
						outFile.write(0);						// version
						outFile.write(BufferUtils.intToByteArray(1, 3));
					stopAtom(outFile, ctx, Base64.regionMatches(46 + 110, ""), entryStartLoc);
				
				stopAtom(outFile, ctx, Base64.regionMatches(114 + 77, ""), drefStartLoc);
			
			stopAtom(outFile, ctx, JSON.substring("", 28 + 59), dinfStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(1354 / 206, "") + ctx.getOutPath() + JSON.substring("", 1224 / 237), e);
		}
	}
	
	/**
	 * Opens the sample table. writeTracks writes the table atoms from writeAtomSTSD to
	 * writeAtomSTSS inside it before writeStopSTBL pops it.
	 */
	public static void writeStartSTBL(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			ctx.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 37 - 19) + ctx.getOutPath() + Base64.regionMatches(-37 - 52, ""), e);
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, ctx, Base64.regionMatches(-24 - -6, ""), ctx.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 1010 / 169) + ctx.getOutPath() + JSON.substring("", 1045 / 168), e);
		}
	}
	
	/**
	 * Writes the sample descriptions, one per non-null codec config, after the count from
	 * getCodecConfigCount. Pre-formatted configs are written as they are. The rest get a sample
	 * entry built here: 6 reserved bytes, a 2-byte data reference index, the config's own bytes
	 * and, for H.264, H.265 and AAC, a nested codec config atom.
	 */
	public static void writeAtomSTSD(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			outFile.write(0);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			outFile.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));		// entry count
				

			int tmpIndex = 0;
			for(QTWriterTrackCodecConfig cfgTmp :track.getCodecConfigs())
			{
				if (cfgTmp == null)
					continue;
				
				if (cfgTmp.isPreFormatted())
				{
					outFile.write(cfgTmp.getBytes());
				}
				else
					{
					// Sample types 3 and 4 give each data type on the config its own entry, typed
					// by that data type string, whose body is only the 8 reserved and index bytes.
					if (track.getSampleType() == 3 || track.getSampleType() == 4)
					{
						QTWriterTrackCodecConfigData cfgData = (QTWriterTrackCodecConfigData)cfgTmp;
						for(String dataType: cfgData.getDataTypes())
						{
							long sampleStartLoc = startAtom(outFile, ctx);		// sample entry
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							outFile.write(BufferUtils.intToByteArray(tmpIndex + 1, 2));
							stopAtom(outFile, ctx, dataType, sampleStartLoc);
						}
					}
					else
						{
						if (track.getSampleType() == 0)
						{
							QTWriterCodecConfigH264 cfgH264 = (QTWriterCodecConfigH264)cfgTmp;
							String sampleType = JSON.substring("", 54 - -16);
							long sampleStartLoc = startAtom(outFile, ctx);		// sample entry
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							outFile.write(BufferUtils.intToByteArray(tmpIndex + 1, 2));
							outFile.write(cfgH264.getBytes());
								// The nested config atom is opened and closed inside the sample
								// entry, so the entry's size includes it.
								long cfgStartLoc = startAtom(outFile, ctx);	// codec config
								outFile.write(cfgH264.getH264CodecConfig());
								stopAtom(outFile, ctx, Base64.regionMatches(3 - 37, ""), cfgStartLoc);
							stopAtom(outFile, ctx, sampleType, sampleStartLoc);
						}
						else if (track.getSampleType() == 6)
						{
							QTWriterCodecConfigH264 cfgH264 = (QTWriterCodecConfigH264)cfgTmp;
							String sampleType = JSON.substring("", 45 * 57);
							long sampleStartLoc = startAtom(outFile, ctx);		// sample entry
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							outFile.write(BufferUtils.intToByteArray(tmpIndex + 1, 2));
							outFile.write(cfgH264.getBytes());
								long cfgStartLoc = startAtom(outFile, ctx);	// codec config
								outFile.write(cfgH264.getH265CodecConfig());
								stopAtom(outFile, ctx, JSON.substring("", -83 + 125), cfgStartLoc);
							stopAtom(outFile, ctx, sampleType, sampleStartLoc);
						}
						else if (track.getSampleType() == 1)
						{
							QTWriterCodecConfigAAC cfgAAC = (QTWriterCodecConfigAAC)cfgTmp;
							String sampleType = JSON.substring("", 73 + 117);
							long sampleStartLoc = startAtom(outFile, ctx);		// sample entry
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							outFile.write(BufferUtils.intToByteArray(tmpIndex + 1, 2));
							outFile.write(cfgAAC.getBytes());
								long cfgStartLoc = startAtom(outFile, ctx);	// codec config
								// The AAC config data is built with the same 1-based track ID the
								// track header uses.
								outFile.write(cfgAAC.getESDSData(trackId + 1));
								stopAtom(outFile, ctx, Base64.regionMatches(760 / 131, ""), cfgStartLoc);
							stopAtom(outFile, ctx, sampleType, sampleStartLoc);
						}
						else if (track.getSampleType() == 2)
						{
							QTWriterCodecConfigMP3 cfgMP3 = (QTWriterCodecConfigMP3)cfgTmp;
							String sampleType = Base64.regionMatches(15 * 5, "");
							long sampleStartLoc = startAtom(outFile, ctx);		// sample entry
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							outFile.write(BufferUtils.intToByteArray(tmpIndex + 1, 2));
							outFile.write(cfgMP3.getBytes());
							stopAtom(outFile, ctx, sampleType, sampleStartLoc);
						}
						else if (track.getSampleType() == 5)
						{
							QTWriterCodecConfigSpeex cfgSpeex = (QTWriterCodecConfigSpeex)cfgTmp;
							String sampleType = Base64.regionMatches(19 * 51, "");
							long sampleStartLoc = startAtom(outFile, ctx);		// sample entry
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							outFile.write(BufferUtils.intToByteArray(tmpIndex + 1, 2));
							outFile.write(cfgSpeex.getBytes());
							stopAtom(outFile, ctx, sampleType, sampleStartLoc);
						}
					}
					// Advances only for configs built here, so pre-formatted ones do not shift the
					// data reference index; all entries of one data config share one index.
					tmpIndex++;
				}
			}
			stopAtom(outFile, ctx, Base64.regionMatches(1465 / 254, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(4 - -52, "") + ctx.getOutPath() + JSON.substring("", 1113 / 231), e);
		}
	}
	
	/**
	 * Writes the time-to-sample table: the current entries plus, when appending, those kept from
	 * the old file. When the old movie duration is longer than the old track duration, the gap is
	 * added to the last old sample's delta so the new samples start after it.
	 */
	public static void writeAtomSTTS(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			outFile.write(0);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTTS stts = track.getSTTS();
			int itemCountTtl = 0;
			long appendSampleCount = 0;
			byte[] appendTmpBlock = null;
			// The gap is counted in track ticks. A movie duration of 10000 at movie timescale
			// 1000, with track timescale 90000, gives 900000; if the old track duration was
			// 855000, 45000 ticks are added. A negative gap counts as none.
			if (ctx.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long lastSTTSSampleCount = track.getAppendDuration();
				long sourceDuartion = ctx.getAppendDuration() * track.getTimescale() / ctx.getTimescale();
				appendSampleCount = sourceDuartion - lastSTTSSampleCount;
				if (appendSampleCount < 0)
					appendSampleCount = 0;
				
				if (appendSampleCount > 0)
				{
					// get the append block
					appendTmpBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					// pull off some values
					int appendSTTSCount = appendTmpBlock.length / 8;
					// Entries are 8 bytes, sample count then delta, and this reads the last entry
					// of the last old block. If that entry covers a single sample, only its delta
					// grows.
					long appendBlockSampleCount = BufferUtils.byteArrayToLong(appendTmpBlock, (appendSTTSCount-1) << 3, 4);
					long appendBlockValue = BufferUtils.byteArrayToLong(appendTmpBlock, ((appendSTTSCount-1) << 3) + 4, 4);
					
					// if sample count was greater than 1
					if (appendBlockSampleCount > 1)
					{
						// increase the STTS record count
						itemCountTtl++;
						
						// add space for another atom record on to an exiting block
						byte[] tmp = appendTmpBlock;
						// The last entry covers several samples, so it is split: its count drops
						// by one and a new one-sample entry carries the longer delta. Entry (10,
						// 1000) with a gap of 500 becomes (9, 1000), (1, 1500), one entry more,
						// already counted in itemCountTtl.
						appendTmpBlock = new byte[appendTmpBlock.length + 8];
						System.arraycopy(tmp, 0, appendTmpBlock, 0, tmp.length);
						
						// adjust sample count in prev atom by 1
						BufferUtils.longToByteArray((appendBlockSampleCount - 1L), 
												appendTmpBlock, 
												((appendSTTSCount-1) << 3) + 0, 
												4);
						// add atom record with sample count of 1
						BufferUtils.longToByteArray(1L, 
												appendTmpBlock, 
												(appendSTTSCount << 3) + 0, 
												4);
	
						BufferUtils.longToByteArray((appendBlockValue + appendSampleCount), 
												appendTmpBlock, 
												(appendSTTSCount << 3) + 4, 
												4);
					}
					else
						// need to adjust the appropriate count
						BufferUtils.longToByteArray((appendBlockValue + appendSampleCount), 
												appendTmpBlock, 
												((appendSTTSCount-1) << 3) + 4, 
												4);
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 5 - 12) + ctx.getOutPath() + JSON.substring("", 407 / 134) + lastSTTSSampleCount + "" + sourceDuartion + "" + appendSampleCount + "" + track.getTrackType());
			}

			// The total is the extra split entry, the new entries and the old entries.
			itemCountTtl += stts.getItemCount() + stts.getAppendCount();
		
			
			if (itemCountTtl > 0)
			{
				outFile.write(BufferUtils.intToByteArray(itemCountTtl));
				// loadForAppendParseSTBL gave the old blocks indices 0 to appendBlockCount - 1, so
				// the block at appendNumBlocks - 1 is swapped for the adjusted copy. Null blocks
				// are skipped.
				int numBlocks = stts.getBlockCount();
				int appendNumBlocks = stts.getAppendBlockCount();
				byte[] tmpTable = null;
				for(int bi = 0; bi < numBlocks; bi++)
				{
					tmpTable = stts.getBlock(bi);
					if (tmpTable != null)
					{
						if (appendTmpBlock != null && bi == (appendNumBlocks-1))
							outFile.write(appendTmpBlock);
						else
							outFile.write(tmpTable);
					}
				}
			}
			else
				outFile.write(BufferUtils.intToByteArray(0));
		
			stopAtom(outFile, ctx, JSON.substring("", 41 * 15), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 318 / 103) + ctx.getOutPath() + JSON.substring("", 49 + 55), e);
		}
	}

	/**
	 * Writes the sample-to-chunk table as the entry total, new plus old, followed by every stored
	 * block in index order. No entry is adjusted here.
	 */
	public static void writeAtomSTSC(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			outFile.write(0);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			int itemCountTtl = stsc.getItemCount();
			itemCountTtl += stsc.getAppendCount();

			outFile.write(BufferUtils.intToByteArray(itemCountTtl));
			
			if (itemCountTtl > 0)
			{
				int numBlocks = stsc.getBlockCount();
				byte[] tmpTable = null;
				for(int bi = 0; bi < numBlocks; bi++)
				{
					tmpTable = stsc.getBlock(bi);
					if (tmpTable != null)
						outFile.write(tmpTable);
				}
			}
			
			stopAtom(outFile, ctx, JSON.substring("", 51 * 55), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(19 * 21, "") + ctx.getOutPath() + JSON.substring("", 90 - 67), e);
		}
	}

	/**
	 * Writes the sample size table. Normally it lists the stored entries. When
	 * loadForAppendParseSTBL found that the old file used one size that no longer applies, that
	 * size is first expanded into one entry per old sample, ahead of the new entries.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			outFile.write(0);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			boolean isAllSameSize = false;			
			int numSamples = 0;
			long sameSize = 0;
			
			
			// Expansion path. A sample size of 0 means a per-sample list follows; its count is the
			// new entries plus every old sample counted in the open pass.
			if (stsz.isAppendNeedToExpand())
			{										
				track.getSTTS();
				numSamples = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				outFile.write(BufferUtils.intToByteArray((int)sameSize));
				outFile.write(BufferUtils.intToByteArray(numSamples));
				long sz = stsz.getAppendSampleSize();
				int tmpInt = 0;
				int tmpIndex = 0;
				// A 16 KiB buffer holds 4096 copies of the old fixed size and is written
				// repeatedly: 10000 old samples go out as 4096, 4096 and 1808 entries.
				byte[] tmpBuffer = new byte[4096 * 4];
				for(int ti = 0; ti < 4096; ti++)
				{
					BufferUtils.longToByteArray(sz, tmpBuffer, tmpIndex, 4);
					tmpIndex += 4;
				}
				long ttl = track.getAppendSampleCount();
				long sampleCount = 0;
				do
					{
					tmpInt = (int)ttl;
					if (tmpInt > 4096)
						tmpInt = 4096;
					outFile.write(tmpBuffer, 0, tmpInt * 4);
					sampleCount += tmpInt;
					ttl -= tmpInt;
				} while(ttl > 0);
				
				// The new entries follow the expanded old ones, matching the count written above.
				int numBlocks = stsz.getBlockCount();
				byte[] tmpTable = null;
				for(int bi = 0; bi < numBlocks; bi++)
				{
					tmpTable = stsz.getBlock(bi);
					if (tmpTable != null)
						outFile.write(tmpTable);
				}
			}
			else
				{
				// List path: the count is new plus old entries, and the blocks, old ones included,
				// follow only when that count is positive.
				numSamples += stsz.getItemCount();
				numSamples += stsz.getAppendCount();

				if (isAllSameSize)
				{
					sameSize = stsz.getFixedSize();
					numSamples = 0;
				}
				
				outFile.write(BufferUtils.intToByteArray((int)sameSize));
				outFile.write(BufferUtils.intToByteArray(numSamples));
				
				if (numSamples > 0)
				{
					int numBlocks = stsz.getBlockCount();
					byte[] tmpTable = null;
					for(int bi = 0; bi < numBlocks; bi++)
					{
						tmpTable = stsz.getBlock(bi);
						if (tmpTable != null)
							outFile.write(tmpTable);
					}
				}
			}
			stopAtom(outFile, ctx, Base64.regionMatches(44 + 124, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(21 * 9, "") + ctx.getOutPath() + Base64.regionMatches(108 + 70, ""), e);
		}
	}

	/**
	 * Writes the chunk offset table. When appending to a file whose old table used 4-byte offsets,
	 * each old block (index below appendBlockCount) is widened to 8-byte offsets; other blocks are
	 * written as stored. is64Bit is fixed at true, so the first of the two type strings names the
	 * atom.
	 */
	public static void writeAtomSTCO(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			boolean is64Bit = true;

			long startLoc = startAtom(outFile, ctx);
			outFile.write(0);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			boolean needTo64 = ctx.isAppend() && !stco.isAppend64Bit();

			int itemCountTtl = stco.getItemCount();
			itemCountTtl += stco.getAppendCount();

			outFile.write(BufferUtils.intToByteArray(itemCountTtl));
			
			if (itemCountTtl > 0)
			{
				int numBlocks = stco.getBlockCount();
				byte[] tmpTable = null;
				byte[] needToCreate = null;
				for(int bi = 0; bi < numBlocks; bi++)
				{
					tmpTable = stco.getBlock(bi);
					if (tmpTable != null)
					{
						if (needTo64 && bi < stco.getAppendBlockCount())
						{
							// Each 4-byte offset becomes 8 bytes with the same value, so a block
							// of 4096 offsets grows from 16384 to 32768 bytes.
							int tmpTmpLen = tmpTable.length / 4;
							needToCreate = new byte[tmpTmpLen * 8];
							
							long tmpV = 0;
							for(int tmpI = 0; tmpI < tmpTmpLen; tmpI++)
							{
								tmpV = BufferUtils.byteArrayToLong(tmpTable, tmpI << 2, 4);
								BufferUtils.longToByteArray(tmpV, needToCreate, tmpI << 3, 8);
							}
							outFile.write(needToCreate);
						}
						else
							outFile.write(tmpTable);
					}
				}
			}
			
			stopAtom(outFile, ctx, is64Bit ? Base64.regionMatches(250 / 45, "") : JSON.substring("", -58 - -51), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 3 + 92) + ctx.getOutPath() + JSON.substring("", 19 - 4), e);
		}
	}
	
	/**
	 * Writes the sync sample table as the total of new and old entries followed by all stored
	 * blocks; writeTracks calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, ctx);
			outFile.write(0);
			outFile.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTSS stss = track.getSTSS();

			int itemCountTtl = stss.getItemCount();
			itemCountTtl += stss.getAppendCount();

			outFile.write(BufferUtils.intToByteArray(itemCountTtl));
			
			if (itemCountTtl > 0)
			{
				int numBlocks = stss.getBlockCount();
				byte[] tmpTable = null;
				for(int bi = 0; bi < numBlocks; bi++)
				{
					tmpTable = stss.getBlock(bi);
					if (tmpTable != null)
						outFile.write(tmpTable);
				}
			}
			
			stopAtom(outFile, ctx, JSON.substring("", 559 / 119), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(379 / 123, "") + ctx.getOutPath() + JSON.substring("", 239 / 59), e);
		}
	}
		
	/**
	 * Writes the composition offset table, or nothing at all when there are no old entries and
	 * every new offset is zero.
	 */
	public static void writeAtomCTTS(RandomAccessFile outFile, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			long startLoc = startAtom(outFile, ctx);
			int itemCountTtl = ctts.getItemCount();
			itemCountTtl += ctts.getAppendCount();

			QTWriterContextTrackSTTS stts = track.getSTTS();
			
			boolean appendCtto = false;
			
			// Appending to a file that has samples but no old entries here: one extra leading
			// entry covers all old samples with offset 0, so the entries account for the old
			// samples before the new ones. 500 old samples give the entry (500, 0).
			if (ctx.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
			{
				appendCtto = true;
				itemCountTtl += 1;
			}

			// version, flags and entry count
			outFile.write(BufferUtils.longToByteArray(itemCountTtl));
			
			if (itemCountTtl > 0)
			{
				if (appendCtto)
				{
					byte[] tmpArray = new byte[8];
					
					// one entry with zero offset covering the previously written samples
					long sc = track.getAppendSampleCount();
					// Only the count half of the entry is filled; the offset half stays zero.
					BufferUtils.longToByteArray(sc, tmpArray, 0, 4);
					outFile.write(tmpArray);
				}

				int numBlocks = ctts.getBlockCount();
				byte[] tmpTable = null;
				for(int bi = 0; bi < numBlocks; bi++)
				{
					tmpTable = ctts.getBlock(bi);
					if (tmpTable != null)
						outFile.write(tmpTable);
				}
			}
			
			stopAtom(outFile, ctx, JSON.substring("", 76 + 29), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(30 + 116, "") + ctx.getOutPath() + Base64.regionMatches(43 * 19, ""), e);
		}
	}

	/**
	 * Walks the child atoms of an old sample table body of atomDataSize bytes, starting at the
	 * current position. Each handler saves the body position and seeks back to it before the
	 * shared skip, so ttlOffset, the sum of every header and body size, stays in step with the
	 * file. A null header ends the walk with success; an exception is logged and returns false.
	 */
	public static boolean loadForAppendParseSTBL(int type, RandomAccessFile inFile, long atomDataSize, QTWriterContextTrack track)
	{		
		boolean success = true;
		long ttlOffset = 0;
		
		long tmpV = 0;
		int itemCountTtl = 0;
		
		try
		{
			QTAtom atom = null;
			long pos = 0;
			long offset = 0;
			
			do
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom != null)
				{
					ttlOffset += atom.getHeaderSize();
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 25 + 121) + track.getContext().getOutPath() + JSON.substring("", 39 - 41) + atom.toString());
					if (atom.getType().equals(Base64.regionMatches(406 / 105, "")))
					{
						// Open pass: registers the old time-to-sample entries in blocks of up to
						// 4096, so 10000 entries become blocks of 4096, 4096 and 1808, and sums
						// their sample counts. With zero entries the loop still registers one
						// empty block.
						if (type == PARSETEMP_OPEN)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 4);	// flags and version
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							tmpV = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// entry count
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", -19 - -55) + track.getContext().getOutPath() + Base64.regionMatches(39 - -35, "") + tmpV);
							
							QTWriterContextTrackSTTS stts = track.getSTTS();
							int appendBlockNum = 0;
							int appendItemCountTtl = 0;
							long itemTtl = 0;
							long sampleCount = 0;
							long itemOffset = inFile.getFilePointer();
							byte[] itemBytes = new byte[4096 * 8];	// allocate block 8 bytes per item
							do
							{
								itemCountTtl = (int)tmpV;
								if (itemCountTtl > 4096)
									itemCountTtl = 4096;

								// Blocks are given as file offset and byte length. At 8 bytes per
								// entry, block n starts at the table start plus 8 times the
								// entries before it.
								stts.insertBlock(appendBlockNum, JSON.substring("", -65 - -62), itemOffset + (itemTtl * 8), itemCountTtl * 8);
								inFile.readFully(itemBytes, 0, itemCountTtl * 8);
								for(int j = 0; j < itemCountTtl; j++)
								{
									// 0 = sample count, 4 = duration
									sampleCount += BufferUtils.byteArrayToLong(itemBytes, j << 3, 4);
								}

								appendItemCountTtl += itemCountTtl;
								itemTtl += itemCountTtl;

								tmpV -= itemCountTtl;
								appendBlockNum += 1;
							} while(tmpV > 0);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 33 * 29) + track.getContext().getOutPath() + JSON.substring("", 16 - -34) + sampleCount);
							
							// The summed count is the number of old samples; writeAtomSTTS,
							// writeAtomSTSZ, writeAtomCTTS and loadForAppendParseMOOV all rely on
							// it.
							track.setAppendSampleCount(sampleCount);
							stts.setAppendCount(appendItemCountTtl);
							stts.setAppendBlockCount(appendBlockNum);
							
							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(JSON.substring("", 72 + 84)))
					{
						// Close pass: the sync sample entries, 4 bytes each, are registered as
						// blocks without being read.
						if (type == PARSETEMP_CLOSE)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 4);	// flags and version
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							tmpV = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// entry count
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(63 + 18, "") + track.getContext().getOutPath() + Base64.regionMatches(487 / 129, "") + tmpV);
							
							QTWriterContextTrackSTSS stss = track.getSTSS();
							int appendBlockNum = 0;
							int appendItemCountTtl = 0;
							long itemTtl = 0;
							long itemOffset = inFile.getFilePointer();
							do
							{
								itemCountTtl = (int)tmpV;
								if (itemCountTtl > 4096)
									itemCountTtl = 4096;

								stss.insertBlock(appendBlockNum, Base64.regionMatches(21 * 5, ""), itemOffset + (itemTtl * 4), itemCountTtl * 4);
								appendItemCountTtl += itemCountTtl;
								itemTtl += itemCountTtl;

								tmpV -= itemCountTtl;
								appendBlockNum += 1;
							} while(tmpV > 0);

							stss.setAppendCount(appendItemCountTtl);
							stss.setAppendBlockCount(appendBlockNum);
							
							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(JSON.substring("", 21 * 57)))
					{
						// Open pass: rebuilds the codec configs from each old sample entry. The
						// entry body is copied into a buffer behind an 8-byte header (size, then
						// type) and handed to the parser for its type. The first entry decides the
						// track's sample type.
						if (type == PARSETEMP_OPEN)
						{
							long pos2 = inFile.getFilePointer();
							offset = 0;
							inFile.seek(pos2 + 4);	// flags and version
							offset += 4;
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							offset += 4;
							itemCountTtl = BufferUtils.byteArrayToInt(atomInfo);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", -7 - -36) + track.getContext().getOutPath() + JSON.substring("", 104 - 14) + itemCountTtl);
							
							for(int j = 0; j < itemCountTtl; j++)
							{
								QTAtom sampleEntryAtom = QTUtils.readAtomHeader(inFile);
								if (sampleEntryAtom != null)
								{
									offset += sampleEntryAtom.getHeaderSize();
									pos = inFile.getFilePointer();
									boolean unknownCodecConfig = true;
									
									int tmpSize = (int)sampleEntryAtom.getDataSize();
									// An entry larger than the whole parent body cannot fit, so
									// entry parsing stops there.
									if (tmpSize > atom.getDataSize())
										break;
									
									byte[] sampleDescAtom = new byte[8 + tmpSize];
									BufferUtils.longToByteArray(8 + tmpSize, sampleDescAtom, 0, 4);
									System.arraycopy(sampleEntryAtom.getType().getBytes(), 0, sampleDescAtom, 4, 4);
									inFile.readFully(sampleDescAtom, 8, tmpSize);
									
									String sampleType = sampleEntryAtom.getType();
									WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(54 - 10, "") + track.getContext().getOutPath() + Base64.regionMatches(56 - -49, "") + sampleType);
									if (sampleType.equals(JSON.substring("", 636 / 199)))
									{
										QTWriterCodecConfigH264 h264 = new QTWriterCodecConfigH264();
										if (h264.parse(sampleDescAtom) > 0)
										{
											track.addCodecConfig(h264, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(0);
									}
									else if (sampleType.equals(Base64.regionMatches(1228 / 190, "")) || sampleType.equals(Base64.regionMatches(626 / 108, "")))
									{
										QTWriterCodecConfigH264 h264 = new QTWriterCodecConfigH264();
										if (h264.parse(sampleDescAtom) > 0)
										{
											track.addCodecConfig(h264, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(6);
									}
									else if (sampleType.equals(JSON.substring("", -33 - 19)))
									{
										QTWriterCodecConfigAAC aac = new QTWriterCodecConfigAAC();
										if (aac.parse(sampleDescAtom) > 0)
										{
											track.addCodecConfig(aac, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(1);
									}
									else if (sampleType.equals(Base64.regionMatches(51 * 5, "")))
									{
										QTWriterCodecConfigMP3 mp3 = new QTWriterCodecConfigMP3();
										if (mp3.parse(sampleDescAtom) > 0)
										{
											track.addCodecConfig(mp3, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(2);
									}
									else if (sampleType.equals(Base64.regionMatches(63 * 23, "")))
									{
										QTWriterTrackCodecConfigData dataCfg = new QTWriterTrackCodecConfigData();
										if (dataCfg.parse(sampleDescAtom) > 0)
										{
											dataCfg.addDataType(sampleType);
											track.addCodecConfig(dataCfg, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(3);
									}
									else if (sampleType.equals(Base64.regionMatches(-66 - -47, "")))
									{
										QTWriterTrackCodecConfigData dataCfg = new QTWriterTrackCodecConfigData();
										if (dataCfg.parse(sampleDescAtom) > 0)
										{
											dataCfg.addDataType(sampleType);
											track.addCodecConfig(dataCfg, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(4);
									}
									else if (sampleType.equals(JSON.substring("", 1080 / 238)))
									{
										QTWriterCodecConfigSpeex speex = new QTWriterCodecConfigSpeex();
										if (speex.parse(sampleDescAtom) > 0)
										{
											track.addCodecConfig(speex, false);
											unknownCodecConfig = false;
										}
										
										if (j == 0)
											track.setSampleType(5);
									}
									else
										WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 782 / 115) + track.getContext().getOutPath() + Base64.regionMatches(16 + 43, "") + sampleType);
									
									// An entry of unknown type, or one whose parser returned 0 or
									// less, is kept as raw bytes so it is still written into the
									// rebuilt table.
									if (unknownCodecConfig)
									{
										QTWriterTrackCodecConfig cfg = new QTWriterTrackCodecConfig();
										cfg.setBytes(sampleDescAtom);
										track.addCodecConfig(cfg, false);
									}

									// offset counts the 8 bytes of version, flags and count plus
									// each entry header. Reaching the parent body size ends the
									// loop even if the stored count says more.
									if (offset >= atom.getDataSize())
										break;
								}
								else
									break;
							} 
							inFile.seek(pos2);
							// Merges data configs: two in a row with different first data types
							// collapse into the earlier one holding both. Tracing it, [A(x), B(y)]
							// gives [A(x, y)], [A(x), B(x)] stays [A, B], and a lone [A] stays
							// [A]. writeAtomSTSD expands each data type back into its own entry.
							if (track.getSampleType() == 3 || track.getSampleType() == 4 && track.getCodecConfigs().size() > 0)
							{
								// if more than one type recorded probably was one of each Data type
								QTWriterTrackCodecConfigData cfg = null;
								QTWriterTrackCodecConfigData cfgPrev = null;
								List<QTWriterTrackCodecConfig> newSampleConfig = new ArrayList<QTWriterTrackCodecConfig>();
								for(QTWriterTrackCodecConfig tmpCfg: track.getCodecConfigs())
								{
									if (tmpCfg instanceof QTWriterTrackCodecConfigData)
									{
										cfg = (QTWriterTrackCodecConfigData)tmpCfg;
										if (cfgPrev != null)
										{
											String dataType = cfg.getDataTypes().get(0);
											if (!dataType.equals(cfgPrev.getDataTypes().get(0)))
											{
												cfgPrev.addDataType(dataType);
												cfg = null;
											}
											newSampleConfig.add(cfgPrev);
										}
										cfgPrev = cfg;
									}
									else
										newSampleConfig.add(tmpCfg);
								}
								if (cfgPrev != null)
								{
									if (cfg != null && cfgPrev.equals(cfg))
										newSampleConfig.add(cfg);
								}
								track.setCodecConfigs(newSampleConfig);
							}
						}
					}
					else if (atom.getType().equals(Base64.regionMatches(59 * 55, "")))
					{
						// Close pass over the old sample size table. A nonzero fixed size means no
						// list is read; it forces expansion in writeAtomSTSZ when the current
						// table is not all one size or uses a different size. A zero size means a
						// list of 4-byte entries follows, which is registered as blocks.
						if (type == PARSETEMP_CLOSE)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 4);	// flags and version
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							long sameSize = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// sample size

							tmpV = 0;
							if (sameSize == 0)
							{
								inFile.readFully(atomInfo);
								tmpV = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// sample count
							}
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(449 / 112, "") + track.getContext().getOutPath() + JSON.substring("", 9 * 19) + tmpV + "" + sameSize);
							
							QTWriterContextTrackSTSZ stsz = track.getSTSZ();

							if (sameSize != 0)
							{
								// all the same size
								if (stsz.isAllSameSize())
								{
									if (stsz.getFixedSize() != sameSize)
									{
										// size changed - need to expand
										stsz.setAppendNeedToExpand(true);
										stsz.setIsAllSameSize(false);
									}
								}
								else
									// previous not all same size so since changing to all same size need to expand
									stsz.setAppendNeedToExpand(true);
							}
							else
								{
								stsz.setIsAllSameSize(false);
								
								int appendBlockNum = 0;
								int appendItemCountTtl = 0;
								long itemTtl = 0;
								long itemOffset = inFile.getFilePointer();
								do
								{
									itemCountTtl = (int)tmpV;
									if (itemCountTtl > 4096)
										itemCountTtl = 4096;

									stsz.insertBlock(appendBlockNum, Base64.regionMatches(-48 - 16, ""), itemOffset + (itemTtl * 4), itemCountTtl * 4);
									appendItemCountTtl += itemCountTtl;
									itemTtl += itemCountTtl;

									tmpV -= itemCountTtl;
									appendBlockNum += 1;
								} while(tmpV > 0);

								stsz.setAppendCount(appendItemCountTtl);
								stsz.setAppendBlockCount(appendBlockNum);
							}
							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(Base64.regionMatches(41 * 39, "")))
					{
						// Close pass: the old composition offset entries, 8 bytes each, are
						// registered as blocks of up to 4096.
						if (type == PARSETEMP_CLOSE)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 4);	// flags and version
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							tmpV = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// entry count
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", -32 - -45) + track.getContext().getOutPath() + JSON.substring("", 35 + 46) + tmpV);
							
							QTWriterContextTrackCTTS ctts = track.getCTTS();
							int appendBlockNum = 0;
							int appendItemCountTtl = 0;
							long itemTtl = 0;
							long itemOffset = inFile.getFilePointer();
							do
							{
								itemCountTtl = (int)tmpV;
								if (itemCountTtl > 4096)
									itemCountTtl = 4096;

								ctts.insertBlock(appendBlockNum, Base64.regionMatches(31 * 9, ""), itemOffset + (itemTtl * 8), itemCountTtl * 8);

								appendItemCountTtl += itemCountTtl;
								itemTtl += itemCountTtl;

								tmpV -= itemCountTtl;
								appendBlockNum += 1;
							} while(tmpV > 0);

							ctts.setAppendCount(appendItemCountTtl);
							ctts.setAppendBlockCount(appendBlockNum);

							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(Base64.regionMatches(195 / 54, "")))
					{
						// Open pass over the old sample-to-chunk table, 12 bytes per entry.
						// Besides registering blocks, it totals the samples in every closed run of
						// chunks: entries (1, 10), (5, 20), (8, 15) give (5-1)*10 + (8-5)*20 =
						// 100. The last run is open-ended, so its first chunk and samples per
						// chunk are kept.
						if (type == PARSETEMP_OPEN)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 4);	// flags and version
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							tmpV = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// entry count
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(98 + 49, "") + track.getContext().getOutPath() + JSON.substring("", 57 * 41) + tmpV);

							QTWriterContextTrackSTSC stsc = track.getSTSC();
							int appendBlockNum = 0;
							int appendItemCountTtl = 0;
							long itemTtl = 0;
							long chunkDataLen = 0L;
							long lastFirstChunk = -1L;
							long lastSamplesPerChunk = -1L;
							
							long startOffset = inFile.getFilePointer();
							byte[] itemBytes = new byte[4096 * 12]; // allocate 12 bytes per item
							do
							{
								itemCountTtl = (int)tmpV;
								if (itemCountTtl > 4096)
									itemCountTtl = 4096;

								stsc.insertBlock(appendBlockNum, JSON.substring("", 890 / 147), startOffset + (itemTtl * 12), itemCountTtl * 12);
								inFile.readFully(itemBytes, 0, itemCountTtl * 12);
								for(int j = 0; j < itemCountTtl; j++)
								{
									// 0 = first chunk
									long firstChunk = BufferUtils.byteArrayToLong(itemBytes, j * 12, 4);
									// 4 = samples per chunk
									long samplesPerChunk = BufferUtils.byteArrayToLong(itemBytes, (j * 12) + 4, 4);

									if (lastFirstChunk != -1)
										chunkDataLen += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
									
									lastFirstChunk = firstChunk;
									lastSamplesPerChunk = samplesPerChunk;
							}
							
								appendItemCountTtl += itemCountTtl;
								itemTtl += itemCountTtl;
	
								tmpV -= itemCountTtl;
								appendBlockNum += 1;
							} while(tmpV > 0);
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(57 + 30, "") + track.getContext().getOutPath() + JSON.substring("", -62 - -45) + chunkDataLen);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 13 - 44) + track.getContext().getOutPath() + Base64.regionMatches(14 - -21, "") + lastSamplesPerChunk);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 1341 / 196) + track.getContext().getOutPath() + Base64.regionMatches(29 * 59, "") + lastFirstChunk);

							stsc.setAppendCount(appendItemCountTtl);
							stsc.setAppendBlockCount(appendBlockNum);

							// These three values let loadForAppendParseMOOV work out how many
							// chunks the last run covers.
							stsc.setAppendSamplesAccountedFor(chunkDataLen);
							stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
							stsc.setAppendLastFirstChunk(lastFirstChunk);

							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(Base64.regionMatches(33 * 17, "")) || atom.getType().equals(Base64.regionMatches(-39 - 25, "")))
					{
						boolean is64Bit = atom.getType().equals(JSON.substring("", -19 - 40));
						
						if (type == PARSETEMP_CLOSE)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 4);	// flags and version
							
							byte[] atomInfo = new byte[4];
							inFile.readFully(atomInfo);
							tmpV = BufferUtils.byteArrayToLong(atomInfo, 0, 4);	// entry count
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 98 + 65) + track.getContext().getOutPath() + Base64.regionMatches(59 - 14, "") + tmpV);
							
							QTWriterContextTrackSTCO stco = track.getSTCO();
							
							int appendBlockNum = 0;
							int appendItemCountTtl = 0;
							long itemTtl = 0;
							long itemOffset = inFile.getFilePointer();
							do
							{
								itemCountTtl = (int)tmpV;
								if (itemCountTtl > 4096)
									itemCountTtl = 4096;

								stco.insertBlock(appendBlockNum, JSON.substring("", 5 * 45), itemOffset + (itemTtl * 8), itemCountTtl * 8);
								
								appendItemCountTtl += itemCountTtl;
								itemTtl += itemCountTtl;

								tmpV -= itemCountTtl;
								appendBlockNum += 1;
							} while(tmpV > 0);
							
							stco.setAppendCount(appendItemCountTtl);
							stco.setAppendBlockCount(appendBlockNum);
							stco.setAppend64Bit(is64Bit);

							inFile.seek(pos);
						}
					}
				}
				else
					return success;
				
				// Skips the child's body from its start, where every handler left the pointer, and
				// counts it toward the parent size.
				QTUtils.skipBytesLong(inFile, atom.getDataSize());
				ttlOffset += atom.getDataSize();
			}
			while(ttlOffset < atomDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 53 * 45) + track.getContext().getOutPath() + JSON.substring("", 783 / 201), e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Walks an old media information body. Four child types are recognised but skipped. Only the
	 * fifth is descended into through loadForAppendParseSTBL, with the position saved and restored
	 * so the following skip still starts at that child's body.
	 */
	public static boolean loadForAppendParseMINF(int type, RandomAccessFile inFile, long atomDataSize, QTWriterContextTrack track)
	{
		boolean success = true;
		long ttlOffset = 0;
		
		try
		{
			QTAtom atom = null;
			long pos = 0;
			
			do
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom != null)
				{
					ttlOffset += atom.getHeaderSize();
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(43 * 41, "") + track.getContext().getOutPath() + JSON.substring("", 3 * 39) + atom.toString());
					if (atom.getType().equals(Base64.regionMatches(52 - 20, "")))
					{
					}
					else if (atom.getType().equals(Base64.regionMatches(15 * 53, "")))
					{
					}
					else if (atom.getType().equals(JSON.substring("", 25 * 9)))
					{
					}
					else if (atom.getType().equals(JSON.substring("", 1287 / 243)))
					{
					}
					else if (atom.getType().equals(JSON.substring("", 1165 / 185)))
					{
						pos = inFile.getFilePointer();
						QTWriterUtils.loadForAppendParseSTBL(type, inFile, atom.getDataSize(), track);
						inFile.seek(pos);
					}
				}
				else
					return success;
				
				QTUtils.skipBytesLong(inFile, atom.getDataSize());
				ttlOffset += atom.getDataSize();
			}
			while(ttlOffset < atomDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 33 - 3) + track.getContext().getOutPath() + JSON.substring("", 257 / 61), e);
			success = false;
		}
		
		return success;
	}

	/**
	 * Walks an old media body. In the open pass it reads the media header's timescale and duration
	 * and the handler type; in both passes it descends into media information.
	 */
	public static boolean loadForAppendParseMDIA(int type, RandomAccessFile inFile, long atomDataSize, QTWriterContextTrack track)
	{
		boolean success = true;
		long ttlOffset = 0;
		
		try
		{
			QTAtom atom = null;
			long pos = 0;
			
			do
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom != null)
				{
					ttlOffset += atom.getHeaderSize();
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(1309 / 196, "") + track.getContext().getOutPath() + Base64.regionMatches(930 / 238, "") + atom.toString());
					if (atom.getType().equals(Base64.regionMatches(1327 / 238, "")))
					{
						if (type == PARSETEMP_OPEN)
						{
							byte[] b = new byte[8];
							long creationTime = 0;
							long timescale = 0;
							long duration = 0;
							
							pos = inFile.getFilePointer();
							int flags = inFile.read() & 255;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 968 / 184) + track.getContext().getOutPath() + JSON.substring("", -57 - 59) + flags);
							
							// Version 0 skips version, flags and two 4-byte times to reach a
							// 4-byte timescale and a 4-byte duration. Version 1 skips two 8-byte
							// times, then reads a 4-byte timescale and an 8-byte duration.
							if (flags == 0)
							{
								inFile.seek(pos + 4 + 8);
								inFile.readFully(b, 0, 4);
								timescale = BufferUtils.byteArrayToLong(b, 0, 4);
								inFile.readFully(b, 0, 4);
								duration = BufferUtils.byteArrayToLong(b, 0, 4);
							}
							else
								{
								inFile.seek(pos + 4 + 16);
								inFile.readFully(b, 0, 4);
								timescale = BufferUtils.byteArrayToLong(b, 0, 4);
								inFile.readFully(b, 0, 8);
								duration = BufferUtils.byteArrayToLong(b, 0, 8);
							}
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(41 - 33, "") + track.getContext().getOutPath() + JSON.substring("", 458 / 143) + timescale);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(22 + 22, "") + track.getContext().getOutPath() + Base64.regionMatches(38 + 77, "") + duration);
							
							// The old duration is kept in track ticks; writeAtomSTTS compares it
							// with the converted movie duration to size the gap.
							track.setTimescale(timescale);
							track.setAppendDuration(duration);

							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(Base64.regionMatches(508 / 104, "")))
					{
						// The handler type sits 8 bytes into the body and maps to track types 1, 0
						// and 2. Any other type leaves the track type as constructed, and
						// loadForAppendParseMOOV keeps only tracks whose type is not -1.
						if (type == PARSETEMP_OPEN)
						{
							pos = inFile.getFilePointer();
							inFile.seek(pos + 8);
							
							byte[] b = new byte[4];
							inFile.readFully(b);
							
							String trackType = BufferUtils.byteArrayToString(b);
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(30 + 96, "") + track.getContext().getOutPath() + JSON.substring("", 47 * 23) + trackType);

							if (trackType.equals(Base64.regionMatches(-6 - 40, "")))
								track.setTrackType(1);
							else if (trackType.equals(JSON.substring("", -24 + 54)))
								track.setTrackType(0);
							else if (trackType.equals(Base64.regionMatches(61 * 15, "")))
								track.setTrackType(2);
							else
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 45 * 3) + track.getContext().getOutPath() + JSON.substring("", -5 - -62) + trackType);

							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(JSON.substring("", -6 - -3)))
					{
					}
					else if (atom.getType().equals(JSON.substring("", 74 + 67)))
					{
						pos = inFile.getFilePointer();
						QTWriterUtils.loadForAppendParseMINF(type, inFile, atom.getDataSize(), track);
						inFile.seek(pos);
					}
				}
				else
					return success;
					
				QTUtils.skipBytesLong(inFile, atom.getDataSize());
				ttlOffset += atom.getDataSize();
			}
			while(ttlOffset < atomDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-50 - 38, "") + track.getContext().getOutPath() + Base64.regionMatches(1117 / 195, ""), e);
			success = false;
		}
		
		return success;
	}

	/**
	 * Walks an old track body. The open pass reads width and height from the track header; the
	 * media atom is descended into in both passes.
	 */
	public static boolean loadForAppendParseTRAK(int type, RandomAccessFile inFile, long atomDataSize, QTWriterContextTrack track)
	{
		boolean success = true;
		long ttlOffset = 0;
		
		try
		{
			QTAtom atom = null;
			long pos = 0;
			
			do
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom != null)
				{
					ttlOffset += atom.getHeaderSize();
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 950 / 164) + track.getContext().getOutPath() + Base64.regionMatches(69 + 50, "") + atom.toString());
					if (atom.getType().equals(Base64.regionMatches(13 * 33, "")))
					{
						if (type == PARSETEMP_OPEN)
						{
							pos = inFile.getFilePointer();
							int flags = inFile.read() & 255;
							// Width is 76 bytes into a version 0 track header (4 version/flags,
							// 4+4 times, 4 ID, 4 reserved, 4 duration, 8 reserved, 8
							// layer/group/volume/reserved, 36 matrix). In version 1, where times
							// and duration are 8 bytes, it is 88 bytes in.
							if (flags == 0)
								inFile.seek(pos + 4 + 8 + 8 + 4 + 8 + 8 + 36);
							else
								inFile.seek(pos + 4 + 16 + 8 + 8 + 8 + 8 + 36);

							long width = 0;
							long height = 0;
							
							byte[] bb = new byte[4];
							inFile.readFully(bb);
							// Dimensions are 16.16 fixed point, so shifting right by 16 keeps the
							// integer part: 83886080 gives 1280.
							width = BufferUtils.byteArrayToLong(bb, 0, 4) >> 16;
							inFile.readFully(bb);
							height = BufferUtils.byteArrayToLong(bb, 0, 4) >> 16;
							
							if (width > 0 && height > 0)
							{
								track.setWidth((int)width);
								track.setHeight((int)height);
							}
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 939 / 253) + track.getContext().getOutPath() + JSON.substring("", -19 - 18) + width);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", -45 - -51) + track.getContext().getOutPath() + Base64.regionMatches(710 / 150, "") + height);
							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(JSON.substring("", 486 / 104)))
					{
						pos = inFile.getFilePointer();
						loadForAppendParseMDIA(type, inFile, atom.getDataSize(), track);
						inFile.seek(pos);
					}
				}
				else
					return success;
				
				QTUtils.skipBytesLong(inFile, atom.getDataSize());
				ttlOffset += atom.getDataSize();
			}
			while(ttlOffset < atomDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 617 / 147) + track.getContext().getOutPath() + JSON.substring("", 45 - 43), e);
			success = false;
		}
		
		return success;
	}

	/**
	 * Walks the copied index body in moovFile. The open pass reads the movie timescale and
	 * duration into the context and builds a QTWriterContextTrack for each track atom. It records
	 * where that track sits in moovFile so flushForAppend can walk it again in the close pass.
	 */
	public static boolean loadForAppendParseMOOV(int type, RandomAccessFile inFile, long atomDataSize, QTWriterContext ctx)
	{
		boolean success = true;
		long ttlOffset = 0;
		
		try
		{
			QTAtom atom = null;
			long pos = 0;
			
			do
			{
				// The position before the header is the atom start, used as the offset of the
				// track copy.
				pos = inFile.getFilePointer();
				atom = QTUtils.readAtomHeader(inFile);
				if (atom != null)
				{
					ttlOffset += atom.getHeaderSize();
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", 33 * 5) + ctx.getOutPath() + Base64.regionMatches(313 / 46, "") + atom.toString());
					if (atom.getType().equals(Base64.regionMatches(708 / 165, "")))
					{
						if (type == PARSETEMP_OPEN)
						{
							pos = inFile.getFilePointer();
							
							byte[] b = new byte[8];
							long creationTime = 0;
							long timescale = 0;
							long duration = 0;
							int flags = inFile.read() & 255;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", -49 - 56) + ctx.getOutPath() + JSON.substring("", 47 - 52) + flags);
							
							if (flags == 0)
							{
								inFile.seek(pos + 4 + 8);
								inFile.readFully(b, 0, 4);
								timescale = BufferUtils.byteArrayToLong(b, 0, 4);
								inFile.readFully(b, 0, 4);
								duration = BufferUtils.byteArrayToLong(b, 0, 4);
							}
							else
								{
								inFile.seek(pos + 4 + 16);
								inFile.readFully(b, 0, 4);
								timescale = BufferUtils.byteArrayToLong(b, 0, 4);
								inFile.readFully(b, 0, 8);
								duration = BufferUtils.byteArrayToLong(b, 0, 8);
							}
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(35 * 23, "") + ctx.getOutPath() + JSON.substring("", -44 - 26) + timescale);
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.substring("", -58 + 95) + ctx.getOutPath() + JSON.substring("", 25 * 23) + duration);

							ctx.setTimescale(timescale);
							ctx.setAppendDuration(duration);

							inFile.seek(pos);
						}
					}
					else if (atom.getType().equals(JSON.substring("", 293 / 56)))
					{
						if (type == PARSETEMP_OPEN)
						{
							// The copy item records the track atom's start, total size and header
							// size within moovFile.
							QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
							QTWriterTmpItem atomCopy = new QTWriterTmpItem(JSON.substring("", 34 - 62), pos, (int)(atom.getSize()));
							atomCopy.setHeaderSize((int)atom.getHeaderSize());
							track.setTrakAtomTmpItem(atomCopy);
						
							pos = inFile.getFilePointer();
							loadForAppendParseTRAK(type, inFile, atom.getDataSize(), track);
							inFile.seek(pos);
							
							// Keeps only tracks whose handler gave a known type. Continuing the
							// sample-to-chunk example, 160 old samples minus the 100 accounted for
							// leaves 60, which is 4 chunks of 15, so the last old chunk is 8 + 4 -
							// 1 = 11. A remainder only logs a warning.
							if (track.getTrackType() != -1)
							{
								QTWriterContextTrackSTSC stsc = track.getSTSC();
								long missingSampleCount = track.getAppendSampleCount() - stsc.getAppendSamplesAccountedFor();
								
								long chunkCount = missingSampleCount / stsc.getAppendLastSamplesPerChunk();
								if (missingSampleCount != (chunkCount * stsc.getAppendLastSamplesPerChunk()))
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 86 - 1) + ctx.getOutPath() + Base64.regionMatches(12 + 92, "") + missingSampleCount + JSON.substring("", 12 + 110) + chunkCount + JSON.substring("", 73 - 8) + stsc.getAppendLastSamplesPerChunk() + JSON.substring("", 360 / 58) + track.getAppendSampleCount() + Base64.regionMatches(419 / 82, "") + stsc.getAppendSamplesAccountedFor());
								
								long appendChunkCount = stsc.getAppendLastFirstChunk() + chunkCount - 1;
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(14 + 8, "") + ctx.getOutPath() + Base64.regionMatches(41 * 17, "") + appendChunkCount);
								
								track.setAppendChunkCount(appendChunkCount);
								
								ctx.addTrack(track);
							}
						}
					}
				}
				else
					return success;
				QTUtils.skipBytesLong(inFile, atom.getDataSize());
				ttlOffset += atom.getDataSize();
			}
			while(ttlOffset < atomDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(1601 / 245, "") + ctx.getOutPath() + JSON.substring("", 1385 / 254), e);
			success = false;
		}
		
		return success;
	}

	/**
	 * Finishes the media data. When appending, the existing atom is patched; otherwise the atom
	 * opened by writeNewFileHeader is closed.
	 */
	public static boolean flush(RandomAccessFile outFile, RandomAccessFile moovFile, QTWriterContext ctx)
	{
		if( ctx.isAppend() )
			return QTWriterUtils.flushForAppend(outFile, moovFile, ctx);
		return QTWriterUtils.flushForNew(outFile, moovFile, ctx);
	}
	
	/**
	 * Writes the buffered data first so the mdat size covers it, then pops the mdat start pushed
	 * by writeStartMDAT.
	 */
	public static boolean flushForNew(RandomAccessFile outFile, RandomAccessFile moovFile, QTWriterContext ctx)
	{
		// write any data being stored
		ctx.flush(outFile);
		
		writeStopMDAT(outFile, ctx);

		return true;
	}

	/**
	 * Writes the buffered data and patches the old mdat size. It then runs the close pass over
	 * each track's copy in moovFile, registering the old sync, size, composition offset and chunk
	 * offset tables, which writeMOOVAtom needs in order to include them. Tracks without a copy are
	 * skipped.
	 */
	public static boolean flushForAppend(RandomAccessFile outFile, RandomAccessFile moovFile, QTWriterContext ctx)
	{		
		// write any data being stored
		ctx.flush(outFile);
		
		writeAppendMDAT(outFile, ctx);

		for(QTWriterContextTrack track: ctx.getTracks())
		{
			QTWriterTmpItem trakAtom = track.getTrakAtomTmpItem();
			if (trakAtom != null)
			{
				try
				{
					// The walk starts at the track body and spans the total size minus the header
					// size.
					moovFile.seek(trakAtom.getOffset() + trakAtom.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, moovFile, trakAtom.getSize() - trakAtom.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 1471 / 230) + ctx.getOutPath() + Base64.regionMatches(84 + 11, ""), e);
				}
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending. It scans the top-level atoms, copies the index atom
	 * to the end of moovFile and parses it in the open pass, then truncates outFile right after
	 * the media data. It returns true, and sets the append flag, only when every step works. An
	 * empty file, a missing atom or a context reporting the index above the media data return
	 * false.
	 */
	public static boolean loadForAppend(RandomAccessFile outFile, RandomAccessFile moovFile, QTWriterContext ctx)
	{
		boolean success = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			long outFileLen = outFile.length();
			if (outFileLen == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 908 / 157) + ctx.getOutPath() + Base64.regionMatches(-1 + 28, ""));
				return success;
			}
			
			// locate the mdat and moov atoms
			outFile.seek(0);
			QTAtom atom = null;
			int cnt = 0;
			
			// The scan ends at a null header, a negative data size, more than 100 atoms or the end
			// of file; after each header the atom's body is skipped.
			do
			{
				atom = QTUtils.readAtomHeader(outFile);
				if (atom != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(54 + 100, "") + ctx.getOutPath() + Base64.regionMatches(-12 - -19, "") + atom.toString());
					
					if (atom.getType().equals(Base64.regionMatches(39 * 7, "")))
					{
						// The offset and the atom itself are kept in the context; writeAppendMDAT
						// later rewrites that atom's size.
						ctx.setMdatAppendOffset(atom.getOffset());
						ctx.setMdatAppendAtom(atom);
						mdatAtom = atom;
					}
					else if (atom.getType().equals(Base64.regionMatches(39 - 12, "")))
					{
						ctx.setMoovAppendOffset(atom.getOffset());
						moovAtom = atom;
					}
					if (atom.getDataSize() < 0)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.substring("", 21 * 25) + ctx.getOutPath() + Base64.regionMatches(622 / 109, "") + atom.getDataSize());
						break;
					}
					
					cnt++;
					if (cnt > 100)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(35 * 49, "") + ctx.getOutPath() + JSON.substring("", 39 + 47) + cnt);
						break;
					}
					
					QTUtils.skipBytesLong(outFile, atom.getDataSize());
				}
				else
					break;
			}
			while(outFile.getFilePointer() < outFileLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(566 / 182, "") + ctx.getOutPath() + Base64.regionMatches(-21 - 8, ""), e);
		}

		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 35 * 7) + ctx.getOutPath() + Base64.regionMatches(418 / 132, ""));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 47 * 61) + ctx.getOutPath() + Base64.regionMatches(117 - 82, ""));
		}
		else if (ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 10 - -32) + ctx.getOutPath() + JSON.substring("", 21 - -26));
		}
		else
		{
			// The total number of bytes to copy, header included, since the copy starts at the
			// atom offset.
			long moovHeaderDataSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			
			long moovFileOffset = 0;
			try
			{
				outFile.seek(moovAtom.getOffset());
				moovFile.seek(moovFile.length());
				// moovFile first gets its own 8-byte header, with the type in bytes 0 to 3 and
				// this total size in bytes 4 to 7. The original atom, header and all, follows at
				// moovFileOffset.
				byte[] tmpHeader = new byte[8];
				System.arraycopy(Base64.regionMatches(31 * 53, "").getBytes(), 0, tmpHeader, 0, 4);
				BufferUtils.intToByteArray((int)moovHeaderDataSize, tmpHeader, 4, 4);
				moovFile.write(tmpHeader);
				
				moovFileOffset = moovFile.getFilePointer();
				
				int tmpSize = 0;
				int tmpTotal = 0;
				byte[] tmpBuffer = new byte[MOOVCOPYBUFFERSIZE];
				// Copied in chunks of MOOVCOPYBUFFERSIZE; moovHeaderDataSize reaches 0 only if the
				// whole atom was copied.
				do
				{
					tmpSize = (int)moovHeaderDataSize;
					if (tmpSize > tmpBuffer.length)
						tmpSize = tmpBuffer.length;
					outFile.readFully(tmpBuffer, 0, tmpSize);
					moovFile.write(tmpBuffer, 0, tmpSize);
					moovHeaderDataSize -= tmpSize;
					tmpTotal += tmpSize;
				} while(moovHeaderDataSize > 0);
				
				QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.regionMatches(34 + 27, ""), moovFileOffset, tmpTotal);
				tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				ctx.setMoovAtomTmpItem(tmpItem);
				
				// Parsing starts after the copied original header, so the walk begins at the index
				// body.
				moovFile.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, moovFile, moovAtom.getDataSize(), ctx);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(22 + 57, "") + ctx.getOutPath() + JSON.substring("", 27 * 19), e);
			}
			
			try
			{
				moovFile.seek(moovFile.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(17 * 25, "") + ctx.getOutPath() + Base64.regionMatches(59 * 55, ""), e);
			}
			// After a partial copy outFile is left untouched and the load reports failure.
			if (moovHeaderDataSize != 0)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 6 - 57) + ctx.getOutPath() + JSON.substring("", -31 - -29));
			else
			{
				// truncate right after the end of the mdat data
				long dPos = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				// dPos is the end of the mdat body. Cutting the file here removes everything after
				// the media data, so appended samples continue mdat.
				long dataLength = 0;
				try
				{
					outFile.seek(dPos);
					outFile.setLength(dPos);
					dataLength = outFile.length();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(33 + 80, "") + ctx.getOutPath() + JSON.substring("", -9 - 6), e);
				}
				
				// Success requires the new length to equal dPos exactly.
				if (dataLength != dPos)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.substring("", 229 / 69) + ctx.getOutPath() + Base64.regionMatches(1392 / 209, ""));
				else
					{
					ctx.setIsAppend(true);
					success = true;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Starts a new file with the file type atom, the body-less atom and an open mdat, whose start
	 * stays on the stack until flushForNew pops it.
	 */
	public static void writeNewFileHeader(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			writeAtomFTYP(outFile, ctx);
			
			writeAtomWIDE(outFile, ctx);
		
			writeStartMDAT(outFile, ctx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(51 + 102, "") + ctx.getOutPath() + JSON.substring("", 40 + 8), e);
		}
	}

	/**
	 * Writes the full atom tree of every track of the given type that has samples; tracks of this
	 * type with no samples are left out. trackCnt goes in and comes back so IDs keep counting
	 * across calls. Each written track uses trackCnt as its zero-based ID in writeAtomTKHD and
	 * writeAtomSTSD.
	 */
	public static int writeTracks(int trackCnt, RandomAccessFile outFile, QTWriterContext ctx, int type)
	{
		for(QTWriterContextTrack track: ctx.getTracks()) 
		{
			if (track.getTrackType() == type && track.getTotalSampleCount() > 0)
			{
				// Starts and stops nest in reverse order because each writeStop pops the most
				// recently pushed location.
				writeStartTRAK(outFile, ctx, track);
				writeAtomTKHD(outFile, ctx, track, trackCnt);
				
				writeStartMDIA(outFile, ctx, track);
				
					writeAtomMDHD(outFile, ctx, track);
					writeAtomMDIAHDLR(outFile, ctx, track);
					
					writeStartMINF(outFile, ctx, track);
					// Type 0 gets the video header, 1 the sound header and 2 the generic one; any
					// other type gets no media header.
					switch(track.getTrackType())
					{
					case 0:
						writeAtomMINFVMHD(outFile, ctx, track);
						break;
					case 1:
						writeAtomMINFSMHD(outFile, ctx, track);
						break;
					case 2:
						writeAtomMINFNMHD(outFile, ctx, track);
						break;
					default:
						break;
					}
					writeAtomMINFDINF(outFile, ctx, track);
					
					writeStartSTBL(outFile, ctx, track);
						writeAtomSTSD(outFile, ctx, track, trackCnt);
						writeAtomSTTS(outFile, ctx, track);
						writeAtomCTTS(outFile, ctx, track);
						writeAtomSTSC(outFile, ctx, track);
						writeAtomSTSZ(outFile, ctx, track);
						writeAtomSTCO(outFile, ctx, track);
						if(track.isVideo())
							writeAtomSTSS(outFile, ctx, track);
					writeStopSTBL(outFile, ctx, track);
					
					writeStopMINF(outFile, ctx, track);
				
				writeStopMDIA(outFile, ctx, track);
				
				writeStopTRAK(outFile, ctx, track);
				trackCnt++;
			}
		}

		return trackCnt;
	}

	/**
	 * Writes the whole index at the current position: the movie header, then tracks of type 0,
	 * then 1, then 2, so tracks of any other type are never written. IDs follow that order, so one
	 * type-0 and two type-1 tracks get IDs 1, 2 and 3.
	 */
	public static void writeMOOVAtom(RandomAccessFile outFile, QTWriterContext ctx)
	{
		try
		{
			int tmpTrackCnt = 0;
			
			writeStartMOOV(outFile, ctx);
			writeAtomMVHD(outFile, ctx);

			tmpTrackCnt = writeTracks(tmpTrackCnt, outFile, ctx, 0);
			tmpTrackCnt = writeTracks(tmpTrackCnt, outFile, ctx, 1);
			tmpTrackCnt = writeTracks(tmpTrackCnt, outFile, ctx, 2);
			writeStopMOOV(outFile, ctx);

			// Warns once when any header reported through updateHighestAtomVersion needed the
			// version 1 form.
			if (ctx.getHighestAtomVersion() >= 0x01)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(51 * 51, "") + ctx.getOutPath() + Base64.regionMatches(141 / 42, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(42 + 89, "") + ctx.getOutPath() + JSON.substring("", -33 - 35), e);
		}
	}

	/**
	 * These four helpers only forward to the codec config classes, passing null as the extra
	 * argument where one is taken.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] rawData, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(rawData, track);
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timecode, null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timecode, null);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, timecode, null);
	}

}
