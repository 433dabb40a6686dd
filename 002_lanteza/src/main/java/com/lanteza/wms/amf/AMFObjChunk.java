/*
 * Pairs a byte array with the offset and length of one chunk's bytes in it, as public fields.
 */
package com.lanteza.wms.amf;

/**
 * One received chunk of an RTMP message: its bytes are buffer[offset .. offset+len).
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
