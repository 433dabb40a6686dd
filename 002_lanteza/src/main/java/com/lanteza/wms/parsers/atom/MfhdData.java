/*
 * Holds a single sequence number and formats it for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	@Override
    public String toString() {
    	return String.format(JSON.substring("",1078/187),sequence);
    }
}
