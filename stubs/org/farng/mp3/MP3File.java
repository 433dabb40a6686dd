// Stub: replacement for the MP3 file of the org.farng.mp3 ID3 library (not served): reads a file's ID3v2 tag (at its start) and ID3v1 tag (at its end) through the server's IRandomAccessReader.
package org.farng.mp3;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

import com.lanteza.io.IRandomAccessReader;

public class MP3File
{
	private static final int ID3V2_HEADER_SIZE = 10;
	private static final int ID3V1_SIZE = 128;

	private List<AbstractID3v2Frame> id3v2Tag = null;
	private AbstractID3v1 id3v1Tag = null;

	/**
	 * @param reader an open reader of the file
	 * @param writeable whether the tags are opened for changing; this replacement only reads them, so it must be false
	 */
	public MP3File(IRandomAccessReader reader, boolean writeable) throws IOException
	{
		if (writeable)
			throw new IOException("tags read through a reader can't be written");
		readID3v2(reader);
		readID3v1(reader);
	}

	private void readID3v2(IRandomAccessReader reader)
	{
		byte[] header = new byte[ID3V2_HEADER_SIZE];
		reader.seek(0);
		if (readFully(reader, header) < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return;
		if ((header[6] & 0x80) != 0 || (header[7] & 0x80) != 0 || (header[8] & 0x80) != 0 || (header[9] & 0x80) != 0)
			return;	// not a synchsafe size: no tag

		int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
		long available = reader.length() - ID3V2_HEADER_SIZE;
		if (size > available)
			size = (int)Math.max(0, available);
		byte[] tag = new byte[size];
		int read = readFully(reader, tag);
		if (read < size)
		{
			byte[] part = new byte[read];
			System.arraycopy(tag, 0, part, 0, read);
			tag = part;
		}
		id3v2Tag = Collections.unmodifiableList(AbstractID3v2Frame.readFrames(header[3] & 0xff, header[5] & 0xff, tag));
	}

	private void readID3v1(IRandomAccessReader reader)
	{
		long length = reader.length();
		if (length < ID3V1_SIZE)
			return;
		byte[] tag = new byte[ID3V1_SIZE];
		reader.seek(length - ID3V1_SIZE);
		if (readFully(reader, tag) == ID3V1_SIZE)
			id3v1Tag = AbstractID3v1.read(tag);
	}

	private static int readFully(IRandomAccessReader reader, byte[] b)
	{
		int total = 0;
		while (total < b.length)
		{
			int n = reader.read(b, total, b.length - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Tag != null;
	}

	// the tag's frames in file order
	public List<AbstractID3v2Frame> getID3v2Tag()
	{
		// Unlike the jid3lib library, whose getID3v2Tag returns an AbstractID3v2 tag object, this
		// stub returns the frame list itself. The list is unmodifiable, and it is null when the
		// file has no ID3v2 tag or its header size is not synchsafe.
		return id3v2Tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}
}
