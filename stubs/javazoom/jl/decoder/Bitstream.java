// Stub: replacement for jlayer 1.0.1's Bitstream (final, with private frame fields and no random-access source); reads MPEG audio frames from the server's IRandomAccessReader or from an InputStream, keeps the members jlayer's player and decoders call, and hands header work on to Header / MP3BufferedDecoder.
package javazoom.jl.decoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

import com.lanteza.io.IRandomAccessReader;

public final class Bitstream
{
	// longest MPEG audio frame: Layer II, MPEG-2.5, 160 kbit/s at 8 kHz, with padding
	private static final int MAX_FRAME_BYTES = 2881;
	private static final int ID3V2_HEADER_SIZE = 10;
	private static final int ID3V1_SIZE = 128;

	// the current frame without its 4 header bytes, and its length
	public byte[] frame_bytes = new byte[MAX_FRAME_BYTES];
	public int framesize = 0;

	private final IRandomAccessReader reader;
	private final PushbackInputStream stream;
	private long streamPos = 0;

	private final Header header = new Header();
	private final byte[] syncBytes = new byte[4];
	private boolean started = false;
	private boolean firstFrame = true;
	private long headerPos = 0;
	private long tailSize = -1;
	private int bitPos = 0;

	// reads the reader's file from its start
	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		this.stream = null;
	}

	// reads the stream from its current position
	public Bitstream(InputStream in)
	{
		this.reader = null;
		this.stream = new PushbackInputStream(new BufferedInputStream(in), ID3V2_HEADER_SIZE);
	}

	// file position of the stream's first frame (after any ID3v2 tag)
	public int header_pos()
	{
		// Stays 0 until the first readFrame has skipped any ID3v2 tag, unlike jlayer, whose
		// constructor reads the tag so header_pos is set from the start.
		return (int)headerPos;
	}

	// bytes of tags after the last frame (an ID3v1 tag) of a random-access source
	public long tail_size()
	{
		if (tailSize < 0)
		{
			tailSize = 0;
			if (reader != null)
			{
				long length = reader.length();
				if (length >= ID3V1_SIZE)
				{
					long pos = reader.getFilePointer();
					byte[] tag = new byte[3];
					reader.seek(length - ID3V1_SIZE);
					int n = reader.read(tag, 0, 3);
					reader.seek(pos);
					if (n == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
						tailSize = ID3V1_SIZE;
				}
			}
		}
		return tailSize;
	}

	// back to the stream's first frame; needs a random-access source
	public void rewind()
	{
		if (reader == null)
			throw new IllegalStateException("rewind needs a random-access source");
		if (firstFrame)
			started = false;	// no frame found yet: start over from the file's start
		else
			reader.seek(headerPos);
		closeFrame();
	}

	/**
	 * Reads the next frame: its header and body (frame_bytes, framesize).
	 * @return the frame's header, or null at the end of the stream
	 */
	public Header readFrame() throws BitstreamException
	{
		closeFrame();
		try
		{
			if (!started)
			{
				started = true;
				if (reader != null)
					reader.seek(0);
				skipID3v2();
			}
			if (!findHeader())
				return null;

			int length = header.framesize();
			if (length <= 0 || length > frame_bytes.length)
				return null;
			if (readFully(frame_bytes, 0, length) < length)
				return null;
			framesize = length;

			if (firstFrame)
			{
				header.parseVBR(frame_bytes, framesize);
				firstFrame = false;
			}
			header.checkCRC(frame_bytes, framesize);
			// jlayer's decoders read the frame's bits from after the CRC word
			bitPos = header.hasCRC() ? 16 : 0;
			return header;
		}
		catch (IOException e)
		{
			throw new BitstreamException(BitstreamErrors.STREAM_ERROR, e);
		}
	}

	public void closeFrame()
	{
		framesize = 0;
		bitPos = 0;
	}

	// the next count (up to 32) bits of the current frame, most significant first; zeros past its end
	public int get_bits(int count)
	{
		int value = 0;
		while (count > 0)
		{
			int index = bitPos >> 3;
			int avail = 8 - (bitPos & 7);
			int take = Math.min(avail, count);
			int b = index < framesize ? frame_bytes[index] & 0xff : 0;
			value = (value << take) | ((b >> (avail - take)) & ((1 << take) - 1));
			bitPos += take;
			count -= take;
		}
		return value;
	}

	public void close() throws BitstreamException
	{
		// a random-access reader is closed by its owner
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				throw new BitstreamException(BitstreamErrors.STREAM_ERROR, e);
			}
		}
	}

	/*
	 * Reads up to the next valid frame header. The stream's first frame fixes its version, layer and
	 * sampling frequency; later headers must keep them.
	 */
	private boolean findHeader() throws IOException
	{
		if (readFully(syncBytes, 0, 4) < 4)
			return false;
		byte syncmode = (byte)(firstFrame ? 0 : 1);
		while (true)
		{
			int headerWord = MP3BufferedDecoder.syncHeader(syncmode, syncBytes, header.data());
			if (headerWord != 0)
			{
				if (firstFrame)
					headerPos = position() - 4;
				header.decode(headerWord);
				return true;
			}
			syncBytes[0] = syncBytes[1];
			syncBytes[1] = syncBytes[2];
			syncBytes[2] = syncBytes[3];
			if (readFully(syncBytes, 3, 1) < 1)
				return false;
		}
	}

	// steps over an ID3v2 tag at the source's current position
	private void skipID3v2() throws IOException
	{
		byte[] tagHeader = new byte[ID3V2_HEADER_SIZE];
		int n = readFully(tagHeader, 0, ID3V2_HEADER_SIZE);
		boolean isTag = n == ID3V2_HEADER_SIZE && tagHeader[0] == 'I' && tagHeader[1] == 'D' && tagHeader[2] == '3'
			&& (tagHeader[6] & 0x80) == 0 && (tagHeader[7] & 0x80) == 0 && (tagHeader[8] & 0x80) == 0 && (tagHeader[9] & 0x80) == 0;
		if (!isTag)
		{
			unread(tagHeader, n);
			return;
		}
		// synchsafe size of the tag after its header, plus a footer when flagged
		long size = ((tagHeader[6] & 0x7f) << 21) | ((tagHeader[7] & 0x7f) << 14) | ((tagHeader[8] & 0x7f) << 7) | (tagHeader[9] & 0x7f);
		if ((tagHeader[5] & 0x10) != 0)
			size += ID3V2_HEADER_SIZE;
		skip(size);
		headerPos = position();
	}

	private long position()
	{
		if (reader != null)
			return reader.getFilePointer();
		return streamPos;
	}

	private int readFully(byte[] b, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n;
			if (reader != null)
				n = reader.read(b, off + total, len - total);
			else
				n = stream.read(b, off + total, len - total);
			if (n <= 0)
				break;
			total += n;
		}
		streamPos += total;
		return total;
	}

	private void unread(byte[] b, int len) throws IOException
	{
		if (len <= 0)
			return;
		if (reader != null)
			reader.seek(position() - len);
		else
		{
			stream.unread(b, 0, len);
			streamPos -= len;
		}
	}

	private void skip(long count) throws IOException
	{
		if (reader != null)
		{
			reader.seek(position() + count);
			return;
		}
		while (count > 0)
		{
			long n = stream.skip(count);
			if (n <= 0)
			{
				if (stream.read() < 0)
					break;
				n = 1;
			}
			count -= n;
			streamPos += n;
		}
	}
}
