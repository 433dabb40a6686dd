// Stub: replacement for the ID3v2 frame of the org.farng.mp3 ID3 library (not served): reads the frames of an ID3v2.2/2.3/2.4 tag (id3.org specifications) and the bodies of text, URL, comment, lyrics and picture frames.
package org.farng.mp3.id3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.farng.mp3.AbstractMP3FragmentBody;

public abstract class AbstractID3v2Frame
{
	// tag header flags
	private static final int TAG_UNSYNCHRONISATION = 0x80;
	private static final int TAG_EXTENDED_HEADER = 0x40;
	private static final int TAG_V22_COMPRESSION = 0x40;

	// text encodings
	private static final Charset[] ENCODINGS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

	private String identifier = null;
	private AbstractMP3FragmentBody body = null;

	protected AbstractID3v2Frame()
	{
	}

	// the frame id, followed by the frame's description for frames that may repeat with different descriptions
	public String getIdentifier()
	{
		return identifier;
	}

	// null for frames whose body is not read (binary, compressed or encrypted frames)
	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}

	/**
	 * Reads the frames of an ID3v2 tag.
	 * @param majorVersion 2, 3 or 4 (the tag header's fourth byte)
	 * @param flags the tag header's flags byte
	 * @param tag the tag after its 10-byte header
	 */
	public static List<AbstractID3v2Frame> readFrames(int majorVersion, int flags, byte[] tag)
	{
		List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();
		if (majorVersion < 2 || majorVersion > 4)
			return frames;
		if (majorVersion == 2 && (flags & TAG_V22_COMPRESSION) != 0)
			return frames;	// ID3v2.2 compression has no defined scheme

		// ID3v2.2/2.3 unsynchronise the whole tag; ID3v2.4 each frame
		if (majorVersion < 4 && (flags & TAG_UNSYNCHRONISATION) != 0)
			tag = resynchronise(tag, 0, tag.length);

		int pos = 0;
		if (majorVersion > 2 && (flags & TAG_EXTENDED_HEADER) != 0 && tag.length >= 4)
		{
			// ID3v2.3: size without its own 4 bytes; ID3v2.4: synchsafe size with them
			if (majorVersion == 3)
				pos = 4 + readInt(tag, 0, 4, false);
			else
				pos = readInt(tag, 0, 4, true);
		}

		int idLength = majorVersion == 2 ? 3 : 4;
		int headerLength = majorVersion == 2 ? 6 : 10;
		while (pos + headerLength <= tag.length)
		{
			if (tag[pos] == 0)
				break;	// padding
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			if (!isFrameId(id))
				break;
			int size = majorVersion == 2 ? readInt(tag, pos + 3, 3, false) : readInt(tag, pos + 4, 4, majorVersion == 4);
			int formatFlags = majorVersion == 2 ? 0 : tag[pos + 9] & 0xff;
			int start = pos + headerLength;
			int end = start + size;
			if (size < 0 || end > tag.length)
				break;
			pos = end;

			AbstractID3v2Frame frame = new Frame();
			frame.identifier = id;
			frame.body = readBody(majorVersion, formatFlags, (flags & TAG_UNSYNCHRONISATION) != 0, id, tag, start, end, frame);
			frames.add(frame);
		}
		return frames;
	}

	private static AbstractMP3FragmentBody readBody(int majorVersion, int formatFlags, boolean tagUnsynchronised, String id, byte[] tag, int start, int end, AbstractID3v2Frame frame)
	{
		if (majorVersion == 3)
		{
			// compression and encryption: not read; grouping adds one byte
			if ((formatFlags & 0xc0) != 0)
				return null;
			if ((formatFlags & 0x20) != 0)
				start++;
		}
		else if (majorVersion == 4)
		{
			if ((formatFlags & 0x0c) != 0)
				return null;
			if ((formatFlags & 0x40) != 0)
				start++;	// group id
			if ((formatFlags & 0x01) != 0)
				start += 4;	// data length indicator
			if ((formatFlags & 0x02) != 0 || tagUnsynchronised)
			{
				byte[] data = resynchronise(tag, start, end);
				tag = data;
				start = 0;
				end = data.length;
			}
		}
		if (start >= end)
			return null;

		String kind = majorVersion == 2 ? kindV22(id) : kindV23(id);
		if (kind == null)
			return null;

		FrameBody body = new FrameBody();
		if (kind.equals("URL"))
		{
			body.description = latin1(tag, start, end);
			return body;
		}

		int encoding = tag[start] & 0xff;
		if (encoding >= ENCODINGS.length)
			return null;
		int pos = start + 1;
		if (kind.equals("TEXT"))
		{
			// ID3v2.4 may hold several values, each terminated
			StringBuilder values = new StringBuilder();
			while (pos < end)
			{
				int valueEnd = terminator(tag, pos, end, encoding);
				String value = text(tag, pos, valueEnd, encoding);
				if (value.length() > 0)
					values.append(values.length() > 0 ? "/" : "").append(value);
				pos = valueEnd + terminatorLength(encoding);
			}
			body.description = values.toString();
		}
		else if (kind.equals("TXXX") || kind.equals("WXXX"))
		{
			int descEnd = terminator(tag, pos, end, encoding);
			String description = text(tag, pos, descEnd, encoding);
			pos = Math.min(descEnd + terminatorLength(encoding), end);
			body.description = kind.equals("TXXX") ? text(tag, pos, end, encoding) : latin1(tag, pos, end);
			frame.identifier += description;
		}
		else if (kind.equals("COMM"))
		{
			// language, short description, text
			pos += 3;
			if (pos > end)
				return null;
			int descEnd = terminator(tag, pos, end, encoding);
			String description = text(tag, pos, descEnd, encoding);
			pos = Math.min(descEnd + terminatorLength(encoding), end);
			body.description = text(tag, pos, end, encoding);
			frame.identifier += description;
		}
		else if (kind.equals("APIC"))
		{
			// ID3v2.3/2.4: MIME type; ID3v2.2: three-letter image format
			String mimeType;
			if (majorVersion == 2)
			{
				if (pos + 3 > end)
					return null;
				mimeType = "image/" + latin1(tag, pos, pos + 3).toLowerCase();
				if (mimeType.equals("image/jpg"))
					mimeType = "image/jpeg";
				pos += 3;
			}
			else
			{
				int mimeEnd = terminator(tag, pos, end, 0);
				mimeType = latin1(tag, pos, mimeEnd);
				pos = Math.min(mimeEnd + 1, end);
			}
			if (pos >= end)
				return null;
			int pictureType = tag[pos++] & 0xff;
			int descEnd = terminator(tag, pos, end, encoding);
			String description = text(tag, pos, descEnd, encoding);
			pos = Math.min(descEnd + terminatorLength(encoding), end);
			byte[] pictureData = new byte[end - pos];
			System.arraycopy(tag, pos, pictureData, 0, pictureData.length);

			body.description = description;
			body.put(JSON.substring("", 39 - 45), Long.valueOf(encoding));
			body.put(Base64.regionMatches(1705 / 252, ""), Long.valueOf(pictureType));
			body.put(JSON.substring("", 3 * 53), mimeType);
			body.put(JSON.substring("", 1107 / 250), description);
			body.put(Base64.regionMatches(14 - -42, ""), pictureData);
			frame.identifier += description;
		}
		return body;
	}

	// the body layout of an ID3v2.3/2.4 frame id, null for bodies that are not read
	private static String kindV23(String id)
	{
		if (id.equals("TXXX") || id.equals("WXXX"))
			return id;
		if (id.equals("COMM") || id.equals("USLT"))
			return "COMM";
		if (id.equals("APIC"))
			return "APIC";
		if (id.charAt(0) == 'T')
			return "TEXT";
		if (id.charAt(0) == 'W')
			return "URL";
		return null;
	}

	private static String kindV22(String id)
	{
		if (id.equals("TXX"))
			return "TXXX";
		if (id.equals("WXX"))
			return "WXXX";
		if (id.equals("COM") || id.equals("ULT"))
			return "COMM";
		if (id.equals("PIC"))
			return "APIC";
		if (id.charAt(0) == 'T')
			return "TEXT";
		if (id.charAt(0) == 'W')
			return "URL";
		return null;
	}

	private static boolean isFrameId(String id)
	{
		for (int i = 0; i < id.length(); i++)
		{
			char c = id.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] b, int offset, int length, boolean synchsafe)
	{
		int value = 0;
		for (int i = 0; i < length; i++)
			value = synchsafe ? (value << 7) | (b[offset + i] & 0x7f) : (value << 8) | (b[offset + i] & 0xff);
		return value;
	}

	// undoes unsynchronisation: drops the zero byte inserted after each 0xFF
	private static byte[] resynchronise(byte[] b, int start, int end)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
		for (int i = start; i < end; i++)
		{
			out.write(b[i]);
			if ((b[i] & 0xff) == 0xff && i + 1 < end && b[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	// index of the string terminator from pos (or end): one zero byte, or two aligned ones for UTF-16
	private static int terminator(byte[] b, int pos, int end, int encoding)
	{
		if (terminatorLength(encoding) == 1)
		{
			while (pos < end && b[pos] != 0)
				pos++;
			return pos;
		}
		while (pos + 1 < end && !(b[pos] == 0 && b[pos + 1] == 0))
			pos += 2;
		return Math.min(pos, end);
	}

	private static int terminatorLength(int encoding)
	{
		return encoding == 1 || encoding == 2 ? 2 : 1;
	}

	private static String text(byte[] b, int start, int end, int encoding)
	{
		if (start >= end)
			return "";
		String s = new String(b, start, end - start, ENCODINGS[encoding]);
		// a trailing terminator is not part of the text
		int length = s.length();
		while (length > 0 && s.charAt(length - 1) == '\0')
			length--;
		return s.substring(0, length);
	}

	private static String latin1(byte[] b, int start, int end)
	{
		int stop = start;
		while (stop < end && b[stop] != 0)
			stop++;
		return new String(b, start, stop - start, StandardCharsets.ISO_8859_1);
	}

	private static final class Frame extends AbstractID3v2Frame
	{
	}

	private static final class FrameBody extends AbstractMP3FragmentBody
	{
		private String description = "";

		private void put(String name, Object value)
		{
			setObject(name, value);
		}

		public String getBriefDescription()
		{
			return description;
		}
	}
}
