/*
 * Plain holder for the fields of a timed text sample entry, filled in by whatever parses one; it
 * has no behaviour of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A 3GPP timed text sample entry (tx3g, 3GPP TS 26.245 5.16): display flags, justification, background colour, default text box
 * (top, left, bottom, right), default style record and font table.
 */
public class QTTX3GData
{
	public int reserved1 = 0;
	public int reserved2 = 0;
	public int dataRefIndex = 0;
	public int displayFlags = 0;
	public int justificationHoriz = 0;
	public int justificationVert = 0;
	public long backgroundColor = 0;
	public int[] textBox = new int[4];
	public int startChar = 0;
	public int endChar = 0;
	public int fontId = 0;
	public int faceStyleFlags = 0;
	public int fontSize = 0;
	public long textColor = 0;
	/**
	 * Font table keyed by font id, the key the fontId of the default style record refers to.
	 */
	public Map<Integer, QTTX3GFont> fonts = new HashMap<Integer, QTTX3GFont>();
}
