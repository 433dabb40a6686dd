/*
 * Mutable return pair. frame stays null and len stays 0 until a reader fills them.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One ID3v2 frame read from a buffer and the number of bytes it took (0 when nothing could be read).
 */
public class ID3DeserializeFrameResult
{
	public IID3V2Frame frame = null;
	public int len = 0;
}
