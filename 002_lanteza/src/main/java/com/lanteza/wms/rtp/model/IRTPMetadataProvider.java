package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
