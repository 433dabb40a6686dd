/*
 * Common base for DVR manifest entries. It holds the type, the index, the start and stop
 * timecodes, the packet time and the UTC time, and leaves the binary and text encodings to
 * subclasses. The byte[] serialize collects a subclass's stream output into an array.
 * getCommonInitialTextRepString supplies the shared prefix that subclasses put in front of their
 * own text. Subclass serialize methods begin with SERIALIZE_CURRENT_VERSION, which
 * DvrManifestEntryFactory checks before it reads the time fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The Class DvrManifestEntry.
 */
public abstract class DvrManifestEntry
{

	/**
	 * Constant for JSON Manifest file
	 */
	public static final String	MANIFESTFILE_KEY_INDEX			= "index";
	public static final String	MANIFESTFILE_KEY_TYPE	 		= "type";
	public static final String	MANIFESTFILE_KEY_START			= "start";
	public static final String	MANIFESTFILE_KEY_STOP			= "stop";
	public static final String	MANIFESTFILE_KEY_SIZE			= "size";
	public static final String	MANIFESTFILE_KEY_ARTIFACT		= "artifact";
	public static final String	MANIFESTFILE_KEY_DVRTIME		= "";
	public static final String	MANIFESTFILE_KEY_CHUNKINDEX		= "chunkIndex";
	public static final String	MANIFESTFILE_KEY_PACKETTIME		= "packetTime";
	public static final String	MANIFESTFILE_KEY_UTCTIME		= "utcTime";
	public static final String	MANIFESTFILE_KEY_NAME			= "name";
	public static final String	MANIFESTFILE_KEY_AUDIO_CODEC	= "aCodec";
	public static final String	MANIFESTFILE_KEY_VIDEO_CODEC	= "vCodec";
	public static final String	MANIFESTFILE_KEY_ENCRYPTIONS	= "";
	public static final String	MANIFESTFILE_KEY_METADATA		= "metadata";
	
	/**
	 * Version 1 records lack packetTime and utcTime; the factory reads them only when the version
	 * is above 1 and uses 0 otherwise.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION		= 2;

	protected long	dvrStart;
	protected long	dvrStop;
	protected long	packetTime;
	protected long	utcTime;
	protected int	index;
	protected int	type;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	public long getDuration()
	{
		// For start 1000 and stop 4000 this gives 3000; codec entries give 0 because their stop
		// equals their start.
		return (dvrStop - dvrStart);
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dout);

	public byte[] serialize()
	{
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baout));
		// Subclass serialize methods log their errors, so this can return a partial or empty array
		// rather than throw.
		return baout.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		// The prefix carries index, type, dvrStart, packetTime and utcTime in that order; dvrStop
		// is left to subclasses.
		String retString = String.format(JSON.substring("", -29 - 36),
				JSON.substring("", 61 - 27),
				index,
				Base64.regionMatches(59 - -64, "/%-;"),
				type,
				JSON.substring("", 27 * 29),
				dvrStart,
				JSON.substring("", 108 - 25),
				packetTime,
				Base64.regionMatches(27 * 5, ""),
				utcTime);
		
		return retString;
	}
	
	protected String encodeBytes(byte[] data)
	{
		// Null and zero-length arrays both map to empty text.
		if (data == null || data.length == 0)
			return "";
		return Base64.encodeBytes(data);
	}
}
