/*
 * Contract for one ID3v2 frame: its id string, its byte size and its serialization.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();

	public int getSize();

	public int serialize(byte[] buff, int startPos);
}
