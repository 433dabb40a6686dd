package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets FLVUtils.writePackets rewrite a script data tag for the timecode it is written at.
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returns the data to write in place of scriptData (size bytes), or null to write it unchanged.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer scriptData, int size, long timecode);
}
