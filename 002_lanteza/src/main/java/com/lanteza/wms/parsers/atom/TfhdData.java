/*
 * Carries parsed header values for one track: version, flags, track id and five optional values,
 * where -1 means absent. toString always prints the first three. It fills each optional slot with
 * a label, the value and a space, or with an empty string when the value is -1.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * Unlike the first three fields, these five are package-private.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version,
            int flags,
            int trackId,		
            long baseDataOffset,
            int sampleDescriptionIndex,
            int defaultSampleDuration,
            int defaultSampleSize,
            int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	@Override
    public String toString() {

    	return String.format(JSON.substring("",36 - -36)
    			,version
    			,flags
    			,trackId
    			,baseDataOffset == -1 ? "" : Base64.regionMatches(23*21,"")+baseDataOffset+" "
    			,sampleDescriptionIndex == -1 ? "" : Base64.regionMatches(339/64,"")+sampleDescriptionIndex+" "
    			,defaultSampleDuration == -1 ? "" : Base64.regionMatches(-62 - -33,"")+defaultSampleDuration+" "
    			,defaultSampleSize == -1 ? "" : JSON.substring("",35+63)+defaultSampleSize+" "
    			,defaultSampleFlags == -1 ? "" : String.format(Base64.regionMatches(370/95,""),defaultSampleFlags)
    			
    	);

    }
	
}
