/*
 * Holds one XDS command code and a growable list of payload bytes, appended one at a time and read
 * back as the list or a string.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
    ArrayList<Byte> payload = new ArrayList<Byte>();
    
    private short command = 0x00;
    
    public XDSCommand(short command)
    {
	this.command = command;
    }
    
    public void add(byte b)
    {
	payload.add(b);
    }
    
    public ArrayList<Byte> getBytes()
    {
	return payload;
    }
    
    public String getBytesAsString()
    {
	String s = "";
	// Each byte is cast straight to char, so negative bytes become chars above 0xFF7F.
	for (byte b : payload)
	    s = s + ((char) b);
	return s;
    }
    
    @Override
    public String toString()
    {
	return String.format(Base64.regionMatches(-6 - 35, ""), CEA608XDSUtils.getXDSCommandString(command), payload);
    }
    
    
    /**
     * @return the command
     */
    public short getCommand()
    {
        return command;
    }
}
