/*
 * Adds nothing to QTCodecDataBase and only gives the hvcC record its own type.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The hvcC box of an H.265 sample entry.
 */
public class HVCCData extends QTCodecDataBase
{
	public HVCCData()
	{
	}
}
