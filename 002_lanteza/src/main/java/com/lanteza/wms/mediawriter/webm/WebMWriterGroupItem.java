/*
 * Created by WebMWriterUtils.pushGroupStart and passed back to popGroupStart. popGroupStart writes
 * the 8-byte size at sizePosition as the byte count from dataPosition to the current position.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * A master element whose size is written once its children are: its id and where its size field and data start.
 */
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
