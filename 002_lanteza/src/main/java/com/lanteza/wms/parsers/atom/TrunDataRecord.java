/*
 * Per-sample values of one run entry: duration, size, sampleFlags and ctts, printed by toString in
 * that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int sampleFlags = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	@Override
    public String toString() {
		return String.format(Base64.regionMatches(29*5,""),duration,size,sampleFlags,ctts);
    }
}
