/*
 * Models a descriptor with tag 0x52 whose one-byte payload is a component tag, read unsigned from
 * a ByteBuffer. toBin writes it back as tag, length 1 and value, three bytes in all, as binarySize
 * reports. The no-argument constructor leaves componentTag at -1 until it is set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		super();
		this.tag = 0x52;
		this.length = 1;
		this.componentTag = -1;
	}

	public StreamIdentifierDescriptor(ByteBuffer data)
	{
		super(data);
	}
	
	public void decodeDescriptorData(ByteBuffer data)
	{
		componentTag = (data.get() & 0xff);
	}
	
	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)0x52);
		bb.put((byte)0x01);
		bb.put((byte)this.componentTag);
	}
	
	@Override
	public int binarySize()
	{
		return 3;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("", -31-33), getShortClassName(), tag, componentTag, System.getProperty(Base64.regionMatches(49*43, "")));
	}

}
