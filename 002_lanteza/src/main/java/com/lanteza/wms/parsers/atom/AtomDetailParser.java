/*
 * Static readers that turn the data of one box into a typed value object. Each method takes the
 * box's data array, walks a position through its fields in file order and builds the matching data
 * object. Optional fields follow the flag bits, and fields that are absent keep -1 or 0. The uuid
 * readers start past the 16 byte extended type, with version and flags in the next four bytes. No
 * method checks the box id; each reads whatever data it is given.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the data of the boxes of a movie fragment (mfhd, tfhd, trun, sdtp: ISO/IEC 14496-12 8.8) and of the uuid boxes the
 * server writes into its fragments (Smooth Streaming fragment time and read ahead, PlayReady sample encryption, and the nDVR
 * chunk header, codec info and metadata boxes). The data of a uuid box starts with its 16 byte extended type.
 */
public class AtomDetailParser
{
	public static final Class<AtomDetailParser> CLASS = AtomDetailParser.class;

	public static final int UUID_SIZE = 16;

	private static int readInt(byte[] data, int pos, int len)
	{
		return BufferUtils.byteArrayToInt(data, pos, len);
	}

	private static long readLong(byte[] data, int pos, int len)
	{
		return BufferUtils.byteArrayToLong(data, pos, len);
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// version and flags, sequence_number
		return new MfhdData(readInt(data, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos] & 0xff;
		// The flags take the three bytes after the version byte.
		int flags = readInt(data, pos + 1, 3);
		pos += 4;
		int trackId = readInt(data, pos, 4);
		pos += 4;

		// Absent fields stay -1, and each present field moves pos, so the order of the checks must
		// follow the order in the box. Example: flags 0x18 read the duration at 8 and the size at
		// 12.
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// Flag 0x01 gives an 8 byte base data offset; 0x02, 0x08, 0x10 and 0x20 each give a 4 byte
		// field.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = readLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos] & 0xff;
		int flags = readInt(data, pos + 1, 3);
		pos += 4;
		int sampleCount = readInt(data, pos, 4);
		pos += 4;

		// Stays -1 when the data offset (0x001) or the first sample flags (0x004) are absent.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x001) != 0)
		{
			dataOffset = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x004) != 0)
		{
			firstSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Stops when pos reaches the end of the data, even if sampleCount promises more.
		for (int i = 0; i < sampleCount && pos < data.length; i++)
		{
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			// Each record holds only the fields flagged 0x100 duration, 0x200 size, 0x400 flags
			// and 0x800 composition offset, and missing ones are 0. Example: flags 0x300 give 8
			// bytes per sample.
			if ((flags & 0x100) != 0)
			{
				duration = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = readInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		// one sample_depends_on byte per sample after version and flags
		byte[] sampleData = new byte[Math.max(0, data.length - 4)];
		System.arraycopy(data, 4, sampleData, 0, sampleData.length);
		return new SdtpData(version, sampleData);
	}

	/**
	 * Smooth Streaming fragment time (tfxd): start time and duration, 64 bit for version 1, 32 bit for version 0.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		// Version 1 reads two 8 byte fields; version 0 reads two 4 byte fields.
		int fieldSize = version == 1 ? 8 : 4;
		long startTime = readLong(data, pos, fieldSize);
		pos += fieldSize;
		long duration = readLong(data, pos, fieldSize);
		return new UUIDDurationData(duration, startTime);
	}

	/**
	 * Smooth Streaming read ahead (tfrf): the start times and durations of the fragments that follow.
	 */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE;
		int version = data[pos] & 0xff;
		pos += 4;
		// The entry count is one byte, so at most 255 entries are read, each as a start time and a
		// duration of fieldSize bytes.
		int count = data[pos] & 0xff;
		pos++;
		int fieldSize = version == 1 ? 8 : 4;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = readLong(data, pos, fieldSize);
			pos += fieldSize;
			durations[i] = readLong(data, pos, fieldSize);
			pos += fieldSize;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * nDVR codec info: type (2 bytes), codec (4), length of the serialized codec info (2) and the codec info.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the extended type and the four bytes of version and flags.
		int pos = UUID_SIZE + 4;
		int type = readInt(data, pos, 2);
		pos += 2;
		int codec = readInt(data, pos, 4);
		pos += 4;
		int codecInfoLen = readInt(data, pos, 2);
		pos += 2;

		MediaCodecInfoBase codecInfo = null;
		// Codec info is read only when its length is positive and fits in the data; type 9 is
		// video, type 8 is audio, and any other type leaves it null.
		if (codecInfoLen > 0 && pos + codecInfoLen <= data.length)
		{
			if (type == 9)
				codecInfo = new MediaCodecInfoVideo();
			else if (type == 8)
				codecInfo = new MediaCodecInfoAudio();

			if (codecInfo != null)
			{
				try
				{
					codecInfo.deserialize(data, pos, pos + codecInfoLen);
				}
				catch (Exception e)
				{
					// A failed deserialize is logged, and the result keeps type and codec with
					// null codec info.
					WMSLoggerFactory.getLogger(CLASS).error("AtomDetailParser.parseUUIDCodecAtom: " + e.toString(), e);
					codecInfo = null;
				}
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * nDVR chunk header: DVR start time (8 bytes), UTC time (8), packet time (8), packet time in 90 kHz (8), duration (4),
	 * bitrate (4) and the serialized encryption info (4 byte length and data).
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE;
		int version = data[pos] & 0xff;
		pos += 4;

		long dvrStart = readLong(data, pos, 8);
		pos += 8;
		long realStart = readLong(data, pos, 8);
		pos += 8;
		long packetStart = readLong(data, pos, 8);
		pos += 8;
		long packetStart90 = readLong(data, pos, 8);
		pos += 8;
		int duration = readInt(data, pos, 4);
		pos += 4;
		int bitrate = readInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// The encryption info is optional: it is read only when a 4 byte length is left and its
		// data fits; otherwise encrypts stays null.
		if (pos + 4 <= data.length)
		{
			int encInfoLen = readInt(data, pos, 4);
			pos += 4;
			if (encInfoLen > 0 && pos + encInfoLen <= data.length)
			{
				byte[] encInfo = new byte[encInfoLen];
				System.arraycopy(data, pos, encInfo, 0, encInfoLen);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encInfo);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/**
	 * nDVR metadata: the length (4 bytes) and the bytes of the stream's metadata.
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE + 4;
		int len = readInt(data, pos, 4);
		pos += 4;
		// The length is clamped to the bytes left, and a negative length gives an empty array.
		// Example: len 100 with 40 bytes left copies 40.
		len = Math.max(0, Math.min(len, data.length - pos));
		byte[] metadata = new byte[len];
		System.arraycopy(data, pos, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}

	/**
	 * PlayReady sample encryption (PIFF): with flag 0x01 the algorithm id (3 bytes), IV size (1) and key id (16); then the sample
	 * count (4) and the per sample IVs and subsample entries, kept as data.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE;
		int version = data[pos] & 0xff;
		int flags = readInt(data, pos + 1, 3);
		pos += 4;

		int keyType = 0;
		int keyLength = 0;
		int keyBits = 0;
		// Without flag 0x01, key type, length and bits all stay 0.
		if ((flags & 0x01) != 0)
		{
			keyType = readInt(data, pos, 3);
			pos += 3;
			keyLength = data[pos] & 0xff;
			// For example, an IV size of 8 gives 64 bits.
			keyBits = keyLength * 8;
			pos += 1;
			pos += UUID_SIZE; // KID
		}

		int recordCount = readInt(data, pos, 4);
		pos += 4;

		// The rest of the box is kept unparsed; recordCount tells how many sample entries it
		// holds.
		byte[] records = new byte[Math.max(0, data.length - pos)];
		System.arraycopy(data, pos, records, 0, records.length);
		return new UUIDPlayReadyData(version, recordCount, keyLength, keyType, keyBits, records);
	}
}
