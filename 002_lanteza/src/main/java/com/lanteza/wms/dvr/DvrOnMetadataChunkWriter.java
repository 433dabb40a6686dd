/*
 * Writes a uuid box that carries one AMF metadata packet inside an MP4 fragment, and computes the
 * byte size such a fragment takes. writeAtomUUIDMetadataInfo wraps its payload between the parent
 * writer's startAtom and stopAtom. The payload is the GUID bytes, a version byte with 3 flag
 * bytes, a 4-byte metadata length, then the metadata bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches(9 + 3, ""));

	/**
	 * Example: 100 bytes of metadata give 8 + 32 + 100 = 140. A null packet or null data gives 40.
	 */
	public static int getFragmentSize(AMFPacket metadata)
	{
		// atom header
		int len = 8;
		
		// uuid atom payload without the metadata
		len += 32;
		
		if (metadata != null && metadata.getData() != null)
		{
			len += metadata.getData().length;
		}
		
		return len;
	}
	
	/**
	 * Returns the position just past the last byte written, and the caller continues from there.
	 * With no metadata the length field is 0 and no bytes follow it.
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] buf, int pos, MP4FragmentWriterContext context, AMFPacket metadata)
	{
        int atomStartPosition = startAtom(buf, pos, context);
        
        // The GUID goes at the position startAtom returns, ahead of version and flags.
        System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buf, atomStartPosition, METADATA_INFO_GUID_BYTES.length);
        
        pos = atomStartPosition + METADATA_INFO_GUID_BYTES.length;

        // version: 1 uint8, flags: 3 bytes uint8
        buf[pos++] = 0x01; // version
        BufferUtils.intToByteArray(0x00, buf, pos, 3); // flags
        pos += 3;
        
        int totalmetadatas = 0;
        
        byte[] metadataBuf = null;
        
        if (metadata != null)
        {
        	metadataBuf = metadata.getData();
        	if (metadataBuf != null)
        	{
        		totalmetadatas += metadataBuf.length;
        	}
        }
        
        // total metadatas
        BufferUtils.intToByteArray(totalmetadatas, buf, pos, 4);
        pos += 4;
        
        if (totalmetadatas > 0)
        {
	        // write metadatas
        	if (metadataBuf != null)
        	{
				System.arraycopy(metadataBuf, 0, buf, pos, metadataBuf.length);
				pos += metadataBuf.length;
        	}
        }
        
        // stopAtom receives both the final position and atomStartPosition to close the atom over
        // the bytes written between them.
        stopAtom(buf, pos, context, JSON.substring("", -17 + 34), atomStartPosition);
		
		return pos;
	}
}
