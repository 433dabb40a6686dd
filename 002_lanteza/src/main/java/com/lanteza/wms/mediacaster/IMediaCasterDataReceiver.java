/*
 * Callback that is handed incoming data as a MINA ByteBuffer.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer byteBuffer);
}
