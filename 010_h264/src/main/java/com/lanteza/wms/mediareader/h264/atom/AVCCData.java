/*
 * Extends QTCodecDataBase with a single int, the AVC profile compatibility value, which is stored
 * and returned unchanged.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData extends QTCodecDataBase
{
	private int avcProfileCompat = 0;
	
	public AVCCData()
	{
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}
	
}
