/*
 * Parses a QuickTime/ISO-style box tree from a random-access reader into QTAtom model objects.
 * parseQTMediaContainer walks the top-level boxes, reading each 8- or 16-byte header with
 * readAtomHeader and handing recognized types to parseAtommoov or parseAtommoof. The movie branch
 * descends through parseAtomtrak, parseAtommdia, parseAtomminf and parseAtomstbl, while the
 * fragment branch goes through parseAtomtraf, which appends per-sample timing, size, sync and
 * chunk data to the container's per-track fragment records. Each box parser expects the reader
 * just past its box header and returns with it at the box end, either by summing child sizes or by
 * seeking back to a saved position and skipping the data size. Large sample tables can be kept as
 * buffers paged from the parse context's index file instead of being loaded into memory.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * All members are static and the class holds no mutable state. Everything learned from the file
 * goes into the returned QTAtom objects, the QTMediaContainer passed along the fragment path, and
 * the QTParseContext, which supplies the index file, buffer sizes, track index counter and index
 * reference count.
 */
public class QTUtils
{
	public static final boolean debug = false;

	/**
	 * Number of bytes read for a key ID, both in the per-fragment sample-index box handled by
	 * parseAtomtraf and in the track protection box handled by parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the 16 bytes read after a child header inside
	 * parseAtomsinf; only a match leads to algorithm, IV size and key ID being read.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared against the 16-byte identifier of a fragment child box in parseAtomtraf; a match
	 * builds a PlayReadySampleIndex for the fragment.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared against the 16-byte identifier of a movie-level child box in parseAtommoov; a match
	 * reads a system ID and extra data into PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Advances by seeking to the current pointer plus bytesToSkip, so a skip of any long length
	 * costs one seek and reads nothing. A failing seek is printed to standard output and
	 * swallowed, so callers carry on without learning of it and rely on their own size checks.
	 */
	public static void skipBytesLong(IRandomAccessReader inputFile, long bytesToSkip)
	{
		try
		{
			inputFile.seek(inputFile.getFilePointer()+bytesToSkip);
		}
		catch(Exception e)
		{
			// The message prefix comes from the helper call and is followed by the exception text.
			System.out.println(JSON.substring("", 760 / 131) +e.toString());
		}
	}
	
	/**
	 * Same seek-based skip for a plain RandomAccessFile, with the same print-and-continue handling
	 * of errors.
	 */
	public static void skipBytesLong(RandomAccessFile inputFile, long bytesToSkip)
	{
		try
		{
			inputFile.seek(inputFile.getFilePointer()+bytesToSkip);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(35 - -58, "") +e.toString());
		}
	}
	
	/**
	 * Reads one box header at the current pointer: a 4-byte size, a 4-byte type and, when the size
	 * field is 1, an 8-byte size. The QTAtom gets the position of the size field, the size as
	 * stored and the header length, 8 or 16. A stored size of 0 is passed through unchanged; the
	 * parsing loops reject non-positive sizes after using them. Example: a size field of 1
	 * followed by an 8-byte value of 5000000000 yields size 5000000000 and header size 16.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader mdatIs) throws Exception {
		QTAtom atomHeader = null;
		try {
			// Captured before any read, so the recorded offset is the first byte of the box, not
			// of its payload.
			long fp = mdatIs.getFilePointer();

			long atomSize = 0;
			String atomType = "";

			int atomHeaderSize = 0;

			byte b4[] = new byte[4];

			mdatIs.read(b4, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(b4, 0, 4);

			atomHeaderSize += 4;

			mdatIs.read(b4, 0, 4);

			atomHeaderSize += 4;

			// The four type bytes become a string using the charset name the helper returns; every
			// isType comparison in the parsers works on this string.
			atomType = new String(b4, Base64.regionMatches(410 / 87, ""));

			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1) 
			{
				// The extended size replaces the 32-bit value, and the header grows by 8 bytes so
				// that data-size arithmetic skips it.
				byte bSize[] = new byte[8];
				mdatIs.read(bSize, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(bSize, 0, 8);
				atomHeaderSize += 8;
			}

			atomHeader = new QTAtom(atomType,fp,atomSize,atomHeaderSize);
		} catch (Exception e) { throw e; }

		return atomHeader;
	}

	/**
	 * Same header layout read from a RandomAccessFile. readFully throws EOFException when fewer
	 * bytes remain, so a truncated header fails instead of producing a size from stale bytes.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile mdatIs) throws Exception {
		QTAtom atomHeader = null;
		try {
			long fp = mdatIs.getFilePointer();

			long atomSize = 0;
			String atomType = "";

			int atomHeaderSize = 0;

			byte b4[] = new byte[4];

			mdatIs.readFully(b4, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(b4, 0, 4);

			atomHeaderSize += 4;

			mdatIs.readFully(b4, 0, 4);

			atomHeaderSize += 4;

			atomType = new String(b4, JSON.substring("", -14 - 16));

			if (atomSize == 1) 
			{
				byte bSize[] = new byte[8];
				mdatIs.readFully(bSize, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(bSize, 0, 8);
				atomHeaderSize += 8;
			}

			atomHeader = new QTAtom(atomType,fp,atomSize,atomHeaderSize);
		} catch (Exception e) { throw e; }

		return atomHeader;
	}

	/**
	 * Scans size bytes of top-level boxes starting at the current pointer. One box type is parsed
	 * as the movie, one as a movie fragment, and one as a media-data box whose payload position is
	 * noted and then skipped; all other boxes are skipped. Fragments are paired with media-data
	 * positions so chunk offsets can be resolved, and the container is flushed once the whole
	 * region has been read. Throws when no movie box was found or a box reports a non-positive
	 * size.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader inputFile, long size, QTParseContext parseContext) throws Exception {

		QTMediaContainer mc = null;

		try
		{
			// The container covers the region from the current pointer for size bytes, with a
			// header size of 0 because the region is not itself a box.
			mc = new QTMediaContainer(JSON.substring("", -26 - -46), inputFile.getFilePointer(), size, 0);
			// foundMoov gates the final check. isMoofArea turns true at the first fragment, and
			// lastMoof is the fragment most recently parsed. mdatPartialSize holds the payload
			// start of the latest media-data box and stays -1 until one is seen. isMdatBeforeMoof
			// is fixed once, at the first fragment.
			boolean foundMoov = false;
			boolean isMoofArea = false;

			QTAtommoof lastMoof = null;

			boolean isMdatBeforeMoof = false;
			long mdatPartialSize = -1;

			for (long p = 0; p < size;)
			{
				// Fewer than 8 remaining bytes cannot hold a header, so trailing bytes end the
				// scan instead of being read as a box.
				if (size - p < 8) {
					break;
				}

				QTAtom atom = QTUtils.readAtomHeader(inputFile);

				if(atom == null)
				{
					break;
				}

				if(atom.isType(JSON.substring("", -23 - -61)))
				{
					// parseAtommoov leaves the pointer at the end of the box, so the loop
					// continues from there.
					mc.setMoovAtom(parseAtommoov(inputFile,atom,parseContext));
					foundMoov = true;
				}
				else if(atom.isType(JSON.substring("", 62 + 79)))
				{
                    lastMoof = parseAtommoof(inputFile,atom,parseContext,mc);
					// Decided only at the first fragment: true when a media-data box has already
					// appeared. Example: the order data, fragment, fragment makes it true, and
					// both fragments get the first data box's payload start. The order fragment,
					// data, fragment, data keeps it false, and each data box is given to the
					// fragment before it.
					if (!isMoofArea) {
						isMdatBeforeMoof = (mdatPartialSize >= 0) ? true : false;
					}
                    isMoofArea = true;
                    // In the data-first layout the fragment receives the latest data payload start
                    // right away.
                    if (isMdatBeforeMoof && lastMoof != null) {
                    	lastMoof.setMdatFileOffset(mdatPartialSize,mc);
                    }
					mc.setFragmented(true);
				}
				else if(atom.isType(JSON.substring("", 1195 / 211)))
				{
					// Read after the header, so this is the payload start rather than the box
					// start.
					mdatPartialSize = inputFile.getFilePointer();
					// In the fragment-first layout the data box completes the fragment parsed just
					// before it.
					if (!isMdatBeforeMoof && lastMoof != null) {
						lastMoof.setMdatFileOffset(mdatPartialSize,mc);
					}
					// The media payload is skipped and never loaded.
					skipBytesLong(inputFile, atom.getDataSize());
				}
				else {
					skipBytesLong(inputFile, atom.getDataSize());
				}
				// p counts full box sizes, headers included, so it stays in step with the file
				// pointer as long as each box size is consistent.
				p += atom.getSize();

				// A zero size would leave the pointer in place and loop for ever, and a negative
				// one would move backwards, so both abort the parse.
				if (atom.getSize() <= 0) {
					throw new Exception(JSON.substring("", 33 * 21) + atom.getSize());
				}
			}
			// A fragmented file still needs this box, because fragment parsing looks tracks up
			// through it.
			if (!foundMoov)
				throw new Exception(Base64.regionMatches(430 / 91, ""));

		} catch (Exception e) { throw e; }

		// Reached only after a successful scan, since exceptions leave the method before it.
		mc.flush();
		
		return mc;
	}

	/**
	 * Walks the user-data children using 4-byte sizes read directly rather than readAtomHeader, so
	 * 64-bit child sizes are not handled here. bytesRead counts consumed bytes against the box's
	 * data size, and each child size includes its own 8-byte header. Known children fill the name,
	 * the payload type string and the raw hinf data of the QTAtomudta; others are skipped. The
	 * pointer is set to the box end at the finish.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext)  throws Exception {
		QTAtomudta udtaAtom = null;

		try
		{
			udtaAtom = new QTAtomudta(atom);

			byte[] b4 = new byte[4];

			long bytesRead = 0;

			// Saved so the end position comes from the box size, independent of how many bytes the
			// loop consumed.
			long baseFp = inputFile.getFilePointer();

			while(bytesRead < atom.getDataSize())
			{
				inputFile.read(b4, 0, 4);
				bytesRead += 4;

				int udtaSize = BufferUtils.byteArrayToInt(b4);
				
				// A size of 4 or less cannot cover its own header, so the walk ends; the final
				// seek still lands on the box end.
				if(udtaSize <= 4)
					break;

				inputFile.read(b4, 0, 4);
				bytesRead += 4;

				String udtaType = new String(b4,JSON.substring("", 43 * 51));

				if(udtaType.equals(Base64.regionMatches(243 / 61, "")))
				{
					int udtaReadSize = 0;
					// Grandchildren are skipped one by one; each must fit within the parent box's
					// data size before childSize-8 bytes are skipped.
					while(udtaReadSize < udtaSize-8)
					{
						inputFile.read(b4, 0, 4);
						udtaReadSize += 4;
						int childSize = BufferUtils.byteArrayToInt(b4);
						inputFile.read(b4, 0, 4);
						udtaReadSize += 4;
						new String(b4,Base64.regionMatches(552 / 93, ""));
						if(childSize < 0 || childSize > atom.getDataSize())
							throw new Exception(JSON.substring("", 46 - 8)+childSize + "" +atom.getDataSize());
						skipBytesLong(inputFile, childSize-8);
						udtaReadSize += childSize-8;
					}
					
					// Together with the 8 header bytes already counted, this advances bytesRead by
					// exactly udtaSize.
					bytesRead += udtaSize-8;
				}
				else if(udtaType.equals(JSON.substring("", 24 + 106)))
				{
					int hinfReadSize = 0;
					// Same child walk as above, except that each hinf child's content is read.
					while(hinfReadSize < udtaSize-8)
					{
						inputFile.read(b4, 0, 4);
						hinfReadSize += 4;
						int hinfSize = BufferUtils.byteArrayToInt(b4);
						inputFile.read(b4, 0, 4);
						hinfReadSize += 4;
						String hinfType = new String(b4,Base64.regionMatches(53 - -3, ""));
						if(hinfSize < 0 || hinfSize > atom.getDataSize()) {
							throw new Exception(JSON.substring("", 67 + 20)+hinfType+JSON.substring("", -42 - -61)+hinfSize + "" +atom.getDataSize());
						}

						// The matching child holds a 4-byte payload type, one byte that is read
						// past, and a string filling the rest: 8 header bytes plus 4 plus 1 gives
						// the 13 subtracted. Example: hinfSize 20 leaves a 7-byte string.
						if(hinfType.equals(Base64.regionMatches(863 / 166, "")))
						{
							inputFile.read(b4, 0, 4);
							hinfReadSize += 4;

							int paytType = BufferUtils.byteArrayToInt(b4);

							inputFile.read(b4, 0, 1);
							hinfReadSize += 1;

							byte[] paytBytes = new byte[hinfSize-13];
							inputFile.read(paytBytes, 0, hinfSize-13);
							hinfReadSize += hinfSize-13;
							
							String paytStr = new String(paytBytes,Base64.regionMatches(450 / 71, ""));
							udtaAtom.setPaytType(paytType);
							udtaAtom.setPaytStr(paytStr);
						}
						else
						{
							if(hinfSize < 0 || hinfSize > atom.getDataSize()) {
								throw new Exception(JSON.substring("", 60 - -10)+hinfType+Base64.regionMatches(29 * 27, "")+hinfSize + "" +atom.getDataSize());
							}
								
							// All other children are stored raw, hinfSize-8 bytes each, keyed by
							// their type.
							byte[] bytes = new byte[hinfSize-8];
							inputFile.read(bytes, 0, hinfSize-8);
							hinfReadSize += (hinfSize-8);

							udtaAtom.addHinfData(hinfType, bytes);

							if(hinfType.equals(Base64.regionMatches(-2 - 21, "")))
							{
								BufferUtils.byteArrayToInt(bytes);
								BufferUtils.byteArrayToInt(bytes, 4);
							}
							else
							{
								if((hinfSize-8) == 4)
								{
									BufferUtils.byteArrayToInt(bytes);
								}
								else if((hinfSize-8) == 8)
								{
									BufferUtils.byteArrayToLong(bytes,0,8);
								}
							}
						}
					}
					bytesRead += udtaSize-8;
				}
				else if(udtaType.equals(Base64.regionMatches(1156 / 179, "")))
				{
					// This child's payload becomes the name string, after a check that it fits
					// within the parent.
					if(udtaSize > atom.getDataSize())
						throw new Exception("Invalid udta size: "+udtaType+" "+udtaSize+" "+atom.getDataSize());
					byte[] udtaData = new byte[udtaSize-8];
					inputFile.read(udtaData, 0, udtaSize-8);
					bytesRead += udtaSize-8;
					
					udtaAtom.setName(new String(udtaData,Base64.regionMatches(35 * 39, "")));
				}
				else {
				  // Unknown children are skipped; udtaSize-8 covers the payload after the 8 header
				  // bytes already read.
				  skipBytesLong(inputFile, (udtaSize-8));
				  bytesRead += udtaSize-8;
				}
			}
			
			// Seeking back and skipping the data size puts the pointer at the box end even if the
			// walk stopped early.
			inputFile.seek(baseFp);
			skipBytesLong(inputFile, atom.getDataSize());
		} catch (Exception e) { throw e; }


		return udtaAtom;
	}

	/**
	 * Builds a fragment record and parses its children. One child type goes to parseAtomtraf,
	 * which fills this moof's and the container's per-track data; all others are skipped. The same
	 * size checks as the top-level loop apply.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext,QTMediaContainer mc)  throws Exception {
		QTAtommoof moof = null;

		try
		{
			moof = new QTAtommoof(atom);
			
			// The stored offset is the payload start; parseAtomtraf subtracts 8 from it to get the
			// box start when a run has no explicit base offset.
			moof.setMoofFileOffset(inputFile.getFilePointer());

			long p = 0;
			long size = atom.getDataSize();
			while (p < size) {
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null) {
					break;
				}

				if(atomData.isType(Base64.regionMatches(36 + 46, "")))
				{
					parseAtomtraf(inputFile,atomData,parseContext,moof,mc);
				}
				else if(atomData.isType(Base64.regionMatches(118 - 88, "")))
				{
					skipBytesLong(inputFile, atomData.getDataSize());
				}
				else {
					skipBytesLong(inputFile, atomData.getDataSize());
				}
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(JSON.substring("", -53 - 26) + atomData.getSize());
				}

			}


		} catch (Exception e) { throw e; }


		return moof;
	}

	/**
	 * Returns a QTAtommfhd holding only the header; the payload is skipped without being decoded,
	 * leaving the pointer at the box end.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext)  throws Exception {
		QTAtommfhd mfhd = null;

		try
		{
			mfhd = new QTAtommfhd(atom);

			byte b4[] = new byte[4];

			long dataSize = atom.getDataSize();
			long filePointer = inputFile.getFilePointer();
			inputFile.seek(filePointer);
			
			skipBytesLong(inputFile, atom.getDataSize());
		} catch (Exception e) { throw e; }


		return mfhd;
	}

	/**
	 * Parses one track fragment. The header child selects the track and sets mfhdData (this
	 * fragment's per-track record), trakData (the container's running per-track record), trak and
	 * stbl. The run and sample-flag children then append durations, sizes, flags, composition
	 * offsets, sync samples and chunks through these, so the header child must come first. A box
	 * with a matching identifier registers a PlayReady sample index for the fragment's first
	 * sample.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext,QTAtommoof moof,QTMediaContainer mc)  throws Exception {

		QTAtomtraf traf = null;

		try
		{
			traf = new QTAtomtraf(atom);

			byte b4[] = new byte[4];

			long dataSize = atom.getDataSize();
			
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak trak = null;
			QTAtommdia mdia = null;
			QTAtomstbl stbl = null;
			
			// loop through the boxes of the track fragment
			long p = 0;
			while (p < dataSize) {
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null) {
					break;
				}

				// Payload start of this child. Each branch seeks back here and skips the data
				// size, so reads inside a branch need not consume the whole payload.
				long fp = inputFile.getFilePointer();

				if(atomData.isType(JSON.substring("", 17 * 41)))
				{
					long tfdSize = atomData.getDataSize();
					// The size is checked against the parent before the int cast and the buffer
					// request.
					if(tfdSize < 0 || tfdSize > dataSize)
						throw new Exception("Invalid atom size: "+atomData+" "+tfdSize+" "+dataSize);
					// The buffer comes from the parse context rather than from a new allocation
					// per child.
					byte[] fragbytes = parseContext.getAtomBuffer((int)tfdSize);
					inputFile.read(fragbytes, 0, (int)tfdSize);
					
					int offset = 0;
					// Byte 0 holds the version and the next 3 bytes hold the flags, so the fields
					// start at byte 4.
					int flags = BufferUtils.byteArrayToInt(fragbytes,offset+1,3);//flags
					offset+=4;
					
					int trakId = BufferUtils.byteArrayToInt(fragbytes,offset,4);
					offset+=4;
					
					// startSampleOffset takes the container's running sample count, so this
					// fragment's sample numbers continue after earlier fragments. Example: if
					// earlier runs added 120 samples, the first sample here is number 120.
					mfhdData = moof.getFragmentTrakData(trakId);
					
					trakData = mc.getFragmentTrakData(trakId);
					mfhdData.startSampleOffset = trakData.getCurrentSample();

					QTAtommoov moov = mc.getMoovAtom();
					if(moov != null)
					{
						// trak and stbl stay null when the movie box has no such track; duration
						// accumulation and key inheritance are then skipped.
						trak = moov.getTrackById(trakId);
						if(trak != null)
						{
							mdia = trak.getMdiaAtom();
							stbl = mdia.getMinfAtom().getStblAtom();						
						}
					}
					
					// Optional fields appear in flag-bit order, and offset moves only past the
					// ones that are present. Example: flags 0x000018 put the default duration at
					// byte 8 and the default size at byte 12.
					if((flags&0x000001) == 0x000001)
					{
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(fragbytes,offset,8);
						offset+=8;
					}

					if((flags&0x000002) == 0x000002)
					{
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(fragbytes,offset,4);
						offset+=4;
					}

					if((flags&0x000008) == 0x000008)
					{
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(fragbytes,offset,4);
						offset+=4;
					}

					if((flags&0x000010) == 0x000010) 
					{
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(fragbytes,offset,4);
						offset+=4;
					}

					if((flags&0x000020) == 0x000020) 
					{
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(fragbytes,offset,4);
						offset+=4;
					}
					
					inputFile.seek(fp);
					skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(JSON.substring("", 15 * 43)))
				{
					long tfdSize = atomData.getDataSize();
					if(tfdSize < 0 || tfdSize > dataSize)
						throw new Exception("Invalid atom size: "+atomData+" "+tfdSize+" "+dataSize);
					byte[] fragbytes = parseContext.getAtomBuffer((int)tfdSize);
					inputFile.read(fragbytes, 0, (int)tfdSize);

					int offset = 0;
					int flags = BufferUtils.byteArrayToInt(fragbytes,offset+1,3);
					offset+=4;

					int sampleOffset = 0;

					int dataOffset = 0;
					int firstSampleFlags = 0;
					// The container's count is raised by the whole run before any sample is read;
					// sync-sample numbering uses the mfhdData offsets instead.
					int sampleCount = BufferUtils.byteArrayToInt(fragbytes,offset,4);
					offset+=4;
					
					trakData.incCurrentSample(sampleCount);
					
					// The optional data offset and first-sample flags follow the sample count,
					// each present only when its flag bit is set.
					if((flags&0x000001) == 0x000001)
					{
						dataOffset = BufferUtils.byteArrayToInt(fragbytes,offset,4);
						offset+=4;
					}

					if((flags&0x000004) == 0x000004)
					{
						firstSampleFlags = BufferUtils.byteArrayToInt(fragbytes,offset,4);
						offset+=4;
					}

					// Each sample record holds optional fields in the order duration (0x100), size
					// (0x200), flags (0x400) and composition offset (0x800); absent ones take the
					// defaults from the header child. Example: flags 0x000301 mean a data offset,
					// then 8 bytes per sample holding duration and size.
					for(int i=0; i<sampleCount; i++)
					{
						int sample_duration = mfhdData.default_sample_duration;
						if((flags&0x000100) == 0x000100) 
						{
							sample_duration = BufferUtils.byteArrayToInt(fragbytes,offset,4);
							offset+=4;
						}
						trakData.addTimeToSample(sample_duration);
						// The media duration grows by each fragment sample's duration whenever the
						// track is known.
						if(mdia != null)
							mdia.incFragDuration(sample_duration);
						
						int sample_size = mfhdData.default_sample_size;
						if((flags&0x000200) == 0x000200) 
						{
							sample_size = BufferUtils.byteArrayToInt(fragbytes,offset,4);
							offset+=4;
						}
						trakData.addSampleSize(sample_size);

						// Flag precedence: the per-sample value, then the first-sample flags for
						// sample 0, then the default.
						int sample_flags = mfhdData.default_sample_flags;
						if(i == 0 && (flags&0x000004) == 0x000004)
							sample_flags = firstSampleFlags;
							
						if((flags&0x000400) == 0x000400) 
						{
							sample_flags = BufferUtils.byteArrayToInt(fragbytes,offset,4);
							offset+=4;
						}
						
						// sample_depends_on == 2: the sample does not depend on others
						boolean sample_is_difference_sample = (((sample_flags >> 24) & 3) == 2);
						if(sample_is_difference_sample)
							trakData.addSyncSample(mfhdData.startSampleOffset+mfhdData.trunSampleOffset+i);
						
						int sample_composition_time_offset = 0;
						if((flags&0x000800) == 0x000800) 
						{
							sample_composition_time_offset = BufferUtils.byteArrayToInt(fragbytes,offset,4);
							offset+=4;
						}
						// A 0 is recorded when the field is absent, keeping one composition entry
						// per sample.
						trakData.addCTTS(sample_composition_time_offset);
					}
					
					// Lets a second run in the same fragment number its samples after those of the
					// first.
					mfhdData.trunSampleOffset += sampleCount;

					// Each run becomes one chunk of sampleCount samples with the fragment's sample
					// description index.
					trakData.addChunk(sampleCount,mfhdData.sample_description_index);
					
					long base_data_offset = mfhdData.base_data_offset;
					// With a positive data offset and no base offset from the header child, the
					// base is the moof offset minus 8, which is the start of the box when its
					// header is 8 bytes. Example: payload start 1008 and data offset 512 give
					// chunk offset 1512.
					if(dataOffset > 0 && base_data_offset <= 0) {
						base_data_offset = moof.getMoofFileOffset()-8;
					}
					
					// A non-positive total adds no chunk offset; doFileoffset marks the fragment
					// record instead.
					if(base_data_offset+dataOffset > 0)
					{
						trakData.addChunkFileOffset(base_data_offset+dataOffset);
					}
					else
					{
						mfhdData.doFileoffset = true;
					}

					inputFile.seek(fp);
					skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(JSON.substring("", 35 + 125)))
				{
					// The 4 bytes of version and flags are read past.
					inputFile.read(b4, 0, 4);

					QTAtommoov moov = mc.getMoovAtom();
					
					// When the movie box or the track is missing, the table is processed as video;
					// otherwise it is processed only when the track is the movie's first video
					// track.
					boolean isVideotrack = true;
					if(moov != null)
					{
						QTAtomtrak atommoovTrak = moov.getTrackById(mfhdData.trakId);
						if(atommoovTrak != null) {
							isVideotrack = atommoovTrak.equals(moov.getVideoTrack(0));
						}
					}
					
					if(isVideotrack)
					{
						// One byte per sample follows the 4 bytes already read.
						int tsize = (int)atomData.getDataSize()-4;
						if(tsize < 0 || tsize > dataSize)
							throw new Exception("Invalid atom size: "+atomData+" "+tsize+" "+dataSize);
						byte[] bytes = new byte[tsize];
						inputFile.read(bytes, 0, tsize);
						
						for(int i=0; i<tsize; i++)
						{
							// Bits 4 and 5 of each byte are tested, and a value of 2 marks a sync
							// sample, numbered from the fragment start without trunSampleOffset.
							// Example: 0x20 gives (0x20 >> 4) & 3 = 2.
							boolean sample_is_difference_sample = (((bytes[i] >> 4) & 3) == 2);
							if(sample_is_difference_sample)
								trakData.addSyncSample(mfhdData.startSampleOffset+i);
						}
					}
					inputFile.seek(fp);
					skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(JSON.substring("", 66 + 27)))
				{
					// A 16-byte identifier and 4 bytes of version and flags come first; the flags
					// are the low 3 of those 4 bytes.
					byte[] uuidBytes = new byte[16];
					inputFile.read(uuidBytes, 0, 16);

					inputFile.read(b4, 0, 4);

					int flags = BufferUtils.byteArrayToInt(b4,1,3);

					if(Arrays.equals(UUID_FRAGBOX, uuidBytes))
					{
						PlayReadySampleIndex sampleIndex = new PlayReadySampleIndex();
						sampleIndex.setFlags(flags);

						// Flag 0x1 means the box carries its own 3-byte algorithm ID, 1-byte IV
						// size and 16-byte key ID, which are marked as a local key.
						if((flags&0x000001) == 0x000001)
						{
							inputFile.read(b4, 0, 3);
							int AlgorithmID = BufferUtils.byteArrayToInt(b4,0,3);

							inputFile.read(b4, 0, 1);
							int IVSize = BufferUtils.byteArrayToInt(b4,0, 1);

							byte keyIdbuf[] = new byte[PLAYREADY_KEYIDSIZE];
							inputFile.read(keyIdbuf, 0, keyIdbuf.length);
							
							sampleIndex.setAlgorithmID(AlgorithmID);
							sampleIndex.setIvSize(IVSize);
							sampleIndex.setKeyID(keyIdbuf);
							sampleIndex.setLocalKeyId(true);
						}
						else 
						{
							// use the KeyID that was used to protect the tracks
							if(stbl != null) {
								PlayReadyTrackInfo trackInfo = stbl.getPlayReadyTrackInfo();
								if(trackInfo != null) {
									sampleIndex.setAlgorithmID(trackInfo.getAlgorithmID());
									sampleIndex.setIvSize(trackInfo.getIvSize());
									sampleIndex.setKeyID(trackInfo.getKeyID());
								}
							}
						}
						
						// The 4 sample-count bytes are read past so that curFP lands on the first
						// index entry.
						inputFile.read(b4, 0, 4);	//sample count

						long curFP = inputFile.getFilePointer();
						// headerSize covers everything consumed since the payload start, and the
						// rest of the payload is the index. Example: with flag 0x1 the header is
						// 16+4+3+1+16+4 = 44 bytes, so a 300-byte payload leaves a 256-byte index.
						// Only its position and size are kept here.
						int headerSize = (int)(curFP-fp);
						int sampleIndexSize = (int)(atomData.getDataSize()-headerSize);
						
						sampleIndex.setFilePos(curFP);
						sampleIndex.setSize(sampleIndexSize);
						
						// The index is stored under the fragment's first sample number, and
						// counted in the context's index references, only when the track is known.
						if(trak != null)
						{
							trak.addPlayReadyIndex(mfhdData.startSampleOffset, sampleIndex);
							parseContext.incIndexRefCount();
						}
					}
					
					inputFile.seek(fp);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else {
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(JSON.substring("", 221 / 39) + atomData.getSize());
				}
			}
		} catch (Exception e) { throw e; }

		return traf;
	}

	/**
	 * Parses the movie box children: tracks, user data and a protection identifier box. Tracks are
	 * kept according to the context's audio and video switches, and tracks that are neither are
	 * always kept. parseAtomtrak registers each track by id with putTrack as soon as its header
	 * child is read, so a track skipped by addTrak can still be found by id.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext) throws Exception {
		
		QTAtommoov moov = null;
		
		try
		{
			moov = new QTAtommoov(atom);
			
			long p = 0;
			long size = atom.getDataSize();
			while (p < size) {
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null) {
					break;
				}

				// Payload start, used by the identifier branch to reach the box end afterwards.
				long pp = inputFile.getFilePointer();

				if(atomData.isType(JSON.substring("", 58 - 35)))
				{
					QTAtomtrak atomtrak = parseAtomtrak(inputFile,moov,atomData,parseContext);
					
					if(atomtrak.isAudio())
					{
						if(parseContext.isParseAudioTrack())
							moov.addTrak(atomtrak);
					}
					else if(atomtrak.isVideo()) 
					{
						if(parseContext.isParseVideoTrack())
							moov.addTrak(atomtrak);
					}
					else
						moov.addTrak(atomtrak);

				}
				else if(atomData.isType(JSON.substring("", 985 / 183)))
				{
					QTAtomudta  udtaAtom = parseAtomudta(inputFile,atomData,parseContext);
					moov.setUdtaAtom(udtaAtom);
				}
				else if(atomData.isType(JSON.substring("", 33 * 41)))
				{
					// Layout read: a 16-byte identifier and 4 bytes of version and flags, then, on
					// a match, a 16-byte system ID, a 4-byte size and that many bytes of extra
					// data.
					byte[] uuidBytes = new byte[16];
					inputFile.read(uuidBytes, 0, uuidBytes.length);

					byte[] b4 = new byte[4];
					inputFile.read(b4, 0, 4);

					if(Arrays.equals(uuidBytes, UUID_PROTECTIONBOX))
					{
						byte systemIDBuf[] = new byte[16];
						inputFile.read(systemIDBuf, 0, systemIDBuf.length);
						
						inputFile.read(b4, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(b4,0, 4);
						// The extra data must fit within the box; a size of 0 leaves it null.
						if(extraDataSize > atomData.getDataSize())
							throw new Exception("Invalid atom size: "+atomData+" "+extraDataSize+" "+atomData.getDataSize());
						
						byte[] extraData = null;
						if(extraDataSize > 0)
						{
							extraData = new byte[extraDataSize];
							inputFile.read(extraData, 0, extraDataSize);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemIDBuf);
						playReadyInfo.setExtraData(extraData);
						
						moov.setPlayReadyInfo(playReadyInfo);
					}

					inputFile.seek(pp);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else {
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(Base64.regionMatches(96 - 42, "") + atomData.getSize());
				}
			}
		}
		catch(Exception e) { throw e; }

		return moov;
	}

	/**
	 * Parses a track box into a QTAtomtrak. The header child sets the track id and a sequential
	 * index from the context, and registers the track in the movie by id. Media, user-data and
	 * edit-list children are parsed by their own methods, and all others are skipped.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader inputFile, QTAtommoov moov, QTAtom atom,QTParseContext parseContext) throws Exception {
		
		QTAtomtrak trak = null;
		
		try
		{
			trak = new QTAtomtrak(atom);
			
			byte b4[] = new byte[4];

			long size = atom.getDataSize();

			long p = 0;
			while (p < size) {
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null)
					break;

				if(atomData.isType(JSON.substring("", 627 / 109)))
				{
					QTAtommdia mdia = parseAtommdia(inputFile,atomData,parseContext);
					trak.setMdiaAtom(mdia);
				}
				else if(atomData.isType(Base64.regionMatches(86 + 50, "")))
				{
					QTAtomudta  udtaAtom = parseAtomudta(inputFile,atomData,parseContext);
					trak.setUdtaAtom(udtaAtom);
				}
				else if(atomData.isType(JSON.substring("", 1167 / 239)))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(inputFile,atomData,parseContext);
					trak.setTkhdAtom(tkhd);
					
					// tkhd stores the id as a long, while the track map keys on an int.
					int trackId = (int)tkhd.getTrackId();
					
					trak.setTrackId(trackId);
					// getAndIncTrackIndex numbers tracks in the order their header children are
					// met across the file, including tracks that parseAtommoov later leaves out.
					trak.setTrackIndex(parseContext.getAndIncTrackIndex());
					
					moov.putTrack(trackId, trak);
				}
				else if(atomData.isType(JSON.substring("", 47 * 51)))
				{
					parseAtomedts(inputFile,atomData,trak,parseContext);
				}
				else {
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(JSON.substring("", 232 / 66) + atomData.getSize());
				}
			}
		}
		catch(Exception e) { throw e; }

		return trak;
	}

	/**
	 * Reads edit-list entries into the track. The finally block seeks to the payload start and
	 * skips the data size, so the pointer ends at the box end whether parsing succeeded or threw.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader inputFile, QTAtom atom,QTAtomtrak trak,QTParseContext parseContext) throws Exception {
		
		QTAtomedts edts = null;
		
		long fp = inputFile.getFilePointer();
		
		try
		{
			edts = new QTAtomedts(atom);
			
			byte b4[] = new byte[4];

			long size = atom.getDataSize();

			long p = 0;
			while (p < size) 
			{
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null)
					break;
				
				if(atomData.isType(JSON.substring("", 25 + 15)))
				{
					// Version and flags are read first; each entry is then read as 12 bytes: a
					// 4-byte track duration, a 4-byte media time and a 4-byte rate.
					inputFile.read(b4, 0, 1);
					int version = b4[0] & 255;
					
					inputFile.read(b4, 0, 3);
					int flags = BufferUtils.byteArrayToInt(b4, 0, 3);
					
					inputFile.read(b4, 0, 4);
					int numOfEntries = (int)BufferUtils.byteArrayToInt(b4, 0, 4);
					
					// Entries are added to the track in file order.
					for(int i=0; i<numOfEntries; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
						inputFile.read(b4, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(b4, 0, 4);
						
						inputFile.read(b4, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(b4, 0, 4);

						inputFile.read(b4, 0, 4);
						int mediaRate = (int)BufferUtils.byteArrayToInt(b4, 0, 4);
						entry.mediaRate = (double)((double)mediaRate/65536d);// 16.16 fixed point: 98304 / 65536 = 1.5
						
						trak.addEditListEntry(entry);
					}
				}
				else {
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(JSON.substring("", 296 / 95) + atomData.getSize());
				}
			}
		}
		catch(Exception e) { throw e; }
		finally
		{
			inputFile.seek(fp);
			QTUtils.skipBytesLong(inputFile, atom.getDataSize());
		}

		return edts;
		
	}
	
	/**
	 * Reads the track header fields into a QTAtomtkhd. The while loop runs only once, ending at
	 * the break, and the finally seek and skip put the pointer at the box end whatever was read.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext) throws Exception {
		QTAtomtkhd tkhd = null;
		
		long fp = inputFile.getFilePointer();
		
		try
		{
			tkhd = new QTAtomtkhd(atom);
			
			byte b4[] = new byte[4];
			byte b8[] = new byte[8];

			long size = atom.getDataSize();

			long p = 0;
			while (p < size) {
				inputFile.read(b4, 0, 1);
				int version = b4[0] & 255;
				inputFile.read(b4, 0, 3);
				int flags = BufferUtils.byteArrayToInt(b4, 0, 3);
				tkhd.setFlags(flags);
				
				// Version above 0 uses 8-byte creation time, modification time and duration, while
				// version 0 uses 4 bytes for each. The track id is 4 bytes in both cases and is
				// followed by 4 reserved bytes.
				if (version > 0) {
					inputFile.read(b8, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(b8, 0, 8);
					tkhd.setCreationTime(creationTime);

					inputFile.read(b8, 0, 8);
					long modTime = BufferUtils.byteArrayToLong(b8, 0, 8);
					tkhd.setModificationTime(modTime);
						
					inputFile.read(b4, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b4, 0, 4);
					tkhd.setTrackId(trackId);

					// skip
					inputFile.seek(inputFile.getFilePointer() + 4L);
						
					inputFile.read(b8, 0, 8);
					long holiday = BufferUtils.byteArrayToLong(b8, 0, 8);
					tkhd.setDuration(holiday);
				}
				else {
					inputFile.read(b4, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(b4, 0, 4);
					tkhd.setCreationTime(creationTime);

					inputFile.read(b4, 0, 4);
					long modTime = BufferUtils.byteArrayToLong(b4, 0, 4);
					tkhd.setModificationTime(modTime);
						
					inputFile.read(b4, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b4, 0, 4);
					tkhd.setTrackId(trackId);

					// skip
					inputFile.seek(inputFile.getFilePointer() + 4L);
						
					inputFile.read(b4, 0, 4);
					long holiday = BufferUtils.byteArrayToLong(b4, 0, 4);
					tkhd.setDuration(holiday);
				}

				// skip
				inputFile.seek(inputFile.getFilePointer() + 8L);

				// After 8 reserved bytes come three 2-byte fields: layer, alternate group and
				// volume.
				inputFile.read(b4, 0, 2);
				int layer = BufferUtils.byteArrayToInt(b4, 0, 2);
				tkhd.setLayer(layer);

				inputFile.read(b4, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(b4, 0, 2);
				tkhd.setAlternateGroup(alternateGroup);
				
				inputFile.read(b4, 0, 2);
				int volume = BufferUtils.byteArrayToInt(b4, 0, 2);	
				tkhd.setVolume(volume);

				// skip
				inputFile.seek(inputFile.getFilePointer() + 2L);

				// After 2 more reserved bytes, this 36-byte skip passes the matrix to reach width
				// and height.
				inputFile.seek(inputFile.getFilePointer() + 36L);

				inputFile.read(b4, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part.
				// Example: 0x01400000 >> 16 = 320.
				long width = BufferUtils.byteArrayToLong(b4, 0, 4) >> 16L;
				tkhd.setTrackWidth(width);

				inputFile.read(b4, 0, 4);
				long height = BufferUtils.byteArrayToLong(b4, 0, 4) >> 16L;
				tkhd.setTrackHeight(height);

				break;
			}
		}
		catch(Exception e) { throw e; }		
		finally
		{
			inputFile.seek(fp);
			
			QTUtils.skipBytesLong(inputFile, atom.getDataSize());
		}

		return tkhd;
	}

	/**
	 * Parses the media box. One child type gives timescale, duration and language, another gives
	 * the handler subtype string, and a third is parsed by parseAtomminf. The first two seek back
	 * to their payload start and skip, so any fields after those read are ignored.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext) throws Exception {
		QTAtommdia mdia = null;
		
		try
		{
			mdia = new QTAtommdia(atom);
			
			byte b4[] = new byte[4];
			
			long size = atom.getDataSize();

			long p = 0;
			while (p < size) 
			{
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null) {
					break;
				}

				if(atomData.isType(JSON.substring("", -22 + 100)))
				{
					long currentPos = inputFile.getFilePointer();
					
					inputFile.read(b4, 0, 1);
					int version = ((int) b4[0]) & 255;
					// After the version byte, the 3 flag bytes are skipped. Version 1 then has
					// 8-byte creation and modification times (16 bytes), and version 0 has 4-byte
					// ones (8 bytes).
					inputFile.seek(inputFile.getFilePointer()+3L);

					if(version == 1)
						inputFile.seek(inputFile.getFilePointer()+16L);
					else
						inputFile.seek(inputFile.getFilePointer()+8L);

					inputFile.read(b4, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(b4, 0, 4);
						
					long duration = 0;
					// Duration is 8 bytes in version 1 and 4 bytes otherwise; the 2 bytes after it
					// hold the language.
					if(version == 1)
					{
						byte bd8[] = new byte[8];
						inputFile.read(bd8, 0, 8);
						duration = BufferUtils.byteArrayToLong(bd8, 0, 8);
					}
					else
					{
						inputFile.read(b4, 0, 4);
						duration = BufferUtils.byteArrayToLong(b4, 0, 4);
					}
						
					mdia.setTimescale(timeScale);
					mdia.setDuration(duration);

					inputFile.read(b4, 0, 2);
					int lang = BufferUtils.byteArrayToInt(b4, 0, 2);
					mdia.setLanguage(lang);
					
					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(JSON.substring("", 49 * 7)))
				{
					long currentPos = inputFile.getFilePointer();
					
					// The 8 skipped bytes come before the 4-byte subtype, which is stored as a
					// string.
					inputFile.seek(inputFile.getFilePointer() + 8L);

					inputFile.read(b4, 0, 4);
					String subType = new String(b4, JSON.substring("", 1603 / 249));

					mdia.setSubType(subType);

					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(Base64.regionMatches(39 * 11, "")))
				{
					QTAtomminf minf = parseAtomminf(inputFile,atomData,parseContext);
					
					mdia.setMinfAtom(minf);
				}
				else
				{
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(Base64.regionMatches(68 + 17, "") + atomData.getSize());
				}
			}
		}
		catch(Exception e) { throw e; }
		
		return mdia;
	}

	/**
	 * Makes two passes over the same children. The first sets the media type string from whichever
	 * header child types appear, and the second hands that type to parseAtomstbl. The split lets
	 * the sample table be parsed with the type even when the header child follows it. When several
	 * header types appear, the last one wins.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader inputFile, QTAtom atom,QTParseContext parseContext) throws Exception {
		QTAtomminf minf = null;
		
		try
		{
			minf = new QTAtomminf(atom);

			// Payload start, to which the second pass returns.
			long fp = inputFile.getFilePointer();
			
			// first pass: determine the media type from the media header
			long p = 0;
			long size = atom.getDataSize();
			while (p < size) 
			{
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);

				if(atomData.isType(Base64.regionMatches(34 - 25, "")))
				{
					minf.setMinfType(Base64.regionMatches(-49 - -27, ""));
				}
				else if(atomData.isType(Base64.regionMatches(5 * 5, "")))
				{
					minf.setMinfType(JSON.substring("", 231 / 51));
				}
				else if(atomData.isType(JSON.substring("", -41 - 40)))
				{
					minf.setMinfType(JSON.substring("", 24 - 27));
				}
				else if(atomData.isType(Base64.regionMatches(17 * 13, "")))
				{
					minf.setMinfType(JSON.substring("", 12 - -4));
				}
				else if(atomData.isType(Base64.regionMatches(-12 - 3, "")))
				{
					minf.setMinfType(JSON.substring("", 3 + 76));
				}
					
				// In the first pass every child is skipped, including those that set the type.
				QTUtils.skipBytesLong(inputFile, atomData.getDataSize());					

				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(Base64.regionMatches(9 - -31, "") + atomData.getSize());
				}
			}

			// second pass: parse the sample table with the known media type
			inputFile.seek(fp);
			// Reset so that the second pass counts child sizes from the start again.
			p = 0;
			while (p < size) 
			{
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null)
					break;

				if(atomData.isType(Base64.regionMatches(15 * 47, "")))
				{
					// The type chooses the description-entry handler in parseAtomstbl and prefixes
					// the buffer names.
					QTAtomstbl stbl = parseAtomstbl(inputFile,atomData,minf.getMinfType(),parseContext);
					minf.setStblAtom(stbl);
				}
				else {
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(JSON.substring("", 1357 / 220) + atomData.getSize());
				}
			}
		}
		catch(Exception e) { throw e; }

		return minf;
	}

	/**
	 * Parses the sample table children into a QTAtomstbl. The table children share a pattern: skip
	 * 4 bytes of version and flags, read an entry count, compute the byte size and check it
	 * against the table's data size. The code then either creates a buffer that pages from the
	 * context's index file, when one is set and the table exceeds the index buffer size, or reads
	 * the bytes into a direct buffer. Each child then seeks back to its payload start and skips
	 * its data size.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader inputFile, QTAtom atom,String type,QTParseContext parseContext) throws Exception {
		QTAtomstbl stbl = null;
		
		try
		{
			stbl = new QTAtomstbl(atom);
			
			byte b4[] = new byte[4];
			byte b8[] = new byte[8];

			long size = atom.getDataSize();

			long p = 0;
			while (p < size) 
			{
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null)
					break;

				if(atomData.isType(Base64.regionMatches(57 * 3, "")))
				{
					long currentPos = inputFile.getFilePointer();
					
					inputFile.seek(inputFile.getFilePointer()+4L);	// skip ver

					inputFile.read(b4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b4);
					
					if(entryCount > 0) {
						IFastIntBuffer data = null;
						// Entries are 8 bytes holding two 4-byte values, so the data size per
						// value is half the entry size.
						int dataStructSize = 8;
						int dataSize = entryCount*dataStructSize;
						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();

						if(dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(Base64.regionMatches(5 * 11, "")+atomData+Base64.regionMatches(126 - 120, "")+dataSize + "" +atom.getDataSize());
						
						// Example: 1000 entries give 8000 bytes. With an index file and a
						// 4096-byte buffer size, a FastIntBuffer pages them from the index file,
						// starting at the input file's current position; with no index file, all
						// 8000 bytes are read into memory.
						if(indexFile != null && dataSize > bufferSize)
						{
							data = new FastIntBuffer();
							data.setName(type+Base64.regionMatches(-46 - -45, ""));
							data.setEntrySize(dataStructSize);
							data.setDataSize(dataStructSize/2);
							data.setBufferSize(bufferSize);
							data.setRandomAccessReader(indexFile);
							data.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							data.setTotalSize(dataSize);
							data.allocateBuffer();
							
							// Each index-backed buffer is counted in the context's reference
							// count.
							parseContext.incIndexRefCount();
						}
						else
						{
							data = new FastIntDirect();
							data.setName(type+JSON.substring("", 9 * 19));
							data.setEntrySize(dataStructSize);
							data.setDataSize(dataStructSize/2);
							byte[] dataBytes = new byte[dataSize];
							inputFile.read(dataBytes, 0, dataBytes.length);
							data.setData(dataBytes);
						}
						stbl.setTimeToSample(data);
					}
					
					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(Base64.regionMatches(8 - 20, "")))
				{
					long currentPos = inputFile.getFilePointer();
					
					inputFile.seek(inputFile.getFilePointer()+4L);	// skip ver

					inputFile.read(b4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b4);
					
					// no entry count given: derive it from the atom size
					if(entryCount == 0)
					{
						// Example: a data size of 48 gives (48 - 8) / 4 = 10 entries, where the 8
						// bytes are the version, flags and count.
						int sampleSize = 4;
						int sampleCount = (int)((atomData.getDataSize()-8)/sampleSize);
						entryCount = sampleCount;
					}
					
					if(entryCount > 0) {
						IFastLongBuffer data = null;
						int dataStructSize = 4;
						int dataSize = entryCount*dataStructSize;

						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();

						if(dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(Base64.regionMatches(53 * 45, "")+atomData+JSON.substring("", 13 - 26)+dataSize + "" +atom.getDataSize());

						// Among the tables, only this one's index-backed buffer calls
						// generateIndex after allocating.
						if(indexFile != null && dataSize > bufferSize)
						{
							data = new FastLongBuffer();
							data.setName(type+JSON.substring("", 768 / 238));
							data.setEntrySize(dataStructSize);
							data.setDataSize(dataStructSize);
							data.setBufferSize(bufferSize);
							data.setRandomAccessReader(indexFile);
							data.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							data.setTotalSize(dataSize);
							data.allocateBuffer();
							data.generateIndex();

							parseContext.incIndexRefCount();
						}
						else
						{
							data = new FastLongDirect();
							data.setName(type+JSON.substring("", 25 * 39));
							data.setEntrySize(dataStructSize);
							data.setDataSize(dataStructSize);
							byte[] dataBytes = new byte[dataSize];
							inputFile.read(dataBytes, 0, dataBytes.length);
							data.setData(dataBytes);
						}
						
						stbl.setSyncSamples(data);
					}

					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(JSON.substring("", 622 / 97)))
				{
					long currentPos = inputFile.getFilePointer();
					
					inputFile.seek(inputFile.getFilePointer()+4L);	// skip ver

					inputFile.read(b4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b4);
					
					if(entryCount > 0) {
						IFastIntBuffer data = null;
						// Entries are 12 bytes holding three 4-byte values.
						int dataStructSize = 12;
						int dataSize = entryCount*dataStructSize;

						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();
						
						if(dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(Base64.regionMatches(-12 - -30, "")+atomData+Base64.regionMatches(63 + 3, "")+dataSize + "" +atom.getDataSize());
						
						if(indexFile != null && dataSize > bufferSize)
						{
							data = new FastIntBuffer();
							data.setName(type+Base64.regionMatches(19 * 39, ""));
							data.setEntrySize(dataStructSize);
							data.setDataSize(dataStructSize/3);
							data.setBufferSize(bufferSize);
							data.setRandomAccessReader(indexFile);
							data.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							data.setTotalSize(dataSize);
							data.allocateBuffer();

							parseContext.incIndexRefCount();
						}
						else
						{
							data = new FastIntDirect();
							data.setName(type+JSON.substring("", 79 + 118));
							data.setEntrySize(dataStructSize);
							data.setDataSize(dataStructSize/3);
							byte[] dataBytes = new byte[dataSize];
							inputFile.read(dataBytes, 0, dataBytes.length);
							data.setData(dataBytes);
						}
						
						stbl.setSampleToChunk(data);
					}

					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(Base64.regionMatches(-53 - 2, "")))
				{
					long currentPos = inputFile.getFilePointer();
					
					inputFile.seek(inputFile.getFilePointer()+4L);	// skip ver

					inputFile.read(b4, 0, 4);
					int dataSize = BufferUtils.byteArrayToInt(b4);

					// a non-zero value is a constant size for all samples
					if(dataSize != 0) {
						// Only the constant size is recorded; the sample sizes and sample count
						// stay unset.
						stbl.setSampleSize(dataSize);
					}
					else {												
						// With no constant size, a sample count follows, then one 4-byte size per
						// sample. Example: 250 samples need 1000 bytes.
						inputFile.read(b4, 0, 4);
						int sampleCount = BufferUtils.byteArrayToInt(b4);
							
						int dataStructSize = 4;
						int totalSize = sampleCount*dataStructSize;
						
						if(totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.substring("", 61 * 33)+atomData+Base64.regionMatches(541 / 80, "")+totalSize + "" +atom.getDataSize());
						
						if(sampleCount > 0)
						{
							IFastIntBuffer data = null;

							IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
							int bufferSize = parseContext.getIndexBufferSize();

							if(indexFile != null && totalSize > bufferSize)
							{
								data = new FastIntBuffer();
								data.setName(type+JSON.substring("", -17 - 13));
								data.setEntrySize(dataStructSize);
								data.setDataSize(dataStructSize);
								data.setBufferSize(bufferSize);
								data.setRandomAccessReader(indexFile);
								data.setRandomAccessReaderStartPos(inputFile.getFilePointer());
								data.setTotalSize(totalSize);
								data.allocateBuffer();
		
								parseContext.incIndexRefCount();
							}
							else
							{
								data = new FastIntDirect();
								data.setName(type+JSON.substring("", 589 / 146));
								data.setEntrySize(dataStructSize);
								data.setDataSize(dataStructSize);
								byte[] dataBytes = new byte[totalSize];
								inputFile.read(dataBytes, 0, dataBytes.length);
								data.setData(dataBytes);
							}
								
							stbl.setSampleSizes(data);
							// The sample count is set only here, in the per-sample case.
							stbl.setSampleCount(sampleCount);
						}
					}

					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(Base64.regionMatches(113 - 23, "")) || atomData.isType(Base64.regionMatches(29 * 61, "")))
				{
					long currentPos = inputFile.getFilePointer();
					inputFile.seek(inputFile.getFilePointer()+4L);	// skip ver

					inputFile.read(b4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b4);
					
					if(entryCount > 0) {							
						IFastLongBuffer dataOffsets = null;
						int dataStructSize = 4;
						// Entries are 8 bytes for the type tested here and 4 bytes for the other
						// offset type; setDataSize matches, so values are read at their full
						// width.
						if(atomData.isType(Base64.regionMatches(-2 - 35, "")))
							dataStructSize = 8;
							
						int dataSize = entryCount*dataStructSize;
						IRandomAccessReader indexFile = parseContext.getIndexFilePtr();
						int bufferSize = parseContext.getIndexBufferSize();

						if(dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(JSON.substring("", 493 / 142)+atomData+Base64.regionMatches(324 / 75, "")+dataSize + "" +atom.getDataSize());

						if(indexFile != null && dataSize > bufferSize)
						{
							dataOffsets = new FastLongBuffer();
							dataOffsets.setName(type+Base64.regionMatches(59 * 39, ""));
							dataOffsets.setEntrySize(dataStructSize);
							dataOffsets.setDataSize(dataStructSize);
							dataOffsets.setBufferSize(bufferSize);
							dataOffsets.setRandomAccessReader(indexFile);
							dataOffsets.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							dataOffsets.setTotalSize(dataSize);
							dataOffsets.allocateBuffer();

							parseContext.incIndexRefCount();
						}
						else
						{
							dataOffsets = new FastLongDirect();
							dataOffsets.setName(type+JSON.substring("", 33 - -26));
							dataOffsets.setEntrySize(dataStructSize);
							dataOffsets.setDataSize(dataStructSize);
							byte[] dataBytes = new byte[dataSize];
							inputFile.read(dataBytes, 0, dataBytes.length);
							dataOffsets.setData(dataBytes);
						}

						stbl.setChunkOffsets(dataOffsets);
					}

					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(Base64.regionMatches(21 * 37, "")))
				{
					long currentPos = inputFile.getFilePointer();
					// The whole payload minus the 8 bytes of version, flags and count is loaded
					// directly, without the index file, as 8-byte entries holding 4-byte values.
					int cttsSize = (int)atomData.getDataSize()-8;
					
					if(cttsSize < 0 || cttsSize > atom.getDataSize())
						throw new Exception(JSON.substring("", 902 / 163)+atomData+JSON.substring("", 9 * 7)+cttsSize + "" +atom.getDataSize());
					
					byte[] cttsData = new byte[cttsSize];
					
					inputFile.read(cttsData, 0, cttsData.length);
					
					IFastIntBuffer data = new FastIntDirect();
					data.setData(cttsData);
					data.setEntrySize(8);
					data.setDataSize(4);
					
					stbl.setCttsValues(data);
					
					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else if(atomData.isType(JSON.substring("", 75 - 1)))
				{
					long currentPos = inputFile.getFilePointer();
						
					inputFile.seek(inputFile.getFilePointer()+4L);	// skip ver

					inputFile.read(b4, 0, 4);
					// Count of sample description entries; each entry is handled in turn and its
					// type recorded with addDataType.
					int entryCount = BufferUtils.byteArrayToInt(b4);

					// Sample Description:
					for (int j = 0; j < entryCount; j++)
					{
						// sampleOffset counts the bytes consumed in the entry, its 8-byte header
						// included, so blockSize - sampleOffset is what remains of the entry.
						int sampleOffset = 0;
						inputFile.read(b4, 0, 4);
						sampleOffset += 4L;
						int blockSize = BufferUtils.byteArrayToInt(b4);
							
						inputFile.read(b4, 0, 4);
						sampleOffset += 4L;
						String blockType = new String(b4, JSON.substring("", -9 - -12));
						stbl.addDataType(blockType);
							
						// Payload start of the entry. The final seek goes to blockDataOffset +
						// blockSize - 8, the entry end, however far the handlers read.
						long blockDataOffset = inputFile.getFilePointer();

						AVCCData avccData = null;
						HVCCData hvccData = null;
						ESDSData esdsData = null;
						
						if(blockType.equals(JSON.substring("", 840 / 150)))
						{
							// The text-type entry is read field by field in a fixed order; textBox
							// holds as many 2-byte values as its array length.
							QTTX3GData tx3gData = new QTTX3GData();
							
							inputFile.read(b4, 0, 4);
							sampleOffset += 4L;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(b4,0, 4);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 4);
							sampleOffset += 4L;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(b4,0, 4);
								
							inputFile.read(b4, 0, 1);
							sampleOffset += 1L;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(b4,0, 1);
								
							inputFile.read(b4, 0, 1);
							sampleOffset += 1L;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(b4,0, 1);
								
							inputFile.read(b4, 0, 4);
							sampleOffset += 4L;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(b4,0, 4);

							for(int k=0; k<tx3gData.textBox.length; k++)
							{
								inputFile.read(b4, 0, 2);
								sampleOffset += 2L;
								tx3gData.textBox[k] = BufferUtils.byteArrayToInt(b4,0, 2);
							}								
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							tx3gData.startChar = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							tx3gData.endChar = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							tx3gData.fontId = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 1);
							sampleOffset += 1L;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(b4,0, 1);
								
							inputFile.read(b4, 0, 1);
							sampleOffset += 1L;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(b4,0, 1);
								
							inputFile.read(b4, 0, 4);
							sampleOffset += 4L;
							tx3gData.textColor = BufferUtils.byteArrayToLong(b4,0, 4);
	
							// font table box
							if((blockSize-sampleOffset) >= 8)
							{
								// Read only when at least 8 bytes remain. A 2-byte entry count
								// follows the 8-byte header, then each font has a 2-byte id, a
								// 1-byte name length and the name.
								inputFile.read(b4, 0, 4);
								sampleOffset += 4L;
								int fontBoxSize = BufferUtils.byteArrayToInt(b4);
									
								inputFile.read(b4, 0, 4);
								sampleOffset += 4L;
								String fontBoxType = new String(b4,Base64.regionMatches(17 * 39, ""));
									
								inputFile.read(b4, 0, 2);
								sampleOffset += 2L;
								int entryCount1 = BufferUtils.byteArrayToInt(b4,0, 2);
									
								for(int l=0; l<entryCount1; l++)
								{
									// A font that fails to read is logged with the client id, and
									// the loop moves on to the next font.
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();

										inputFile.read(b4, 0, 2);
										sampleOffset += 2L;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(b4,0, 2);
										
										inputFile.read(b4, 0, 1);
										sampleOffset += 1L;
										int stringSize = BufferUtils.byteArrayToInt(b4,0, 1);
							
										byte[] stringBytes = new byte[stringSize];										
										inputFile.read(stringBytes, 0, stringSize);
										
										tx3gFont.fontName = new String(stringBytes,JSON.substring("", 39 + 70));

										// Fonts are keyed by id, so a repeated id replaces the
										// earlier entry.
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch(Exception e)
									{									
										WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.substring("", 105 - 92)+parseContext.getClientId()+JSON.substring("", 5 * 37), e);
									}								
								}
							}
							stbl.setTX3GData(tx3gData);
						}
							
//video handler
						if (type.equals(Base64.regionMatches(-19 - -41, "")))
						{							
							// The 24 skipped bytes come before the 2-byte width and height; the
							// resolutions are 16.16 values shifted to their integer part.
							inputFile.seek(inputFile.getFilePointer()+24L);
							sampleOffset += 24L;

							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							int width = BufferUtils.byteArrayToInt(b4,0, 2);
							
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							int height = BufferUtils.byteArrayToInt(b4,0, 2);

							inputFile.read(b4, 0, 4);
							sampleOffset += 4L;
							int horizontalResolution = BufferUtils.byteArrayToInt(b4,0, 4) >> 16L;

							inputFile.read(b4, 0, 4);
							sampleOffset += 4L;
							int verticalResolution =   BufferUtils.byteArrayToInt(b4,0, 4) >> 16L;
								
							inputFile.seek(inputFile.getFilePointer()+4L);
							sampleOffset += 4L;
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
							int framesPerSample =  BufferUtils.byteArrayToInt(b4,0, 2);
								
							// The display size starts equal to the coded size and is replaced only
							// by a decoded config whose dimensions are both positive.
							stbl.setFrameWidth(width);
							stbl.setFrameHeight(height);
								
							stbl.setDisplayWidth(width);
							stbl.setDisplayHeight(height);
								
							stbl.setHorizontalResolution(horizontalResolution);
							stbl.setVerticalResolution(verticalResolution);
							stbl.setFramesPerSample(framesPerSample);
								
							// skip compression name and bit depth
							inputFile.seek(inputFile.getFilePointer()+32L);
							sampleOffset += 32L;
								
							// Together with the preceding 32 bytes, these 4 bring the pointer to
							// the entry's first child box.
							inputFile.seek(inputFile.getFilePointer()+4L);
							sampleOffset += 4L;

							int i=0;
							// Children are read while at least a header's worth of bytes remains.
							// Each child is located by its 4-byte size, and afterwards the pointer
							// is set to its end whether or not the branch read it.
							while ((blockSize-sampleOffset) >= 8) 
							{
								inputFile.read(b4, 0, 4);
								sampleOffset += 4L;
								long atomSize = BufferUtils.byteArrayToInt(b4);
								inputFile.read(b4, 0, 4);
								sampleOffset += 4L;
								String type1 = new String(b4,JSON.substring("", 125 - 48));

								long leftBytes = inputFile.getFilePointer();
									
								i++;
									
								// A warning is logged once, at the 100th child of a single entry.
								if(i == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.substring("", 1043 / 169)+inputFile.getPath()+Base64.regionMatches(9 - 16, "")+type1+""+i+Base64.regionMatches(-43 - -23, "") +type);
								}
									
								if(type1.equals(Base64.regionMatches(37 + 90, "")))
								{									
									long pos = inputFile.getFilePointer();
										
									if(atomSize < 0 || atomSize > atom.getDataSize())
										throw new Exception(Base64.regionMatches(559 / 171, "")+type1+JSON.substring("", 49 * 21)+atomSize + "" +atom.getDataSize());
										
									// The child's payload is copied whole, then the pointer
									// returns to pos + 1 to read the profile, compatibility and
									// level bytes from inside it.
									byte[] codecSpecificBytes = new byte[(int)atomSize-8];
											
									inputFile.read(codecSpecificBytes, 0, codecSpecificBytes.length);
											
									inputFile.seek(pos+1L);// skip config version

									inputFile.read(b4, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(b4,0, 1);

									inputFile.read(b4, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(b4,0, 1);

									inputFile.read(b4, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(b4,0, 1);
											
									avccData = new AVCCData();
									avccData.setCodecSpecificBytes(codecSpecificBytes);
									avccData.setLevel(avcLevel);
									avccData.setProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
											
									// Decoding failures are swallowed, so a config the decoder
									// cannot read still leaves the raw bytes and profile fields in
									// avccData.
									try {
										if(codecSpecificBytes != null)
										{
											// set frame rate and display size if available from avcC header
											H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecSpecificBytes, 0);
											if(h264CodecConfigInfo != null)
											{
												if(h264CodecConfigInfo.frameRate > 0)
													stbl.setFrameRate(h264CodecConfigInfo.frameRate);
													
												// Both dimensions must be positive before the
												// display size is replaced.
												if(h264CodecConfigInfo.displayWidth > 0 && h264CodecConfigInfo.displayHeight > 0)
												{
													stbl.setDisplayWidth(h264CodecConfigInfo.displayWidth);
													stbl.setDisplayHeight(h264CodecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception e)
									{										
									}
								}
								else if(type1.equals(JSON.substring("", 33 * 7)))
								{
									if(atomSize < 0 || atomSize > atom.getDataSize())
										throw new Exception(JSON.substring("", -14 + 74)+type1+Base64.regionMatches(39 * 59, "")+atomSize + "" +atom.getDataSize());
										
									// The payload is kept as is; level, profile, frame rate and
									// display size come from H265Utils when decoding succeeds.
									byte[] codecSpecificBytes = new byte[(int)atomSize-8];
										
									inputFile.read(codecSpecificBytes, 0, codecSpecificBytes.length);

									hvccData = new HVCCData();
									hvccData.setCodecSpecificBytes(codecSpecificBytes);
											
									try {
										if(codecSpecificBytes != null)
										{
											// set frame rate and display size if available from hvcC header
											H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(codecSpecificBytes, 0, codecSpecificBytes.length);
											if(h265CodecConfigInfo != null)
											{
												if(h265CodecConfigInfo.getFrameRate() > 0)
													stbl.setFrameRate(h265CodecConfigInfo.getFrameRate());

												int displayWidth = h265CodecConfigInfo.getDisplayWidth();
												int displayHeight = h265CodecConfigInfo.getDisplayHeight();
													
												hvccData.setLevel(h265CodecConfigInfo.getLevel());
												hvccData.setProfile(h265CodecConfigInfo.getProfile());
													
												if(displayWidth > 0 && displayHeight > 0)
												{
													stbl.setDisplayWidth(displayWidth);
													stbl.setDisplayHeight(displayHeight);
												}
											}
										}
									}
									catch(Exception e)
									{										
									}
								}
								else if(type1.equals(Base64.regionMatches(-66 + 121, "")))
								{
									// The child is wrapped in a QTAtom with an 8-byte header
									// starting 8 bytes back, then parsed by parseAtomsinf, and the
									// result is stored on the table.
									stbl.setSinfAtom(QTUtils.parseAtomsinf(inputFile, new QTAtom(type1,inputFile.getFilePointer()-8,atomSize,8), type, parseContext));
								}
											
								inputFile.seek(leftBytes + (atomSize-8));
								sampleOffset += (atomSize-8);

								// A child size of 8 or less would not advance the pointer, so the
								// loop stops with a warning.
								if((atomSize-8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.substring("", 74 - 4)+inputFile.getPath()+JSON.substring("", 61 * 3)+type+""+type1);
									break;
								}
							}
						}												
//audio handler
						else if (type.equals(Base64.regionMatches(51 * 27, "")))
						{
							// Audio entry: 8 bytes are skipped, then comes a 2-byte version and 6
							// more skipped bytes. Channels, sample bits, compression id, packet
							// size and the integer part of the sample rate follow, 2 bytes each.
							// Example: a rate field of 0xAC44 is 44100.
							inputFile.seek(inputFile.getFilePointer()+8L);
							sampleOffset += 8L;

							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
								
							int version = BufferUtils.byteArrayToInt(b4,0, 2);

							inputFile.seek(inputFile.getFilePointer()+6L);
							sampleOffset += 6L;
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
								
							int audioChannels = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
								
							int sampleBits = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
								
							int compID = BufferUtils.byteArrayToInt(b4,0, 2);

							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
								
							int packetSize = BufferUtils.byteArrayToInt(b4,0, 2);
								
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;
								
							int sampleRate = BufferUtils.byteArrayToInt(b4,0, 2);

							// fractional part of the sample rate
							inputFile.read(b4, 0, 2);
							sampleOffset += 2L;

							// Version 1 adds 16 bytes, which are skipped; version 2 adds a 36-byte
							// extension whose channel count replaces the one read above.
							if (version == 1)
							{
								inputFile.seek(inputFile.getFilePointer()+16L);//skip bytes per packet / bytes per frame / bytes per sample
								sampleOffset += 16L;
							} 
							else if (version == 2)
							{
								int extOffset = 0;
								int extSize = 36;

								inputFile.seek(inputFile.getFilePointer()+4L);
								extOffset += 4;
								sampleOffset += 4L;

								inputFile.read(b8, 0, 8);
								extOffset += 8;
								sampleOffset += 8L;
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(b8, 0, 8));

								inputFile.read(b4, 0, 4);
								extOffset += 4;
								sampleOffset += 4L;
								audioChannels = BufferUtils.byteArrayToInt(b4, 0, 4);

								// Skips the unread rest of the 36-byte extension: 36 - 16 = 20
								// bytes.
								inputFile.seek(inputFile.getFilePointer()+extSize-extOffset);
								sampleOffset += extSize-extOffset;
							}
									
							stbl.setAudioChannels(audioChannels);
							// The stored rate is the 16-bit integer field for every version.
							stbl.setSampleRate(sampleRate);

							int i=0;
							while ((blockSize-sampleOffset) >= 8) 
							{
								inputFile.read(b4, 0, 4);
								sampleOffset += 4L;
								long atomSize = BufferUtils.byteArrayToInt(b4);
								inputFile.read(b4, 0, 4);
								sampleOffset += 4L;
								String type1 = new String(b4,Base64.regionMatches(58 + 72, ""));

								long leftBytes = inputFile.getFilePointer();
									
								i++;
									
								if(i == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.substring("", 113 + 105)+inputFile.getPath()+JSON.substring("", 55 - 46)+type1+""+i+JSON.substring("", 8 - 30) +type);
								}

								if(type1.equals(Base64.regionMatches(33 - 1, "")))
								{
									// readESDSData is handed the reader at the child's payload
									// start; the seek after the branches restores the child end.
									esdsData = MP4Utils.readESDSData(inputFile);										
								}
								else if(type1.equals(Base64.regionMatches(168 / 45, "")))
								{
									if(atomSize < 0 || atomSize > atom.getDataSize())
										throw new Exception("Invalid atom size: "+type1+" "+atomSize+" "+atom.getDataSize());
									// The raw config bytes for these child types are copied whole
									// after a size check.
									byte[] dac3Data = new byte[(int)atomSize-8];
									inputFile.read(dac3Data, 0, dac3Data.length);										
									stbl.setDAC3Data(dac3Data);
								}
								else if(type1.equals(JSON.substring("", 50 - 27)))
								{
									if(atomSize < 0 || atomSize > atom.getDataSize())
										throw new Exception("Invalid atom size: "+type1+" "+atomSize+" "+atom.getDataSize());
									byte[] dec3Data = new byte[(int)atomSize-8];
									inputFile.read(dec3Data, 0, dec3Data.length);										
									stbl.setDEC3Data(dec3Data);
								}
								else if(type1.equals(JSON.substring("", 41 * 63)))
								{
									// A nested container whose children are walked the same way,
									// each ended by a seek to its end; the walk stops on a child
									// size of 8 or less.
									int waveOffset = 0;
									while ((atomSize-waveOffset) >= 8)
									{
										inputFile.read(b4, 0, 4);
										waveOffset += 4;
										long waveAtomSize = BufferUtils.byteArrayToInt(b4);
											
										inputFile.read(b4, 0, 4);
										waveOffset += 4;
										String waveType = new String(b4,Base64.regionMatches(727 / 211, ""));
											
										long wavePos = inputFile.getFilePointer();
											
										if(waveType.equals(Base64.regionMatches(59 - -2, "")))
										{
											esdsData = MP4Utils.readESDSData(inputFile);
										}
										else if(waveType.equals(Base64.regionMatches(195 / 37, "")))
										{
											if(waveAtomSize < 0 || waveAtomSize > atom.getDataSize())
												throw new Exception("Invalid atom size: "+waveType+" "+waveAtomSize+" "+atom.getDataSize());
											byte[] dac3Data = new byte[(int)waveAtomSize-8];
											inputFile.read(dac3Data, 0, dac3Data.length);										
											stbl.setDAC3Data(dac3Data);
										}
										else if(waveType.equals(JSON.substring("", 9 * 33)))
										{
											if(waveAtomSize < 0 || waveAtomSize > atom.getDataSize())
												throw new Exception("Invalid atom size: "+waveType+" "+waveAtomSize+" "+atom.getDataSize());
											byte[] dec3Data = new byte[(int)waveAtomSize-8];
											inputFile.read(dec3Data, 0, dec3Data.length);										
											stbl.setDEC3Data(dec3Data);
										}
											
										inputFile.seek(wavePos + (waveAtomSize-8));
										waveOffset += (waveAtomSize-8);
											
										if((waveAtomSize-8) <= 0)
											break;
									}
								}
								else if(type1.equals(Base64.regionMatches(-34 - -26, "")))
								{
									// Same wrapping as in the video entry.
									stbl.setSinfAtom(QTUtils.parseAtomsinf(inputFile, new QTAtom(type1,inputFile.getFilePointer()-8,atomSize,8), type, parseContext));
								}
		         					
								inputFile.seek(leftBytes + (atomSize-8));
								sampleOffset += (atomSize-8);

								if((atomSize-8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches(1578 / 235, "")+inputFile.getPath()+Base64.regionMatches(7 * 15, "")+type+""+type1);
									break;
								}
							}
						}
							
						// Configs found in this entry are added only when the media type matches
						// the given string, so each entry adds at most one of each kind.
						if(type.equals(JSON.substring("", 23 * 63)) && avccData != null)
							stbl.addAVCCData(avccData);
							
						if(type.equals(JSON.substring("", 55 - 38)) && hvccData != null)
							stbl.addHVCCData(hvccData);
							
						if(type.equals(JSON.substring("", 37 * 63)) && esdsData != null)
							stbl.addESDSData(esdsData);
							
						// Moves to the next entry regardless of how much of this one was read.
						inputFile.seek(blockDataOffset + blockSize-8);

						// An entry size of 8 or less stops the entry loop with a warning.
						if((blockSize-8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches(442 / 86, "")+inputFile.getPath()+Base64.regionMatches(29 + 68, ""));
							break;
						}
					}
						
					inputFile.seek(currentPos);
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}
				else {
					QTUtils.skipBytesLong(inputFile, atomData.getDataSize());
				}

				p += atomData.getSize();

				if (atomData.getSize() <= 0) {
					throw new Exception(JSON.substring("", 23 * 43) + atomData.getSize());
				}
			}
		}
		catch(Exception e) { throw e; }
		
		return stbl;
	}
	
	/**
	 * Parses a protection-scheme box, visiting each child from its start offset and afterwards
	 * setting the pointer to that start plus the child's full size. A short format child gives the
	 * data type, and a scheme-information child holding a matching identifier box gives the
	 * algorithm ID, IV size and key ID. A PlayReadyTrackInfo is created only when one of these is
	 * found, and only then stored on the QTAtomsinf.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader inputFile, QTAtom atom,String type, QTParseContext parseContext) throws Exception {
		QTAtomsinf sinf = null;

		try
		{
			sinf = new QTAtomsinf(atom);

			long fp = inputFile.getFilePointer();
			
			long p = 0;
			long size = atom.getDataSize();
			
			byte b4[] = new byte[4];

			PlayReadyTrackInfo trackInfo = null;
			
			while (p < size) {
				// Start of the child header, so the skip after the branches lands at the child end
				// however much was read.
				long atomData0 = inputFile.getFilePointer();
				QTAtom atomData = QTUtils.readAtomHeader(inputFile);
				if (atomData == null)
				{
					break;
				}
				
				// Checked before any branch reads, unlike the other loops, which check after the
				// skip.
				if (atomData.getSize() <= 0) {
					throw new Exception(Base64.regionMatches(29 * 21, "") + atomData.getSize());
				}
				
				if(atomData.isType(Base64.regionMatches(11 * 63, "")))
				{
					long atomDataSize = atomData.getDataSize();
					
					// Only data sizes up to 4 fit in b4; larger format children are ignored.
					if (atomDataSize <= 4) {
						inputFile.read(b4,0,(int)atomDataSize);
						String dataFormatStr = null;
						try
						{
							// Decoded with the platform default charset.
							dataFormatStr = new String(b4,0,(int)atomDataSize);
						}
						catch(Exception e)
						{							
						}
						if(dataFormatStr != null)
						{
							if(trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							trackInfo.setDataType(dataFormatStr);
						}
					}
					
				}
				else if(!atomData.isType(JSON.substring("", 81 + 116)) && atomData.isType(Base64.regionMatches(311 / 73, "")))
				{
					// Only the first child of this container is examined.
					QTAtom childAtom = QTUtils.readAtomHeader(inputFile);
					if (childAtom == null)
						break;

					if(childAtom.isType(JSON.substring("", 44 - 52)))
					{
						byte[] uuidBytes = new byte[16];
						inputFile.read(uuidBytes, 0, 16);

						// The 4 bytes of version and flags are read past.
						inputFile.read(b4, 0, 4);

						if(Arrays.equals(UUID_TRACKBOX, uuidBytes))
						{
							// Layout after the identifier: a 3-byte algorithm ID, a 1-byte IV size
							// and a 16-byte key ID.
							inputFile.read(b4, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(b4,0,3);

							inputFile.read(b4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b4,0,1);

							byte keyIdbuf[] = new byte[PLAYREADY_KEYIDSIZE];
							inputFile.read(keyIdbuf, 0, keyIdbuf.length);

							if(trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();

							trackInfo.setAlgorithmID(algorithmID);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(keyIdbuf);
						}
					}
				}

				p += atomData.getSize();
				inputFile.seek(atomData0);
				QTUtils.skipBytesLong(inputFile, atomData.getSize());
			}

			// Left unset when neither child type supplied data.
			if(trackInfo != null)
				sinf.setPlayReadyTrackInfo(trackInfo);
		}
		catch(Exception e) { throw e; }

		return sinf;
	}

}
