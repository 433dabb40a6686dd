/*
 * Interprets and produces FLV data. The first byte of an audio or video tag splits into codec and
 * frame type fields, and the second byte tells a codec configuration from media data. The static
 * tables turn codec ids into display names and onMetaData codes, and names back into ids. Media
 * writer buffers go through toPackets and interleavePackets, which order them by running timecode;
 * writeChunk then emits each one as an FLV tag after writeShortHeader or writeHeader. The file
 * methods reopen an FLV file to read or patch its header flags, last timecode and metadata
 * duration in place.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * FLV (Adobe Flash Video File Format Specification 10.1) helpers: the codec and frame type fields of
 * audio and video tag data (the body of an RTMP audio or video message), codec names, and reading and
 * writing FLV files (header, tags, the onMetaData script tag).
 */
public class FLVUtils
{
	private static final Class<FLVUtils> loggerClass = FLVUtils.class;

	/**
	 * Video codec ids found in the low nibble of a video tag's first byte; the configuration and
	 * composition offset checks accept only these two.
	 */
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_H265 = 12;

	/**
	 * The file header is 9 bytes and each tag header 11 bytes; every tag's data is followed by a
	 * 4-byte PreviousTagSize.
	 */
	public static final int FLV_HEADER_SIZE = 9;
	public static final int FLV_TAG_HEADER_SIZE = 11;

	private static final int AUDIO_CODEC_AAC = 10;
	private static final int AUDIO_CODEC_MP3 = 2;

	private static final int FRAMETYPE_KEY = 1;

	/**
	 * FLV tag types. These are also the packet types of audio (8), video (9) and data (18 for
	 * AMF0, 15 for AMF3) messages.
	 */
	private static final int TAG_AUDIO = 8;
	private static final int TAG_VIDEO = 9;
	private static final int TAG_DATA_AMF3 = 15;
	private static final int TAG_DATA_AMF0 = 18;

	/**
	 * Filled once in the static block and only read after that.
	 */
	private static final Map<Integer, String> audioCodecNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> videoCodecNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> audioCodecMetaDataNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> videoCodecMetaDataNames = new HashMap<Integer, String>();
	private static final Map<String, Integer> audioCodecIds = new HashMap<String, Integer>();
	private static final Map<String, Integer> videoCodecIds = new HashMap<String, Integer>();

	static
	{
		audioCodecNames.put(0, "PCM-BE");
		audioCodecNames.put(1, "ADPCM");
		audioCodecNames.put(2, "MP3");
		audioCodecNames.put(3, "PCM-LE");
		audioCodecNames.put(4, "Nellymoser16");
		audioCodecNames.put(5, "Nellymoser8");
		audioCodecNames.put(6, "Nellymoser");
		audioCodecNames.put(7, "G711-ALaw");
		audioCodecNames.put(8, "G711-MuLaw");
		audioCodecNames.put(9, "Vorbis");
		audioCodecNames.put(10, "AAC");
		audioCodecNames.put(11, "Speex");
		audioCodecNames.put(14, "MP3-8K");
		audioCodecNames.put(15, "DeviceSpecific");

		videoCodecNames.put(1, "JPEG");
		videoCodecNames.put(2, "Spark");
		videoCodecNames.put(3, "Screen");
		videoCodecNames.put(4, "VP6");
		videoCodecNames.put(5, "VP6A");
		videoCodecNames.put(6, "Screen2");
		videoCodecNames.put(7, "H264");
		videoCodecNames.put(8, "VP8");
		videoCodecNames.put(9, "H263");
		videoCodecNames.put(12, "H265");

		// sample entry / codec four-character codes
		audioCodecMetaDataNames.put(2, ".mp3");
		audioCodecMetaDataNames.put(10, "mp4a");
		audioCodecMetaDataNames.put(11, "spex");
		audioCodecMetaDataNames.put(9, "vorb");
		videoCodecMetaDataNames.put(7, "avc1");
		videoCodecMetaDataNames.put(12, "hvc1");
		videoCodecMetaDataNames.put(8, "vp08");
		videoCodecMetaDataNames.put(9, "s263");

		// Reverse tables are built from the display names, normalised the same way as lookups, so
		// each name audioCodecToString gives maps back to its id; e.g. "g711-alaw" becomes
		// G711ALAW and finds 7.
		for (Map.Entry<Integer, String> entry : audioCodecNames.entrySet())
			audioCodecIds.put(normalizeCodecName(entry.getValue()), entry.getKey());
		for (Map.Entry<Integer, String> entry : videoCodecNames.entrySet())
			videoCodecIds.put(normalizeCodecName(entry.getValue()), entry.getKey());
		// Aliases that are only accepted as input. They must be stored already normalised (upper
		// case, no dots, dashes, underscores or spaces), because lookups normalise only the query.
		audioCodecIds.put("MP4A", 10);
		audioCodecIds.put("MPEG4AAC", 10);
		audioCodecIds.put("PCMU", 8);
		audioCodecIds.put("PCMA", 7);
		videoCodecIds.put("AVC", 7);
		videoCodecIds.put("AVC1", 7);
		videoCodecIds.put("HEVC", 12);
		videoCodecIds.put("HVC1", 12);
		videoCodecIds.put("SORENSON", 2);
		videoCodecIds.put("SORENSONH263", 2);
	}

	private static String normalizeCodecName(String name)
	{
		// E.g. "Nellymoser-16" and "mp4a" become "NELLYMOSER16" and "MP4A"; Locale.ENGLISH keeps
		// the upper-casing independent of the default locale.
		return name.replace(".", "").replace("-", "").replace("_", "").replace(" ", "").toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Sound format of the first byte of an audio tag.
	 */
	public static int getAudioCodec(int firstByte)
	{
		// Sound format is the high nibble; e.g. 0xAF gives 10 (AAC).
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * Sound format of an audio packet; -1 if it is empty.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		if (packet.getSize() < 1)
			return -1;
		return getAudioCodec(packet.getFirstByte());
	}

	/**
	 * Codec id of the first byte of a video tag.
	 */
	public static int getVideoCodec(int firstByte)
	{
		// Codec id is the low nibble; e.g. 0x17 gives 7 (H264), and its high nibble 1 is the frame
		// type.
		return firstByte & 0x0f;
	}

	/**
	 * Codec id of a video packet; -1 if it is empty.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		if (packet.getSize() < 1)
			return -1;
		return getVideoCodec(packet.getFirstByte());
	}

	/**
	 * Frame type of the first byte of a video tag: 1 key frame, 2 inter frame, 3 disposable inter
	 * frame, 4 generated key frame, 5 video info/command frame.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * Frame type of a video packet; 0 if it is empty.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		if (packet.getSize() < 1)
			return 0;
		return getFrameType(packet.getFirstByte());
	}

	/**
	 * True for a video key frame; a decoder configuration (sequence header) is no frame, as the
	 * writers that keep it while they wait for the first key frame expect.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// Checks the type first, so an audio packet whose high nibble is 1 is not taken for a key
		// frame. E.g. 0x17 0x00 is a configuration and not a key frame, while 0x17 0x01 is a key
		// frame.
		return packet.getType() == TAG_VIDEO && packet.getSize() > 0 && getFrameType(packet.getFirstByte()) == FRAMETYPE_KEY && !isVideoCodecConfig(packet);
	}

	/**
	 * True for the decoder configuration (AVCPacketType 0, sequence header) of H.264 or H.265 video.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		int codec = getVideoCodec(firstByte);
		// The second byte only means a packet type for H.264 and H.265; for other codecs the
		// result is false whatever it holds.
		return (codec == CODEC_VIDEO_H264 || codec == CODEC_VIDEO_H265) && secondByte == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		if (packet.getType() != TAG_VIDEO || packet.getSize() < 2)
			return false;
		return isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte());
	}

	/**
	 * True for the AAC decoder configuration (AACPacketType 0, sequence header).
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		if (packet.getType() != TAG_AUDIO || packet.getSize() < 2)
			return false;
		// E.g. 0xAF 0x00 is the AAC configuration and 0xAF 0x01 is raw AAC data.
		return getAudioCodec(packet.getFirstByte()) == AUDIO_CODEC_AAC && packet.getSecondByte() == 0;
	}

	/**
	 * Composition time offset (ms, signed 24-bit) of H.264/H.265 video tag data; 0 for other data.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		if (data == null || data.length < 5)
			return 0;
		int codec = getVideoCodec(data[0]);
		// Only NALU packets (second byte 1) carry a composition offset; configuration and
		// end-of-sequence packets give 0.
		if ((codec != CODEC_VIDEO_H264 && codec != CODEC_VIDEO_H265) || data[1] != 1)
			return 0;
		// Bytes 2 to 4 form a big-endian 24-bit value. A set bit 23 is sign-extended, so FF FF D8
		// gives -40.
		int offset = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((offset & 0x800000) != 0)
			offset |= 0xff000000;
		return offset;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		if (packet.getSize() < 5)
			return 0;
		return getVideoTimecodeOffset(packet.getData());
	}

	/**
	 * MPEG audio layer (1, 2 or 3) of an MP3 audio packet, from the frame header after the tag byte;
	 * -1 if there is no frame header.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (packet.getSize() < 3 || getAudioCodec(packet.getFirstByte()) != AUDIO_CODEC_MP3)
			return -1;
		// Bytes 1 and 2 must begin with the 11-bit MPEG audio frame sync, all ones.
		if ((data[1] & 0xff) != 0xff || (data[2] & 0xe0) != 0xe0)
			return -1;
		// The two layer bits are 3 for layer I, 2 for layer II and 1 for layer III, so 4 minus
		// them gives the layer; 0 is reserved.
		int layerBits = (data[2] >> 1) & 0x03;
		if (layerBits == 0)
			return -1;
		return 4 - layerBits;
	}

	public static String audioCodecToString(int codecId)
	{
		String name = audioCodecNames.get(codecId);
		// Unknown ids print as e.g. "Unknown[13]" rather than null, so the result can be logged
		// directly.
		return name != null ? name : "Unknown[" + codecId + "]";
	}

	public static String videoCodecToString(int codecId)
	{
		String name = videoCodecNames.get(codecId);
		return name != null ? name : "Unknown[" + codecId + "]";
	}

	/**
	 * Name of a stream (data) codec; id 0 is an MPEG-2 transport stream.
	 */
	public static String streamCodecToString(int codecId)
	{
		if (codecId == 0)
			return "MPEG2TS";
		return "Unknown[" + codecId + "]";
	}

	public static String frameTypeToString(int frameType)
	{
		// One letter per frame type for logs: 1 key gives K, 2 inter P, 3 disposable inter B, 4
		// generated key G, 5 info/command I.
		switch (frameType)
		{
		case 1:
			return "K";
		case 2:
			return "P";
		case 3:
			return "B";
		case 4:
			return "G";
		case 5:
			return "I";
		default:
			return "?";
		}
	}

	/**
	 * The audiocodecid value of onMetaData: the codec's four-character code, else its id.
	 */
	public static String audioCodecToMetaDataString(int codecId)
	{
		String name = audioCodecMetaDataNames.get(codecId);
		// Codecs without a four-character code fall back to the decimal id; e.g. 0 gives "0".
		return name != null ? name : String.valueOf(codecId);
	}

	/**
	 * The videocodecid value of onMetaData: the codec's four-character code, else its id.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		String name = videoCodecMetaDataNames.get(codecId);
		return name != null ? name : String.valueOf(codecId);
	}

	/**
	 * Audio codec id of a name (as audioCodecToString gives, case, dots and dashes ignored, or a
	 * number); -1 if unknown.
	 */
	public static int audioCodecStringToId(String codecStr)
	{
		return codecStringToId(codecStr, audioCodecIds);
	}

	/**
	 * Video codec id of a name (as videoCodecToString gives, case, dots and dashes ignored, or a
	 * number); -1 if unknown.
	 */
	public static int videoCodecStringToId(String codecStr)
	{
		return codecStringToId(codecStr, videoCodecIds);
	}

	private static int codecStringToId(String codecStr, Map<String, Integer> ids)
	{
		if (codecStr == null)
			return -1;
		// Trims and then normalises, so " avc-1 " finds AVC1 and gives 7; a name not in the table
		// is tried as a decimal id.
		String name = normalizeCodecName(codecStr.trim());
		Integer id = ids.get(name);
		if (id != null)
			return id.intValue();
		try
		{
			// A numeric string such as "10" is returned as the id without being checked against
			// the table.
			return Integer.parseInt(name);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * The AMF0 body of a data packet: AMF3 data messages (type 15) start with a 0 byte that is skipped.
	 */
	private static int dataStart(int type, byte[] data, int size)
	{
		// Starts at 1 only for an AMF3 data message whose first byte is 0; any other data is
		// parsed from index 0.
		return (type == TAG_DATA_AMF3 && size > 0 && data[0] == 0) ? 1 : 0;
	}

	private static AMFDataList dataPacketToList(AMFPacket packet)
	{
		int type = packet.getType();
		// Only non-empty data packets of either type are parsed; anything else yields null so
		// callers can return early.
		if ((type != TAG_DATA_AMF0 && type != TAG_DATA_AMF3) || packet.getSize() < 1)
			return null;
		byte[] data = packet.getData();
		int start = dataStart(type, data, packet.getSize());
		return new AMFDataList(data, start, packet.getSize() - start);
	}

	/**
	 * True for an onMetaData data packet (also one sent with @setDataFrame).
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		// Any parse failure is logged at debug level and treated as "not metadata", so a malformed
		// data packet does not throw from here.
		try
		{
			AMFDataList list = dataPacketToList(packet);
			if (list == null || list.size() < 1 || list.get(0).getType() != AMFData.DATA_TYPE_STRING)
				return false;
			String name = list.getString(0);
			if (name.equalsIgnoreCase(Base64.regionMatches(1246/237, "")) && list.size() > 1 && list.get(1).getType() == AMFData.DATA_TYPE_STRING)
				name = list.getString(1);
			return name.equalsIgnoreCase(Base64.regionMatches(-22+1, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug("isOnMetadataPacket: ", e);
		}
		return false;
	}

	/**
	 * The audio and video data rates and frame rate of a metadata packet (the first object or array
	 * in it); null if it holds none.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		try
		{
			AMFDataList list = dataPacketToList(packet);
			if (list == null)
				return null;

			// Uses the first object or ECMA array in the list, passing over the leading name
			// strings, and ignores any later ones.
			for (int i = 0; i < list.size(); i++)
			{
				AMFData item = list.get(i);
				if (item == null || (item.getType() != AMFData.DATA_TYPE_OBJECT && item.getType() != AMFData.DATA_TYPE_MIXED_ARRAY))
					continue;

				AMFDataObj obj = (AMFDataObj)item;
				OnMetadataBasic ret = new OnMetadataBasic();
				ret.audiodatarate = getNumber(obj, "audiodatarate");
				ret.videodatarate = getNumber(obj, "videodatarate");
				ret.framerate = getNumber(obj, "framerate");
				return ret;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("getOnMetadataData: ", e);
		}
		return null;
	}

	private static double getNumber(AMFDataObj obj, String key)
	{
		// Missing keys and values that are not items read as 0, so a partial metadata object still
		// gives a result.
		AMFData value = obj.get(key);
		if (value instanceof AMFDataItem)
			return ((AMFDataItem)value).doubleValue();
		return 0;
	}

	/**
	 * AMF0 body of an onCuePoint data message with its time property set to timecode (ms); null if
	 * the data is not an onCuePoint message with a time property.
	 */
	private static byte[] updateOnCuePoint(byte[] data, int offset, int len, long timecode)
	{
		AMFDataList list = new AMFDataList(data, offset, len);
		// The list must be a name followed by an object or array, and the name must be exactly
		// "onCuePoint" (case sensitive).
		if (list.size() < 2 || list.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return null;
		if (!list.getString(0).equals("onCuePoint"))
			return null;
		AMFData item = list.get(1);
		if (item == null || (item.getType() != AMFData.DATA_TYPE_OBJECT && item.getType() != AMFData.DATA_TYPE_MIXED_ARRAY))
			return null;
		AMFDataObj cuePoint = (AMFDataObj)item;
		// Only an existing time property is replaced; a cue point without one gives null.
		if (!cuePoint.containsKey("time"))
			return null;
		// Cue point time is in seconds, so 2500 ms is stored as 2.5.
		cuePoint.put("time", new AMFDataItem(timecode / 1000.0));
		// The whole list is serialised again, so the body length can change; callers size the new
		// packet from the returned array.
		return list.serialize();
	}

	/**
	 * A copy of an onCuePoint data packet whose time is timecode (ms); null for other packets.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		try
		{
			int type = packet.getType();
			if ((type != TAG_DATA_AMF0 && type != TAG_DATA_AMF3) || packet.getSize() < 1)
				return null;
			byte[] data = packet.getData();
			int start = dataStart(type, data, packet.getSize());
			byte[] body = updateOnCuePoint(data, start, packet.getSize() - start, timecode);
			if (body == null)
				return null;

			// Size is the new body plus the kept AMF3 prefix byte; the timecode and sequence are
			// carried over from the original.
			AMFPacket ret = new AMFPacket(type, packet.getSrc(), body.length + start);
			ret.setAbsTimecode(packet.getAbsTimecode());
			ret.setSeq(packet.getSeq());
			// Restores the leading 0 byte of an AMF3 data message, which the AMF0 rewrite above
			// does not include.
			if (start > 0)
				ret.addData(data, 0, start);
			ret.addData(body, 0, body.length);
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("updateOnCuePointTimecode: ", e);
		}
		return null;
	}

	/**
	 * Script data (size bytes from the start of the buffer) of an onCuePoint message with its time set
	 * to timecode (ms); null for other data.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer scriptData, int size, long timecode)
	{
		try
		{
			byte[] data = new byte[size];
			// Works on a duplicate read from index 0, so the caller's buffer keeps its position
			// and limit, and its current position is ignored.
			ByteBuffer dup = scriptData.duplicate();
			dup.position(0);
			dup.get(data, 0, size);
			byte[] body = updateOnCuePoint(data, 0, size, timecode);
			if (body == null)
				return null;
			return ByteBuffer.wrap(body);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("updateOnCuePointTimecode: ", e);
		}
		return null;
	}

	/**
	 * Writes the FLV file header (signature, version 1, no audio/video flags yet, header size 9)
	 * and the first PreviousTagSize (0).
	 */
	public static void writeShortHeader(OutputStream out)
	{
		// 13 bytes: the 9-byte header followed by the 4-byte PreviousTagSize0.
		byte[] header = new byte[FLV_HEADER_SIZE + 4];
		header[0] = 'F';
		header[1] = 'L';
		header[2] = 'V';
		header[3] = 1;
		// Flags byte 0 means no audio or video bit yet; writeHeaderFlags can set it later in
		// place.
		header[4] = 0;
		// DataOffset, the size of the header, tells readers where the first tag starts; getLastTC
		// and writeDuration read it back.
		BufferUtils.intToByteArray(FLV_HEADER_SIZE, header, 5, 4);
		BufferUtils.intToByteArray(0, header, FLV_HEADER_SIZE, 4);
		try
		{
			out.write(header);
		}
		catch (IOException e)
		{
			// Write errors are only logged, not thrown.
			WMSLoggerFactory.getLogger(loggerClass).error("writeShortHeader: ", e);
		}
	}

	/**
	 * Writes the file header and an onMetaData script tag with the duration (s) and the entries of
	 * extraMetadata.
	 */
	public static void writeHeader(OutputStream out, double duration, Map<String, Object> extraMetadata)
	{
		writeHeader(out, duration, -1, -1, null, extraMetadata);
	}

	/**
	 * Writes the file header and an onMetaData script tag with the duration (s), the creation date,
	 * the can-seek-to-end and has-metadata flags (when not negative), the stream name (when not null)
	 * and the entries of extraMetadata.
	 */
	public static void writeHeader(OutputStream out, double duration, int hasMetadata, int canSeek, String streamName, Map<String, Object> extraMetadata)
	{
		// The header is written before the metadata tag, which makes that tag the first in the
		// file, where writeDuration looks for it.
		writeShortHeader(out);

		AMFDataMixedArray metaArray = new AMFDataMixedArray();
		metaArray.put(JSON.substring("", 34+110), new AMFDataItem(duration));
		// A failure formatting the creation date only drops that entry; the rest of the metadata
		// is still written.
		try
		{
			String dateString = FastDateFormat.getInstance(Base64.regionMatches(31-63, ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());
			metaArray.put(Base64.regionMatches(33*11, ""), new AMFDataItem(dateString));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("writeHeader: creation date: " + e.toString());
		}
		// A negative value leaves the entry out; 0 and above are written as numbers.
		if (canSeek >= 0)
			metaArray.put(Base64.regionMatches(368/75, ""), new AMFDataItem(canSeek));
		if (hasMetadata >= 0)
			metaArray.put(JSON.substring("", 58+39), new AMFDataItem(hasMetadata));
		if (streamName != null)
			metaArray.put(JSON.substring("", -7-36), new AMFDataItem(streamName));

		if (extraMetadata != null)
		{
			// One reused single-element array, because convertParams takes a parameter array; only
			// the first converted value is used.
			Object[] params = new Object[1];
			Iterator<Map.Entry<String, Object>> iter = extraMetadata.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, Object> entry = iter.next();
				params[0] = entry.getValue();
				AMFData[] value = AMFUtils.convertParams(params);
				// Values that convert to nothing are skipped rather than written as empty entries.
				if (value != null && value[0] != null)
					metaArray.put(entry.getKey(), value[0]);
			}
		}

		AMFDataList onMetaData = new AMFDataList();
		onMetaData.add(new AMFDataItem(Base64.regionMatches(-22+1, "")));
		onMetaData.add(metaArray);
		byte[] body = onMetaData.serialize();
		// The metadata is written as an AMF0 data tag with timecode 0.
		writeChunk(out, ByteBuffer.wrap(body), body.length, 0, (byte)TAG_DATA_AMF0);
	}

	/**
	 * Writes one FLV tag (type, size bytes of data from the start of the buffer, timecode in ms)
	 * followed by its PreviousTagSize. data null writes an empty tag.
	 */
	public static MediaWriterStatus writeChunk(OutputStream out, ByteBuffer data, int size, long timecode, byte type)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			// A null buffer writes a tag with no data, whatever size says.
			if (data == null)
				size = 0;
			// One array holds the tag header, the data and the trailing PreviousTagSize, so the
			// whole tag goes out in a single write.
			byte[] tag = new byte[FLV_TAG_HEADER_SIZE + size + 4];
			tag[0] = type;
			BufferUtils.intToByteArray(size, tag, 1, 3);
			// The timecode is split: the low 24 bits go in bytes 4 to 6 and bits 24 to 31 in the
			// extended byte 7; e.g. 0x01020304 ms gives 02 03 04 then 01.
			BufferUtils.longToByteArray(timecode & 0xffffffL, tag, 4, 3);
			tag[7] = (byte)((timecode >> 24) & 0xff);
			// StreamID, always 0 in FLV files.
			BufferUtils.intToByteArray(0, tag, 8, 3);
			if (size > 0)
			{
				// Reads from index 0 of a duplicate, so the caller's position is left as it was
				// and the data must start at the beginning of the buffer.
				ByteBuffer dup = data.duplicate();
				dup.position(0);
				dup.get(tag, FLV_TAG_HEADER_SIZE, size);
			}
			// PreviousTagSize counts header plus data, e.g. 11 + 100 = 111 for a 100-byte body;
			// getLastTC walks back through this value.
			BufferUtils.intToByteArray(FLV_TAG_HEADER_SIZE + size, tag, FLV_TAG_HEADER_SIZE + size, 4);
			out.write(tag);
			status.setSuccess(true);
		}
		catch (Exception e)
		{
			status.setSuccess(false);
			status.setException(e);
		}
		return status;
	}

	/**
	 * Merges the audio, video and data buffers of a media writer into packets in timecode order.
	 * The timecode lists hold each packet's time since the one before it on its track; currentTCs
	 * holds the running time of audio, video and data ([0], [1], [2]) and is moved on. dataExtras,
	 * if given, holds the packet type of each data buffer (18 otherwise).
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, long[] currentTCs)
	{
		// Each track keeps its own running total in currentTCs, so a call continues from where the
		// previous call with the same array stopped.
		List<AMFPacket> audio = toPackets(TAG_AUDIO, audioBuffers, audioTimecodes, null, currentTCs, 0);
		List<AMFPacket> video = toPackets(TAG_VIDEO, videoBuffers, videoTimecodes, null, currentTCs, 1);
		List<AMFPacket> data = toPackets(TAG_DATA_AMF0, dataBuffers, dataTimecodes, dataExtras, currentTCs, 2);

		List<AMFPacket> ret = new ArrayList<AMFPacket>(audio.size() + video.size() + data.size());
		int a = 0, v = 0, d = 0;
		while (a < audio.size() || v < video.size() || d < data.size())
		{
			// A finished track reads as Long.MAX_VALUE so it never wins the comparison. E.g. audio
			// at 0 and 40 with video at 0 come out as video 0, audio 0, audio 40.
			long ta = a < audio.size() ? audio.get(a).getAbsTimecode() : Long.MAX_VALUE;
			long tv = v < video.size() ? video.get(v).getAbsTimecode() : Long.MAX_VALUE;
			long td = d < data.size() ? data.get(d).getAbsTimecode() : Long.MAX_VALUE;

			// at equal times: data, then video, then audio
			if (d < data.size() && td <= tv && td <= ta)
				ret.add(data.get(d++));
			else if (v < video.size() && tv <= ta)
				ret.add(video.get(v++));
			else
				ret.add(audio.get(a++));
		}
		return ret;
	}

	private static List<AMFPacket> toPackets(int type, List buffers, List timecodes, List types, long[] currentTCs, int track)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		if (buffers == null)
			return ret;

		for (int i = 0; i < buffers.size(); i++)
		{
			ByteBuffer buffer = (ByteBuffer)buffers.get(i);
			// A missing or short timecode list gives a delta of 0, so the extra buffers share the
			// previous packet's time.
			long delta = (timecodes != null && i < timecodes.size()) ? ((Number)timecodes.get(i)).longValue() : 0;
			// Deltas accumulate before the packet is stamped, so deltas 0, 40, 40 give times base,
			// base+40 and base+80.
			currentTCs[track] += delta;

			int packetType = type;
			if (types != null && i < types.size() && types.get(i) != null)
				packetType = ((Number)types.get(i)).intValue();

			// Size is the limit, not limit minus position, because the buffer is copied from index
			// 0 whatever its position.
			int size = buffer == null ? 0 : buffer.limit();
			AMFPacket packet = new AMFPacket(packetType, 0, size);
			if (size > 0)
			{
				byte[] bytes = new byte[size];
				ByteBuffer dup = buffer.duplicate();
				dup.position(0);
				dup.get(bytes, 0, size);
				packet.addData(bytes, 0, size);
			}
			packet.setAbsTimecode(currentTCs[track]);
			ret.add(packet);
		}
		return ret;
	}

	/**
	 * Writes the buffers of a media writer as FLV tags in timecode order (see interleavePackets);
	 * script data tags are passed through timecodeFixer, if given, first.
	 */
	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataExtras, long[] currentTCs, IFLVWriterAdjustTimecode timecodeFixer)
	{
		List<AMFPacket> packets = interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataExtras, currentTCs);
		for (AMFPacket packet : packets)
		{
			ByteBuffer data = packet.getDataBuffer();
			int size = packet.getSize();
			int type = packet.getType();
			long timecode = packet.getAbsTimecode();
			// Only non-empty data tags go through the fixer, and a null result keeps the original
			// data.
			if (timecodeFixer != null && (type == TAG_DATA_AMF0 || type == TAG_DATA_AMF3) && size > 0)
			{
				ByteBuffer adjusted = timecodeFixer.adjustDataTimecode(data, size, timecode);
				if (adjusted != null)
				{
					data = adjusted;
					// The adjusted buffer's limit becomes the size, because writeChunk reads size
					// bytes from index 0.
					size = adjusted.limit();
				}
			}
			MediaWriterStatus status = writeChunk(out, data, size, timecode, (byte)type);
			if (!status.isSuccess())
			{
				WMSLoggerFactory.getLogger(loggerClass).error("writePackets: ", status.getException());
				// Stops at the first failed write, so no later tag follows a broken one; the
				// remaining packets are not written.
				break;
			}
		}
	}

	/**
	 * True if the file starts with an FLV header.
	 */
	private static boolean isFLVFile(RandomAccessFile file) throws IOException
	{
		// A full header must be present before the signature counts; the version byte is not
		// checked.
		if (file.length() < FLV_HEADER_SIZE)
			return false;
		byte[] signature = new byte[3];
		file.seek(0);
		// Leaves the file pointer at 3, so callers seek before their own reads.
		file.readFully(signature);
		return signature[0] == 'F' && signature[1] == 'L' && signature[2] == 'V';
	}

	/**
	 * The audio/video flags byte of an FLV file's header (4 audio, 1 video); 0 if it is not an FLV file.
	 */
	public static byte getHeaderFlags(File file)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = new WowzaRandomAccessFile(file, "r");
			if (isFLVFile(raf))
			{
				// Byte 4 is TypeFlags: bit 2 is audio and bit 0 video, so 5 means both.
				raf.seek(4);
				return raf.readByte();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("getHeaderFlags: " + file + ": ", e);
		}
		finally
		{
			// Runs on every path, including the return inside the try.
			FileUtils.closeQuietly(raf);
		}
		return 0;
	}

	/**
	 * Sets the audio/video flags byte of an FLV file's header.
	 */
	public static void writeHeaderFlags(File file, byte flags)
	{
		RandomAccessFile raf = null;
		try
		{
			// Opened read-write only to change this one byte; a file that is not FLV is left
			// untouched.
			raf = new WowzaRandomAccessFile(file, "rw");
			if (isFLVFile(raf))
			{
				raf.seek(4);
				raf.writeByte(flags);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("writeHeaderFlags: " + file + ": ", e);
		}
		finally
		{
			FileUtils.closeQuietly(raf);
		}
	}

	/**
	 * Timecode (ms) of the last tag of an FLV file, found through the file's last PreviousTagSize;
	 * 0 if there is none.
	 */
	public static long getLastTC(File file)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = new WowzaRandomAccessFile(file, "r");
			if (!isFLVFile(raf))
				return 0;
			raf.seek(5);
			// DataOffset gives the header size; the first tag starts after it plus the 4-byte
			// PreviousTagSize0.
			long dataStart = raf.readInt() & 0xffffffffL;
			long length = raf.length();
			// There must be room for at least one tag header and its PreviousTagSize after the
			// header.
			if (length < dataStart + 4 + FLV_TAG_HEADER_SIZE + 4)
				return 0;

			raf.seek(length - 4);
			long lastTagSize = raf.readInt() & 0xffffffffL;
			// The last 4 bytes are the last tag's PreviousTagSize, which counts its header and
			// data; e.g. length 1000 and size 111 put the tag at 885.
			long tagStart = length - 4 - lastTagSize;
			// A size too small for a tag header, or one that points before the first tag, cannot
			// be a valid PreviousTagSize, so 0 is returned.
			if (lastTagSize < FLV_TAG_HEADER_SIZE || tagStart < dataStart + 4)
				return 0;

			byte[] tagHeader = new byte[FLV_TAG_HEADER_SIZE];
			raf.seek(tagStart);
			raf.readFully(tagHeader);
			// Reassembles the timecode as writeChunk wrote it: the low 24 bits, then the extended
			// byte as bits 24 to 31.
			long timecode = BufferUtils.byteArrayToLong(tagHeader, 4, 3);
			timecode |= ((long)(tagHeader[7] & 0xff)) << 24;
			return timecode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("getLastTC: " + file + ": ", e);
		}
		finally
		{
			FileUtils.closeQuietly(raf);
		}
		return 0;
	}

	/**
	 * Sets the duration (s) in the onMetaData script tag at the start of an FLV file, in place.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile raf = null;
		try
		{
			raf = new WowzaRandomAccessFile(file, "rw");
			if (!isFLVFile(raf))
				return;
			raf.seek(5);
			// The first tag follows the header and PreviousTagSize0, which is where writeHeader
			// puts the metadata tag.
			long tagStart = (raf.readInt() & 0xffffffffL) + 4;
			if (raf.length() < tagStart + FLV_TAG_HEADER_SIZE)
				return;

			byte[] tagHeader = new byte[FLV_TAG_HEADER_SIZE];
			raf.seek(tagStart);
			raf.readFully(tagHeader);
			// Masks the type byte to its low 5 bits before comparing it with 18.
			if ((tagHeader[0] & 0x1f) != TAG_DATA_AMF0)
				return;
			int size = (int)BufferUtils.byteArrayToLong(tagHeader, 1, 3);
			if (raf.length() < tagStart + FLV_TAG_HEADER_SIZE + size)
				return;

			byte[] body = new byte[size];
			raf.readFully(body);
			// Only the byte offset of the existing number is needed; its 8 bytes are overwritten,
			// so the tag size and everything after it stay the same.
			int valuePos = findNumberProperty(body, JSON.substring("", 34+110));
			if (valuePos < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn("writeDuration: no duration in the metadata of " + file);
				return;
			}
			raf.seek(tagStart + FLV_TAG_HEADER_SIZE + valuePos);
			// writeDouble writes 8 bytes big-endian, the same layout as an AMF0 number.
			raf.writeDouble(duration);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("writeDuration: " + file + ": ", e);
		}
		finally
		{
			FileUtils.closeQuietly(raf);
		}
	}

	/**
	 * Position of the 8-byte value of the number property key of the first object or ECMA array in
	 * AMF0 data, after the message name; -1 if there is none.
	 */
	private static int findNumberProperty(byte[] data, String key) throws IOException
	{
		int pos = 0;
		// The data must start with the message name string, which is skipped before any object is
		// searched.
		if (data.length < 1 || data[0] != AMFData.DATA_TYPE_STRING)
			return -1;
		pos = skipAMF0Value(data, pos);

		while (pos < data.length)
		{
			int type = data[pos];
			// Values other than objects and arrays are skipped up to the first object or ECMA
			// array, and only that one is searched.
			if (type != AMFData.DATA_TYPE_OBJECT && type != AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				pos = skipAMF0Value(data, pos);
				continue;
			}

			// An object is just its 1-byte marker. An ECMA array marker is followed by a 4-byte
			// count, which is skipped because the object-end marker closes the array anyway.
			pos += (type == AMFData.DATA_TYPE_MIXED_ARRAY) ? 5 : 1;
			while (pos + 3 <= data.length)
			{
				int keyLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
				// An empty key followed by the object-end marker 9 ends the properties without a
				// match.
				if (keyLen == 0 && data[pos + 2] == 9)
					return -1;
				String name = new String(data, pos + 2, keyLen, "UTF-8");
				pos += 2 + keyLen;
				// Returns the position after the number's type marker, where its 8 value bytes
				// start.
				if (name.equals(key) && data[pos] == AMFData.DATA_TYPE_NUMBER)
					return pos + 1;
				pos = skipAMF0Value(data, pos);
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Position after the AMF0 value (type marker included) at pos.
	 */
	private static int skipAMF0Value(byte[] data, int pos) throws IOException
	{
		// Markers follow AMF0. Each case returns the position after the value, recursing into
		// nested objects and arrays.
		int type = data[pos] & 0xff;
		pos++;
		switch (type)
		{
		case 0: // number
			return pos + 8;
		case 1: // boolean
			return pos + 1;
		case 2: // string
			// A short string is a 2-byte length followed by the bytes; e.g. length 00 05 skips 7
			// bytes after the marker.
			return pos + 2 + (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
		case 3: // object
		case 8: // ECMA array
		case 16: // typed object
			if (type == 8)
				pos += 4;
			// A typed object carries its class name as a short string before the properties.
			if (type == 16)
				pos += 2 + (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
			// Properties run until an empty key followed by marker 9, and each value may itself be
			// nested.
			while (true)
			{
				int keyLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
				pos += 2 + keyLen;
				if (keyLen == 0 && data[pos] == 9)
					return pos + 1;
				pos = skipAMF0Value(data, pos);
			}
		case 5: // null
		case 6: // undefined
		case 9: // object end
		case 13: // unsupported
			return pos;
		case 7: // reference
			// A reference is a 2-byte index with no further data.
			return pos + 2;
		case 10: // strict array
		{
			// A strict array holds a 4-byte count and that many values, with no end marker.
			long count = BufferUtils.byteArrayToLong(data, pos, 4);
			pos += 4;
			for (long i = 0; i < count; i++)
				pos = skipAMF0Value(data, pos);
			return pos;
		}
		case 11: // date
			// A date is an 8-byte number followed by a 2-byte time zone.
			return pos + 10;
		case 12: // long string
		case 15: // XML document
			// Long strings and XML documents use a 4-byte length.
			return pos + 4 + (int)BufferUtils.byteArrayToLong(data, pos, 4);
		default:
			// A type outside this table cannot be skipped without knowing its length, so parsing
			// stops here; writeDuration logs the exception.
			throw new IOException("unknown AMF0 type " + type);
		}
	}
}
