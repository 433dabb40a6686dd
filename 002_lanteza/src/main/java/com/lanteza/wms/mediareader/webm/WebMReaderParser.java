/*
 * Decodes EBML element headers and values from a WebMRandomAccessReaderBuffer and walks the track
 * metadata. readId and readSize turn the variable length integers of a header into an id and a
 * size, and readUnsigned, readFloat and readString turn an element's data into values. parseTracks
 * scans headers, descends into Tracks and TrackEntry elements and skips everything else.
 * parseTrackEntry gathers one entry's fields, including its Video and Audio children, and reports
 * them to the context's listener. Every read advances the shared reader position, so each
 * element's data must be consumed or skipped exactly once.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Reads the EBML elements of Matroska/WebM (RFC 8794, Matroska specification) that the server needs.
 */
public class WebMReaderParser
{
	/**
	 * Returned by readSize when every value bit of the size is 1, the form that marks an unknown
	 * size. Callers then read to the end of the enclosing range instead.
	 */
	public static final long SIZE_UNKNOWN = -1;

	/**
	 * Element id, its length marker included.
	 */
	public static long readId(WebMRandomAccessReaderBuffer reader)
	{
		// The number of leading zero bits in the first byte, plus one, gives the id length, at
		// most four bytes. For example 0x42 (binary 01000010) has one leading zero, so the id is
		// two bytes long.
		int first = reader.readByte();
		int len = 1;
		while (len <= 4 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		// A first byte below 0x10, with no marker bit in its top four bits, cannot start an id;
		// this includes 0.
		if (len > 4)
			throw new IllegalArgumentException("WebMReaderParser: bad element id: " + first);

		// The marker bit is kept in the id, so ids compare directly with the constants. For
		// example, bytes 0x42 0x86 give 0x4286.
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | reader.readByte();
		return id;
	}

	/**
	 * Element data size (a variable length integer without its marker); SIZE_UNKNOWN when all its bits are set.
	 */
	public static long readSize(WebMRandomAccessReaderBuffer reader)
	{
		int first = reader.readByte();
		int len = 1;
		// Same leading-zero rule as readId, but sizes may be up to eight bytes long.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 8)
			throw new IllegalArgumentException("WebMReaderParser: bad element size: " + first);

		// Masking off the length marker leaves the value bits. For 0x81, len is 1 and 0x81 & 0x7F
		// gives 1. For 0x40 0x7F, len is 2, the mask 0x3F gives 0, then shifting in 0x7F gives
		// 127.
		long size = first & (0xff >> len);
		// allOnes starts true only if the first byte's value bits are all set, and any later byte
		// other than 0xFF clears it. With len 8 the first byte has no value bits, so allOnes
		// starts true.
		boolean allOnes = size == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = reader.readByte();
			if (b != 0xff)
				allOnes = false;
			size = (size << 8) | b;
		}
		// A single byte 0xFF has len 1 and value 0x7F, all ones, so it yields SIZE_UNKNOWN.
		return allOnes ? SIZE_UNKNOWN : size;
	}

	public static long readUnsigned(WebMRandomAccessReaderBuffer reader, long size)
	{
		long value = 0;
		// Reads size bytes big-endian. A size of 0 reads nothing and gives 0.
		for (int i = 0; i < size; i++)
			value = (value << 8) | reader.readByte();
		return value;
	}

	public static double readFloat(WebMRandomAccessReaderBuffer reader, long size)
	{
		long bits = readUnsigned(reader, size);
		// Only the 4 and 8 byte IEEE forms are decoded. Any other size still consumes its bytes
		// and yields 0.
		if (size == 4)
			return Float.intBitsToFloat((int)bits);
		if (size == 8)
			return Double.longBitsToDouble(bits);
		return 0;
	}

	public static String readString(WebMRandomAccessReaderBuffer reader, long size)
	{
		byte[] bytes = reader.readBytes((int)size);
		int len = bytes.length;
		// Trailing zero bytes are treated as padding and dropped before UTF-8 decoding, so an
		// all-zero field gives an empty string.
		while (len > 0 && bytes[len - 1] == 0)
			len--;
		return new String(bytes, 0, len, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the Tracks element, or the TrackEntry elements, in the first length bytes of reader and tells the context's listener
	 * about each track.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long length)
	{
		// end is relative to the reader's range, like getPosition. The loop therefore stops after
		// length bytes or when the buffer runs out, whichever comes first.
		long end = reader.getPosition() + length;
		while (reader.getPosition() < end && reader.available() > 0)
		{
			// Any element other than Tracks or TrackEntry is skipped by its size. An element of
			// unknown size cannot be skipped, so scanning stops at it.
			long id = readId(reader);
			long size = readSize(reader);
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
			{
				// Parsing Tracks recursively means both a Tracks element and a bare run of
				// TrackEntry elements are accepted. An unknown size stretches to the end of the
				// buffer.
				long tracksLength = size == SIZE_UNKNOWN ? reader.available() : size;
				parseTracks(reader, context, tracksLength);
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
			{
				long entryLength = size == SIZE_UNKNOWN ? reader.available() : size;
				parseTrackEntry(reader, context, entryLength);
			}
			else if (size == SIZE_UNKNOWN)
				break;
			else
				reader.skip(size);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long length)
	{
		long end = reader.getPosition() + length;

		long trackNumber = 0;
		long trackUid = 0;
		byte[] trackType = null;
		long trackDuration = 0;
		String language = null;
		String codecId = null;
		byte[] codecPrivate = null;

		boolean hasVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		// colorSpace stays null when the entry has no colour space element.
		long[] colorSpace = null;
		double frameRate = 0;
		boolean interlaced = false;

		boolean hasAudio = false;
		// These audio defaults (8000 Hz, one channel) stay in effect when the Audio element omits
		// them. An output frequency of 0 means none was given.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (reader.getPosition() < end && reader.available() > 0)
		{
			long id = readId(reader);
			long size = readSize(reader);
			// A child of unknown size is given the rest of the entry. For example, at position 20
			// in an entry ending at 50 it gets 30 bytes.
			if (size == SIZE_UNKNOWN)
				size = end - reader.getPosition();

			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				trackUid = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKTYPE)
				trackType = reader.readBytes((int)size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				trackDuration = readUnsigned(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKLANGUAGE)
				language = readString(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecId = readString(reader, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = reader.readBytes((int)size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				hasVideo = true;
				// Video children are read in place up to the Video element's end; unrecognised
				// ones are skipped by their size.
				long videoEnd = reader.getPosition() + size;
				while (reader.getPosition() < videoEnd)
				{
					long vid = readId(reader);
					long vsize = readSize(reader);
					if (vid == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
						pixelWidth = readUnsigned(reader, vsize);
					else if (vid == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
						pixelHeight = readUnsigned(reader, vsize);
					else if (vid == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
						interlaced = readUnsigned(reader, vsize) == 1;
					else if (vid == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
						frameRate = readFloat(reader, vsize);
					else if (vid == WebMConstants.MATROSKA_ID_VIDEOCOLORSPACE)
					{
						byte[] bytes = reader.readBytes((int)vsize);
						colorSpace = new long[bytes.length];
						// Each byte is widened as unsigned, so 0xFF becomes 255.
						for (int i = 0; i < bytes.length; i++)
							colorSpace[i] = bytes[i] & 0xff;
					}
					else
						reader.skip(vsize);
				}
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				hasAudio = true;
				// Audio children are read the same way as video, bounded by the Audio element's
				// end.
				long audioEnd = reader.getPosition() + size;
				while (reader.getPosition() < audioEnd)
				{
					long aid = readId(reader);
					long asize = readSize(reader);
					if (aid == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
						samplingFrequency = readFloat(reader, asize);
					else if (aid == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
						outputSamplingFrequency = readFloat(reader, asize);
					else if (aid == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
						channels = readUnsigned(reader, asize);
					else if (aid == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
						bitDepth = readUnsigned(reader, asize);
					else
						reader.skip(asize);
				}
			}
			else
				reader.skip(size);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		if (listener == null)
			return;

		// The calls always come in this order: onTrackVideo, then onTrackAudio, then onTrack. An
		// entry with both Video and Audio children gets both calls. onTrackAudio carries no track
		// number or uid, so only the call order links it to the onTrack that follows.
		if (hasVideo)
			listener.onTrackVideo(trackNumber, trackUid, pixelWidth, pixelHeight, colorSpace, frameRate, interlaced);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		listener.onTrack(trackNumber, trackUid, trackType, trackDuration, language, codecId, codecPrivate);
	}
}
