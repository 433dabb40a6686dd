/*
 * Holds one font table entry: the id other records use and the font's name.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * A font record of the font table (ftab) of a 3GPP timed text sample entry.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;
}
