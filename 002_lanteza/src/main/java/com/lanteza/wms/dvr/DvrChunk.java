/*
 * Holds one DVR chunk's bytes and metadata, and converts it to and from a byte form. serialize
 * writes the fixed fields and then four length-prefixed blocks (audio codec, video codec,
 * encryptions, bytes); deserialize must read them in that same order. A null block is written with
 * length 0 and read back as null. Both methods log failures instead of throwing, so a caller may
 * get partial output or a partly filled chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One stored DVR chunk: its bytes (a moof/mdat fragment, see {@link DvrChunkCreator}) and the timing, bitrate, codec
 * and encryption information it was created with.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * Written as the first byte; deserialize skips it without checking it.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	private byte[] bytes = null;
	private long dvrStart = 0;
	/**
	 * Starts at -1 until set, while the other times start at 0.
	 */
	private long utcStart = -1;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;

	public DvrChunk()
	{
	}

	/**
	 * Copies the fields of the given chunk into this one; the byte array is copied, not shared.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		if (chunk == null)
			return;

		// Only the byte array is cloned. The encryption holder and codec infos are shared with the
		// source, so a change to them shows in both chunks.
		this.bytes = chunk.bytes == null ? null : chunk.bytes.clone();
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		this.encrypts = chunk.encrypts;
		this.mediaInfoAudio = chunk.mediaInfoAudio;
		this.mediaInfoVideo = chunk.mediaInfoVideo;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	/**
	 * Writes the chunk for the DVR repeater: version, times, duration, bitrate, codecs, encryptions and bytes, each
	 * variable part preceded by its length.
	 * 
	 * @param omitBytes leave out the chunk bytes (only the chunk information is written)
	 */
	public byte[] serialize(boolean omitBytes)
	{
		ByteArrayOutputStream bOs = new ByteArrayOutputStream();
		DataOutputStream dOs = new DataOutputStream(bOs);
		try
		{
			dOs.writeByte(SERIALIZE_VERSION);
			dOs.writeLong(dvrStart);
			dOs.writeLong(utcStart);
			dOs.writeLong(packetStart);
			dOs.writeLong(packetStart90);
			dOs.writeInt(duration);
			dOs.writeInt(bitrate);
			writeBlock(dOs, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			writeBlock(dOs, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			writeBlock(dOs, encrypts == null ? null : encrypts.serialize());
			// With omitBytes the block has length 0, so a reader gets null bytes.
			writeBlock(dOs, omitBytes ? null : bytes);
			dOs.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.serialize: " + e.toString(), e);
		}
		// After a failure this returns whatever was written before the exception.
		return bOs.toByteArray();
	}

	private static void writeBlock(DataOutputStream dOs, byte[] block) throws java.io.IOException
	{
		if (block == null)
			dOs.writeInt(0);
		else
		{
			dOs.writeInt(block.length);
			dOs.write(block);
		}
	}

	private static byte[] readBlock(ByteBuffer bBuf)
	{
		int len = bBuf.getInt();
		// A length of 0 or less gives null, so an empty array written by serialize comes back as
		// null.
		if (len <= 0)
			return null;
		byte[] block = new byte[len];
		// Throws if the data is shorter than the length says; deserialize catches that.
		bBuf.get(block, 0, len);
		return block;
	}

	/**
	 * Reads a chunk written by {@link #serialize(boolean)}.
	 */
	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;

		ByteBuffer bBuf = ByteBuffer.wrap(data);
		try
		{
			// Skips the version byte.
			bBuf.get();
			dvrStart = bBuf.getLong();
			utcStart = bBuf.getLong();
			packetStart = bBuf.getLong();
			packetStart90 = bBuf.getLong();
			duration = bBuf.getInt();
			bitrate = bBuf.getInt();

			byte[] block = readBlock(bBuf);
			// Each field is reset before its block is read, so a chunk that is read into again
			// does not keep old codec or encryption info when the block is empty.
			mediaInfoAudio = null;
			if (block != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(block, 0, block.length);
			}

			block = readBlock(bBuf);
			mediaInfoVideo = null;
			if (block != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(block, 0, block.length);
			}

			block = readBlock(bBuf);
			encrypts = null;
			if (block != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(block);
			}

			bytes = readBlock(bBuf);
		}
		catch (Exception e)
		{
			// Fields read before the failure keep their new values, and the rest keep whatever
			// they held.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.deserialize: " + bBuf.position() + "/" + bBuf.capacity() + ": " + e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		return "DvrChunk{dvrStart:" + dvrStart + ", duration:" + duration + ", packetStart:" + packetStart + ", utcStart:" + utcStart + ", bitrate:" + bitrate + ", size:"
				+ (bytes == null ? 0 : bytes.length) + "}";
	}
}
