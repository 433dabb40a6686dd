/*
 * Abstract base for video codec configs that sets the NAL unit length to 0 by default.
 */
package com.lanteza.wms.media.model;

public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	@Override
	public int getNALUnitLen()
	{
		// codecs without NAL units (MPEG-2, MPEG-4 part 2, VP8) carry no NAL unit size
		return 0;
	}
}
