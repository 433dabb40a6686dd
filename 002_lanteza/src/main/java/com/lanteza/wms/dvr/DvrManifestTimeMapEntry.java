/*
 * Manifest entry that ties a chunk index to a time map record, written either as a manifest text
 * line or in binary form. The parent gets type 998, and dvrStart fills both of its time positions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timemap)
	{
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		
		this.chunkIndex = chunkIndex;
		this.timeMapping = timemap;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// timeMapping is read here with no null check, so a text line needs a record, even though
		// serialize accepts a null one.
		String entryTime = String.format(Base64.regionMatches(83 + 61, ""), JSON.substring("", 73 - 49), chunkIndex, Base64.regionMatches(30 - -21, ""), timeMapping.dvrTime);
		
		String entryPayload = "";
		// The name segment is added only when the record has a non-empty name.
		if (!StringUtils.isEmpty(timeMapping.name))
		{
			entryPayload = String.format(Base64.regionMatches(18 - -50, ""), JSON.substring("", 3 + 24), timeMapping.name);
		}
		
		String entry = getCommonInitialTextRepString() + entryTime + entryPayload + Base64.regionMatches(59 * 39, "");
		
		return entry; 
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Unlike the metadata entry, this layout puts chunkIndex between dvrStart and
			// packetTime, and carries no artifact fields.
			out.writeByte(0x02);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeInt(chunkIndex);
			
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			if (timeMapping == null)
			{
				out.writeInt(0);
			}
			else
			{
				// The record is serialized into an array of exactly its reported size and written
				// behind that size. A null record writes only a length of 0.
				int timeMapLength = timeMapping.getSerializeSize();
				byte[] timeMapBytes = new byte[timeMapLength];
				timeMapping.serialize(timeMapBytes, 0);
				
				out.writeInt(timeMapLength);
				out.write(timeMapBytes);
			}			
		}
		catch(Exception e)
		{
			// Write failures are logged and swallowed, so the caller gets no exception for a
			// partial entry.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(48 - -15, ""), e);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.substring("", 53 - 42), Base64.regionMatches(-57 - -38, ""), type, index, dvrStart, chunkIndex, timeMapping);
	}
}
