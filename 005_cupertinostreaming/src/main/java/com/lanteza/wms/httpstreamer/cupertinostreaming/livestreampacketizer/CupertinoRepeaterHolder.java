/*
 * Carries one live packetizer step from origin to repeater edge. The constructors build the steps
 * an origin emits: reset, chunk start, chunk end, TS data, ECM data and subtitles. deserialize
 * rebuilds any type from its wire bytes. Codec-info steps are made from a reset holder whose type
 * and codec info are set afterwards, and a message is only ever read from bytes. deserialize
 * returns null instead of throwing when the buffer is short, has an oversized header or fails to
 * parse.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterHolderUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a live HLS packetizer that a live repeater edge replays: chunk start/end, TS data,
 * codec info, ECM data, subtitles, reset or a message.
 *
 * Wire form (as the edge receives it): a 2 byte length of the header block, then the header block
 * (version byte, type byte, timecode long, sequence long, chunk id int, then the fields of the type),
 * then, for TS data, the TS bytes.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * The 1-6 values cover the combined stream, 11-16 split audio and video, and 20-23 subtitles
	 * and ECM. deserialize reads each audio or video variant with the same layout as its combined
	 * type.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_START_AUDIO = 11;
	public static final int REPEATER_END_AUDIO = 12;
	public static final int REPEATER_TS_AUDIO = 13;
	public static final int REPEATER_START_VIDEO = 14;
	public static final int REPEATER_END_VIDEO = 15;
	public static final int REPEATER_TS_VIDEO = 16;
	public static final int REPEATER_SUBTITLES = 20;
	public static final int REPEATER_ECM = 21;
	public static final int REPEATER_ECM_AUDIO = 22;
	public static final int REPEATER_ECM_VIDEO = 23;
	public static final int REPEATER_MSG = 100;

	/**
	 * Reset is both the reset constructor's type and the private constructor's default until
	 * deserialize reads the type byte.
	 */
	private int repeaterType = REPEATER_RESET;
	private long sequence = 0;
	private int chunkId = 0;
	private long timecode = 0;

	private int streamMode = 0;
	/**
	 * Both codecs stay -1 except in chunk-start steps.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;

	private CupertinoTSHolder holder = null;
	private List<CupertinoTSHolder> ecmHolders = null;
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	/**
	 * Used only by deserialize; any field a type does not carry keeps its default.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	// reset (the type is changed for codec info)
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	// chunk start
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	// chunk end
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	// TS data
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// holder must not be null; its timecode becomes the step's timecode.
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	// ECM data
	public CupertinoRepeaterHolder(long sequence, int chunkId, List<CupertinoTSHolder> ecmHolders)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.ecmHolders = ecmHolders;
		// A null or empty list leaves the timecode at 0.
		if (ecmHolders != null && ecmHolders.size() > 0)
			this.timecode = ecmHolders.get(0).getTimecode();
		this.repeaterType = REPEATER_ECM;
	}

	// subtitles
	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.captions = captions;
		// captions must not be null; the chunk id and timecode come from it.
		this.chunkId = captions.getChunkIndex();
		this.timecode = captions.getStartTimecode();
		this.repeaterType = REPEATER_SUBTITLES;
	}

	private static String readString(DataInputStream in) throws IOException
	{
		// A null byte field stays a null string, so null and empty are kept apart; text is decoded
		// as UTF-8.
		byte[] bytes = LiveRepeaterHolderUtils.readBytes(in);
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	private static CupertinoTSHolder readTSHolder(DataInputStream in, long timecode) throws IOException
	{
		// Each ECM entry holds, in order: a type byte, a codec byte, a 90 kHz long, a key-flag
		// byte, a data-length int and length-prefixed bytes. The bytes are read as signed, giving
		// -128 to 127.
		int type = in.readByte();
		int codec = in.readByte();
		long timecode90 = in.readLong();
		boolean isKey = in.readByte() != 0;
		int dataLen = in.readInt();
		byte[] block = LiveRepeaterHolderUtils.readBytes(in);
		// Missing payload becomes an empty array, and the timecode comes from the step header.
		if (block == null)
			block = new byte[0];
		CupertinoTSHolder tsHolder = new CupertinoTSHolder(type, codec, block, 0, block.length, timecode, timecode90);
		tsHolder.setKey(isKey);
		tsHolder.setDataLen(dataLen);
		return tsHolder;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than two bytes cannot hold the header length field.
			if (len < 2)
				return null;

			// The first two bytes give the header block length. For example, len 40 with hlen 30
			// puts the block at offset+2 and leaves 8 payload bytes from pos 32.
			int hlen = BufferUtils.byteArrayToInt(buffer, offset, 2);
			int pos = 2;
			// The header must fit in what follows the length field, or the step is rejected.
			if (hlen > len - pos)
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: header too long: " + hlen + "/" + len);
				return null;
			}

			// The stream is bounded to the header block. A field running past it throws
			// EOFException, which is caught and returns null.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset + pos, hlen));
			pos += hlen;

			// The version byte is read only to advance the stream; its value is not checked.
			in.readByte(); // version
			// Masked so the type reads 0-255 rather than a negative value.
			ret.repeaterType = in.readByte() & 0xff;
			// These common fields come in this fixed order for every type.
			ret.timecode = in.readLong();
			ret.sequence = in.readLong();
			ret.chunkId = in.readInt();

			switch (ret.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
				case REPEATER_START_VIDEO:
					// Start fields come in this order: four ints, then the URL, the key and IV
					// bytes, and four strings.
					ret.streamMode = in.readInt();
					ret.videoCodec = in.readInt();
					ret.audioCodec = in.readInt();
					ret.encMethod = in.readInt();
					ret.encUrl = readString(in);
					ret.encRepeaterBytes = LiveRepeaterHolderUtils.readBytes(in);
					ret.encIVBytes = LiveRepeaterHolderUtils.readBytes(in);
					ret.encKeyFormat = readString(in);
					ret.encKeyFormatVersion = readString(in);
					ret.encPlayReadyHeader = readString(in);
					ret.originRepeaterContext = readString(in);
					break;
				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
				case REPEATER_TS_VIDEO:
				{
					// TS fields are laid out as in readTSHolder, but the payload is not
					// length-prefixed.
					int type = in.readByte();
					int codec = in.readByte();
					long timecode90 = in.readLong();
					boolean isKey = in.readByte() != 0;
					int dataLen = in.readInt();
					// the TS bytes follow the header block
					int blen = len - pos;
					// The payload is every byte after the header block and is copied out of the
					// caller's buffer.
					byte[] block = new byte[blen];
					System.arraycopy(buffer, offset + pos, block, 0, blen);
					ret.holder = new CupertinoTSHolder(type, codec, block, 0, blen, ret.timecode, timecode90);
					ret.holder.setKey(isKey);
					ret.holder.setDataLen(dataLen);
					break;
				}
				case REPEATER_ECM:
				case REPEATER_ECM_AUDIO:
				case REPEATER_ECM_VIDEO:
				{
					// The count comes from the stream. Zero or a negative count yields an empty
					// list, not null.
					int count = in.readInt();
					ret.ecmHolders = new ArrayList<CupertinoTSHolder>();
					for (int i = 0; i < count; i++)
						ret.ecmHolders.add(readTSHolder(in, ret.timecode));
					break;
				}
				case REPEATER_SUBTITLES:
				{
					// The chunk id and start come from the common header; the duration is the next
					// field.
					LiveStreamPacketizerWebVTTChunk webVTTChunk = new LiveStreamPacketizerWebVTTChunk(ret.chunkId);
					webVTTChunk.setStartTimecode(ret.timecode);
					webVTTChunk.setDuration(in.readLong());
					int count = in.readInt();
					for (int i = 0; i < count; i++)
					{
						String language = readString(in);
						byte[] data = LiveRepeaterHolderUtils.readBytes(in);
						// Entries with a null language or null data are read but dropped.
						if (language != null && data != null)
							webVTTChunk.addRendition(language, TimedTextWebVTTDataSet.deserialize(data));
					}
					ret.captions = webVTTChunk;
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					byte[] data = LiveRepeaterHolderUtils.readBytes(in);
					// The info object is created even when data is null, so a codec-info step
					// never returns null here.
					ret.codecInfoVideo = new MediaCodecInfoVideo();
					if (data != null)
						ret.codecInfoVideo.deserialize(data, 0, data.length);
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					byte[] data = LiveRepeaterHolderUtils.readBytes(in);
					ret.codecInfoAudio = new MediaCodecInfoAudio();
					if (data != null)
						ret.codecInfoAudio.deserialize(data, 0, data.length);
					break;
				}
				case REPEATER_MSG:
					ret.repeaterMessage = readString(in);
					break;
				// Unknown types keep only the common fields.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Any parse error is logged and turned into a null result.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: ", e);
			ret = null;
		}
		return ret;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Nothing checks that the new type matches the fields that are set.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public List<CupertinoTSHolder> getECMHolders()
	{
		return ecmHolders;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
