/*
 * Base for per-frame encryption records, holding a frame type code and a presentation timestamp,
 * both zero until set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameBase implements ICupertinoEncInfoFrame 
{
	protected int frameType = 0;
	protected long pts = 0;
	
	
	public int getFrameType()
	{
		return frameType;
	}
	
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	
	public long getPTS()
	{
		return this.pts;
	}
	
	public void setPTS(long pts)
	{
		this.pts = pts;
	}
}
