/*
 * Manifest entry for a metadata event that carries an optional chunk artifact and a raw data
 * payload. serialize writes these to a binary stream and getManifestRepresentation writes them as
 * a text line. The parent gets type 0, and dvrStart is passed in both of its time positions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Layout: marker 0x02, type, index, dvrStart, packetTime and utcTime, then the
			// container and artifact strings each behind an int length, the artifact size, and
			// last the data behind an int length.
			out.writeByte(0x02);
	
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			if (artifact != null)
			{
				// write ChunkAttributes
				out.writeInt(artifact.container.length());
				// writeBytes emits one byte per char and drops each high byte, so the char count
				// from length() equals the number of bytes written.
				out.writeBytes(artifact.container);
	
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
	
				out.writeInt(artifact.size);
			}
			else
			{
				// With no artifact, three zero ints stand for two empty strings and a zero size,
				// so a reader sees the same field order.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
	
			if (data != null && data.length > 0)
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
			{
				// Null data and zero-length data are written the same way, as length 0 with no
				// bytes after it.
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the stream may be left holding a partial
			// entry.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 61 - 2), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String entryTime = String.format(JSON.substring("", -44 - -50), Base64.regionMatches(942 / 216, ""), dvrStop);
		
		String entryData = getArtifactsTextRepresentation();
		
		String entryDataBase64 = String.format(JSON.substring("", 29 * 43), Base64.regionMatches(66 + 102, ""), encodeBytes(data));
		
		String entry = getCommonInitialTextRepString() + entryTime + entryData + entryDataBase64 + Base64.regionMatches(53 - -37, "");
		
		return entry; 
	}
	
	/**
	 * Returns an empty string when there is no artifact, so the manifest line leaves that part
	 * out.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String entryData = "";
		
		if (artifact != null)
		{
			entryData = String.format(Base64.regionMatches(23 * 5, ""), JSON.substring("", 25 * 27), artifact.size, Base64.regionMatches(1 + 2, ""), artifact.artifact); 
		}
		
		return entryData;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.substring("", -63 - -24), Base64.regionMatches(59 - -29, ""), type, index, dvrStart, artifact, data != null ? data.length : 0);
	}
}
