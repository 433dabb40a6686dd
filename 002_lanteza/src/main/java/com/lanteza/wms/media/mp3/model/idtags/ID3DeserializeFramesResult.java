/*
 * Mutable return pair for a whole tag. frames starts null and len starts 0.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * The frames of an ID3v2 tag read from a buffer and the number of bytes the tag took (0 when it was incomplete).
 */
public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	public int len = 0;
}
