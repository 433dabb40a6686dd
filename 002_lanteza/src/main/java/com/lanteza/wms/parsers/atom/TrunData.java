/*
 * Holds a parsed run of sample records with version, flags and two optional values, where -1 means
 * absent. The constructor copies the given records into its own list, so later changes to the
 * caller's list do not show here, and a null list throws NullPointerException. toString prints the
 * header, then every record, each followed by a separator string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		this.records.addAll(records);
	}
	
	@Override
    public String toString() {

		int rlen = records.size();
		
    	String ret = String.format(Base64.regionMatches(29*35,"")
    							,version
    							,flags
    							,rlen
    							,dataOffset == -1 ? "" : JSON.substring("",40-42)+dataOffset+" "
    							,firstSampleFlags == -1 ? "" : String.format(JSON.substring("",396/96),firstSampleFlags)
    					);
    	// The header is formatted once with the record count, then each record's text is appended
    	// in list order.
    	for(int i=0;i<rlen;i++)
    	{
    		ret+=records.get(i).toString()+Base64.regionMatches(1637/247,"");
    	}
    	return ret;
    }	
	
}
