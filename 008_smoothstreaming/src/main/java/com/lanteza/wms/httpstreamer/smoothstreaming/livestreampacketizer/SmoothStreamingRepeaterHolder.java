/*
 * Turns one packetizer step into bytes and back, so a repeater edge can rebuild the same live
 * fragments. serialize fills a SmoothStreamingRepeaterHolderSerialized with a header block and,
 * for samples and fragment headers, a separate data buffer. deserialize expects the header block
 * and the data back to back in one buffer. Both sides must write and read the fields of each
 * repeater type in the same order. The serialized timecode comes from getTimecode, which orders
 * audio and video steps.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterHolderUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One step of a live Smooth Streaming packetizer that a live repeater edge replays, for the audio (8)
 * or video (9) track: fragment start, a sample, the fragment header, fragment end, clear; or the
 * PlayReady key info, or a message.
 *
 * Wire form: a 2 byte length of the header block, then the header block (version byte, repeater type
 * byte, track type byte, sequence, fragment id, start time and end time longs, then the fields of the
 * repeater type), then, for a sample or a fragment header, its bytes. It goes out as video data.
 */
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Repeater type codes, written as the second header byte. deserialize reads that byte
	 * unsigned, so values up to 255, including 100, come back unchanged.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_FRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	private int repeaterType = 0;
	/**
	 * Track type; for a fragment header, media info is treated as audio only when this is 8.
	 */
	private int type = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * A message step carries only its text; the sequence, fragment id and times stay zero.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		return holder;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Fewer than two bytes cannot hold the header block length, so the input is rejected.
			if (len < 2)
				return null;

			int hlen = BufferUtils.byteArrayToInt(buffer, offset, 2);
			int pos = 2;
			// The header block must fit in the bytes after the length field; otherwise nothing is
			// parsed.
			if (hlen > len - pos)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: header too long: " + hlen + "/" + len);
				return null;
			}

			// The stream is bounded to the header block, so reading past it throws and the catch
			// below returns null.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset + pos, hlen));
			pos += hlen;

			// The version is read only to advance the stream; its value is not checked.
			in.readByte(); // version
			holder.repeaterType = in.readByte() & 0xff;
			// Read signed; track types 8 and 9 fit in a byte either way.
			holder.type = in.readByte();
			holder.sequence = in.readLong();
			holder.fragmentId = in.readLong();
			holder.startTime = in.readLong();
			holder.endTime = in.readLong();

			// the bytes that follow the header block
			int dlen = len - pos;
			// Copied so the holder does not point into the caller's buffer. For types without
			// data, dlen is zero and the copy is empty.
			byte[] data = new byte[dlen];
			System.arraycopy(buffer, offset + pos, data, 0, dlen);

			switch (holder.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
				{
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					// Sample fields come in the order serialize writes them: type, timecode,
					// composition offset, frame type.
					mediaPacket.setType(in.readByte());
					mediaPacket.setTimecode(in.readLong());
					mediaPacket.setCTTS(in.readInt());
					mediaPacket.setFrameType(in.readInt());
					// The whole data section becomes the sample's bytes, as one fragment.
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, 0, dlen));
					holder.mediaPacket = mediaPacket;
					break;
				}
				case REPEATER_FRAGMENTHEADER:
				{
					// Media info is optional; when present it goes to the audio or the video field
					// according to the track type.
					byte[] mediaInfo = LiveRepeaterHolderUtils.readBytes(in);
					if (mediaInfo != null)
					{
						if (holder.type == 8)
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mediaInfo, 0, mediaInfo.length);
						else
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mediaInfo, 0, mediaInfo.length);
					}
					SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
					fragmentHeader.setHeaderData(new PacketFragment(data, 0, dlen));
					holder.fragmentHeader = fragmentHeader;
					break;
				}
				case REPEATER_PLAYREADYKEYINFO:
				{
					byte[] keyInfo = LiveRepeaterHolderUtils.readBytes(in);
					if (keyInfo != null)
						holder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfo));
					break;
				}
				case REPEATER_MSG:
					// A message has no data section; its text is the last field of the header
					// block.
					holder.repeaterMessage = in.readUTF();
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: ", e);
			// Any parse failure, such as a truncated header block, is logged and yields null
			// rather than a partial holder.
			holder = null;
		}
		return holder;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized ret = new SmoothStreamingRepeaterHolderSerialized();
		// The result carries getTimecode for ordering. The type is fixed at 9 because every step
		// travels as video data, whatever track it belongs to.
		ret.timecode = getTimecode();
		ret.type = 9;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeShort(0); // header block length, set below
			out.writeByte(1); // version
			out.writeByte(repeaterType);
			out.writeByte(type);
			out.writeLong(sequence);
			out.writeLong(fragmentId);
			out.writeLong(startTime);
			out.writeLong(endTime);

			switch (repeaterType)
			{
				case REPEATER_MEDIAPACKET:
					out.writeByte(mediaPacket.getType());
					out.writeLong(mediaPacket.getTimecode());
					out.writeInt(mediaPacket.getCTTS());
					out.writeInt(mediaPacket.getFrameType());
					// The sample bytes go out as a separate data buffer, not inside the header
					// block; null data gives dlen zero.
					ret.data = mediaPacket.getFragmentList().toByteArray();
					ret.doffset = 0;
					ret.dlen = ret.data == null ? 0 : ret.data.length;
					break;
				case REPEATER_FRAGMENTHEADER:
				{
					byte[] mediaInfo = null;
					// Audio info is written only for track 8, and video info for any other track;
					// with no info, writeBytes receives null.
					if (type == 8 && mediaInfoAudio != null)
						mediaInfo = mediaInfoAudio.serialize();
					else if (type != 8 && mediaInfoVideo != null)
						mediaInfo = mediaInfoVideo.serialize();
					LiveRepeaterHolderUtils.writeBytes(out, mediaInfo);
					PacketFragment headerData = fragmentHeader == null ? null : fragmentHeader.getHeaderData();
					if (headerData != null)
					{
						// The header bytes are referenced in place by buffer, offset and length,
						// not copied.
						ret.data = headerData.getBuffer();
						ret.doffset = headerData.getOffset();
						ret.dlen = headerData.getLen();
					}
					break;
				}
				case REPEATER_PLAYREADYKEYINFO:
					LiveRepeaterHolderUtils.writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case REPEATER_MSG:
					// A null message goes out as an empty string, so it reads back as empty, not
					// null.
					out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				default:
					break;
			}

			byte[] header = bytes.toByteArray();
			// The stored length excludes the 2 byte field itself. Example: a sample step has a 35
			// byte common part plus 17 sample bytes, so the array is 54 bytes and 52 is stored;
			// deserialize uses it to find where the data starts.
			BufferUtils.intToByteArray(header.length - 2, header, 0, 2);
			ret.header = header;
			ret.hoffset = 0;
			ret.hlen = header.length;
		}
		catch (Exception e)
		{
			// On failure the result is still returned, with its timecode and type but no header.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.serialize: ", e);
		}
		return ret;
	}

	/**
	 * The time the step happens at, which orders audio and video steps when they are sent: a sample's
	 * timecode, a fragment end's end time, otherwise the fragment start time (100ns units).
	 */
	public long getTimecode()
	{
		if (repeaterType == REPEATER_MEDIAPACKET && mediaPacket != null)
			return mediaPacket.getTimecode();
		if (repeaterType == REPEATER_ENDFRAGMENT)
			return endTime;
		return startTime;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
