/*
 * Stores what the parser reads from a udta box: a name, the payt payload type and string, and hinf
 * entries keyed by their box type. A later hinf entry of the same type replaces the earlier one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user data box (udta) of a movie or track: its name and the hint information (hinf, payt) of a hint track.
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * -1 until a payt box sets it.
	 */
	private int paytType = -1;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom src)
	{
		super(src);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Payload type (payt) of a hint track.
	 */
	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	/**
	 * rtpmap string (payt) of a hint track.
	 */
	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	/**
	 * A hint statistics box (hinf) of a hint track.
	 */
	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}
}
