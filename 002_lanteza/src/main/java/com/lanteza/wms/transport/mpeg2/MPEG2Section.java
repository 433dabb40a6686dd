/*
 * Collects the bytes of one MPEG-2 PSI section and then gives them back as a sequential reader.
 * write() first takes the 3 bytes that hold the table ID and length, then copies only as many more
 * bytes as that length asks for. One ByteBuffer is shared by both modes through the writing flag:
 * the first read, readBytes, readInt or skip flips it to reading, and a later write compacts it
 * back to writing. Header getters parse the first 8 bytes lazily, whenever their field is still
 * -1.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{

	// Write/Access mode
	private ByteBuffer buffer = null;
	private boolean writing = true;

	//
	protected int continuityCounter = -1;
	
	// offsets/sizes
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = (byte)0x03;

	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;

	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = (byte)0x3E;

	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = (byte)0x01;

	protected static final int SECTION_OFFSET = 6;

	protected static final int LAST_SECTION_OFFSET = 7;

	// Section Header
	private int tableID = -1;
	private int sectionLength = -1;
	private int tableIDExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;

	private int crcStatus = -1;
	
	/**
	 * Reads up to 8 leading bytes and restores the caller's position afterwards. Fields beyond the
	 * bytes available stay at -1, so their getters will try parsing again later.
	 */
	private final void parseHeader()
	{
		int tmpPos = buffer.position();

		// In write mode the data ends at position, so flip exposes it from offset 0; in read mode
		// limit already marks the end.
		if (writing) 
			buffer.flip();
		else
			buffer.position(0);

		byte[] sectionHeader = new byte[ buffer.limit() > 8 ? 8 : buffer.limit() ];
		buffer.get( sectionHeader, 0, sectionHeader.length );

		// Cases fall through from the longest header downwards, so a 6-byte header sets version,
		// current, extension, length and table ID. Example: byte 5 = 0xC3 gives version (0xC3 &
		// 0x3E) >> 1 = 1 and current = 1.
		switch (sectionHeader.length)
		{
			case 0:
			{
				break;
			}
			default:
			case 8:
			{
				lastSectionNo = 0xff & sectionHeader[LAST_SECTION_OFFSET];
			}
			case 7:
			{
				sectionNo = 0xff & sectionHeader[SECTION_OFFSET];
			}
			case 6:
			{
				version = (sectionHeader[VERSION_OFFSET] & VERSION_MASK) >> 1;
				current = sectionHeader[CURNEXT_OFFSET] & CURNEXT_MASK;
			}
			case 5:
			{
				tableIDExtension = ( 0xff&sectionHeader[ TABLE_ID_EXT_OFFSET] ) << ( 8*(TABLE_ID_EXT_LENGHT - 1) );
				tableIDExtension += ( 0xff&sectionHeader[ TABLE_ID_EXT_OFFSET+1] ) << ( 8*(TABLE_ID_EXT_LENGHT - 2) );
			}
			case 4:
			case 3:
			{
				// Only the two low bits of byte 1 feed the length; bytes 0xB0 0x0D give (0xB0 &
				// 0x03) << 8 + 0x0D = 13.
				sectionLength = (sectionHeader[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << ( 8*(LENGTH_SIZE - 1) );
				sectionLength += (0xff&sectionHeader[LENGTH_OFFSET+1]) << ( 8*(LENGTH_SIZE - 2) );
			}
			case 2:
			case 1:
			{
				tableID = 0xff & sectionHeader[0];
			}
		}


		if(writing)
		{
			// After the flip, rewind then compact copies the bytes up to the old limit back to the
			// start and leaves position at that limit, which restores write mode.
			buffer.rewind();
			buffer.compact();	// get position back onto where it was.
		}

		buffer.position(tmpPos);
	}

	public int write(byte[] buf) throws IOException
	{
		int bytesRead = 0;
		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(4096);	// need a buffer large enough to hold number of bytes in section.
			buffer.clear();
		}

		// A write after reading compacts away the bytes already read.
		if (!writing)
		{
			buffer.compact();
			writing = true;
		}

		// this will be called before sectionLen get set
		if (getSectionLength() == -1)	// first call
		{
			// The first call takes only the 3 bytes holding the table ID and length, so the length
			// can be parsed before the body is copied.
			bytesRead = buf.length >= 3 ? 3 : buf.length;
			buffer.put(buf, 0, bytesRead );
		}

		// thie remainder of the section
		int remainingBytes = getSectionLength()+3 - buffer.position();
		// The section length counts the bytes after the 3-byte prefix. Example: length 13 means 16
		// bytes in all; a first 10-byte buf adds 7 after the prefix, write returns 10, and 6 bytes
		// are still owed.
		if (remainingBytes> 0) // haven't got everything yet.
		{
			if (remainingBytes > buf.length - bytesRead ) remainingBytes = buf.length - bytesRead; 
			buffer.put(buf, bytesRead, remainingBytes);
			bytesRead+=remainingBytes;
		}
		return bytesRead;
	}

	public int bytesWritten()
	{
		return writing ? buffer.position() : buffer.limit();
	}

	// Section Header
	public int getTableID()
	{
		if (tableID == -1) parseHeader();
		return tableID;
	}

	public int getSectionLength()
	{
		if (sectionLength == -1) parseHeader();
		return sectionLength;
	}

	public int getTableIDExtension()
	{
		if (tableIDExtension == -1) parseHeader();
		return tableIDExtension;
	}

	public int getVersion()
	{
		if (version == -1) parseHeader();
		return version;
	}

	public boolean isCurrent()
	{
		if (current == -1) parseHeader();
		return current == 0x01 ? true : false; 
	}

	public int getSectionNo()
	{
		if (sectionNo == -1) parseHeader();
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if (lastSectionNo == -1) parseHeader();
		return lastSectionNo;
	}

	/**
	 * Counts unread bytes, minus the last 4 bytes of the section (its CRC_32), so table parsers
	 * stop before them.
	 */
	public int getAvailableData()
	{
		return writing ?
				buffer.position() - 4:
				buffer.limit() - buffer.position() - 4;
	}

	public MPEG2Section()
	{
	}

	public boolean CRCIsValid()
	{
		crcStatus = 0;
		return true; // todo CRC check
	}

	public void rewind()
	{
		if(!writing) buffer.rewind();
	}

	/**
	 * Returns the next byte as 0..255, or 0 once the data runs out, so 0 does not tell a zero byte
	 * apart from the end.
	 */
	public int read()
	{
		try
		{
			if (writing)
			{
				buffer.flip();	// Set to read
				writing = false;
			}
			return 0xff & buffer.get();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Returns len, or 0 if fewer than len bytes remain; in that case ByteBuffer.get copies
	 * nothing.
	 */
	public int readBytes(byte[] buf, int offset, int len)
	{
		try
		{
			if (writing)
			{
				buffer.flip();	// Set to read
				writing = false;
			}
			buffer.get(buf, offset, len);
		}
		catch (Exception e)
		{
			len = 0;
		}
		return len;
	}

	/**
	 * Reads iNumberBytes big-endian bytes, then masks them. Bytes 0xE1 0x00 with 2 and 0x1FFF give
	 * 0xE100 & 0x1FFF = 256. A read failure yields 0.
	 */
	public int readInt(int iNumberBytes, int iBitMask)
	{
		int iResult = 0;

		try
		{
			if (writing)
			{
				buffer.flip();	// Set to read
				writing = false;
			}

			for (int i=0; i < iNumberBytes; i++ )
			{
				if (i > 0)
					iResult<<=8;
				iResult |= (0xff & buffer.get());
			}
		}
		catch (Exception e)
		{
			iResult = 0;
		}

		return (iResult & iBitMask);
	}
	
	/**
	 * A target position past the limit makes position() throw, and the throw is swallowed, so the
	 * position stays where it was.
	 */
	public void skip( int iBytes )
	{
		try
		{
			if (writing)
			{
				buffer.flip();	// Set to read
				writing = false;
			}
			buffer.position(buffer.position() + iBytes);
		}
		catch (Exception e)
		{
		}
	}
	
	public String toString()
	{
		return 	String.format(Base64.regionMatches(-17 - 20, ""),tableID) +
				String.format(Base64.regionMatches(21 - 24, ""),sectionLength) +
				String.format(Base64.regionMatches(47 * 3, ""),version) +
				String.format(JSON.substring("", 25 * 17),sectionNo) +
				String.format(Base64.regionMatches(57 * 33, ""),lastSectionNo);
	}

	/**
	 * Hex-dumps the first sectionLength bytes, 16 per row. It uses absolute gets, so the read
	 * position is left unchanged; a length of -1 gives no rows.
	 */
	public String dumpSection(String padding)
	{
		int iPos = buffer.position();
		StringBuilder sb = new StringBuilder();
		sb.append(padding+JSON.substring("", 53 * 29));
		try
		{
			buffer.position(0);
			for (int i=0; i<sectionLength;)
			{
				sb.append(padding + Base64.regionMatches(58 - 7, ""));
				for (int j=0; j<16; j++)
				{
					sb.append(String.format(JSON.substring("", 125 - 102), 0xff & buffer.get(i)));
					i++;
					if (i >= sectionLength)
						break;
				}
				sb.append("\n");
			}
		}
		catch (Exception e)
		{
		}
		sb.append("\n");
		buffer.position(iPos);
		return sb.toString();
	}
}
