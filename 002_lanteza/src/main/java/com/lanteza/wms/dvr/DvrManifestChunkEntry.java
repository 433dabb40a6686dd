/*
 * A DVR manifest entry for one media chunk that also carries an optional DvrChunkArtifact and an
 * optional DvrEncryptionInfoHolder. serialize writes the common fields, then the artifact's
 * container and artifact strings and its size, then the encryption holder's bytes behind an int
 * length. DvrManifestEntryFactory reads this layout back for types 8, 9 and 18.
 * getManifestRepresentation builds the text form from the shared prefix, the stop time, the
 * artifact fields and the Base64-encoded encryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact		artifact;
	protected DvrEncryptionInfoHolder	encryptions=null;
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop,
			long packetTime, long utcTime,
			DvrChunkArtifact artifact)
	{
		// Without encryptions the holder stays null, which serialize writes as a zero length.
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop,
										long packetTime, long utcTime,
										DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream dout)
	{
		try
		{
			// Fixed header of 1 version byte, two ints and four longs, 41 bytes in all; version 2
			// tells the factory that packetTime and utcTime follow.
			dout.writeByte(SERIALIZE_CURRENT_VERSION);
			dout.writeInt(type);
			dout.writeInt(index);
			dout.writeLong(dvrStart);
			dout.writeLong(dvrStop);
			dout.writeLong(packetTime);
			dout.writeLong(utcTime);
			if (artifact != null)
			{
				// Lengths come from String.length while writeBytes writes one low byte per char,
				// so each count matches the bytes that follow.
				dout.writeInt(artifact.container.length());
				dout.writeBytes(artifact.container);
				
				dout.writeInt(artifact.artifact.length());
				dout.writeBytes(artifact.artifact);
				
				dout.writeInt(artifact.size);
			}
			else
			{
				// Three zeros stand for a missing artifact; the factory then sees both strings as
				// null and rebuilds no artifact.
				dout.writeInt(0);
				dout.writeInt(0);
				dout.writeInt(0);
			}
			if (encryptions != null)
			{
				byte[] bytes = encryptions.serialize();
				dout.writeInt(bytes.length);
				dout.write(bytes);
			}
			else
				dout.writeInt(0);
		}
		catch (Exception e)
		{
			// Errors are only logged, leaving a partly written record in dout.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 19 * 25), e);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String strPlaylistEntry = String.format(JSON.substring("", -21 - 3),
				Base64.regionMatches(63 - -15, ""), dvrStop);
		
		// Each part is empty text when its source is null, or for encryptions also empty, so the
		// result may hold only the prefix, stop time and closing text.
		String strArtifactsRepresent = getArtifactsTextRepresentation();
		String strEncryptionRepresent = getEncryptionsTextRepresentation();
		
		String retString =
				getCommonInitialTextRepString()
				+ strPlaylistEntry
				+ strArtifactsRepresent
				+ strEncryptionRepresent
				+ Base64.regionMatches(1080 / 175, "");
		
		return retString;
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String ret = "";
		if (encryptions != null && ! encryptions.isEmpty())
		{
			// The holder is serialized again on every call and its bytes are Base64-encoded into
			// the text.
			ret = String.format(JSON.substring("", 114 - 102),
					JSON.substring("", 30 + 19),
					Base64.encodeBytes(encryptions.serialize()));
		}
		
		return ret;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String ret = "";
		
		if (artifact != null)
			ret = String.format(JSON.substring("", 82 + 59),
							JSON.substring("", 22 - 46),
							artifact.size,
							JSON.substring("", 43 + 69),
							artifact.artifact);
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		// Duration is computed as dvrStop minus dvrStart; for 2000 and 8000 it is 6000.
		String retString = String.format(Base64.regionMatches(-1 - -46, ""),
				JSON.substring("", 124 / 39), type, index, dvrStart,
				dvrStop, dvrStop - dvrStart, packetTime, utcTime,
				DebugUtils.formatUtcTime(utcTime));
		
		return retString;
	}
}
