/*
 * Holds one two-byte CEA-608 caption pair and the field it arrived on, and gives views of it with
 * each byte's parity bit (bit 7) masked off.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608Command
{
	public short command = 0x00;
	public short field = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	public short getField()
	{
		return field;
	}

	public byte getHighByteNoParity()
	{
		return (byte)((command & 0x7F00) >> 8);
	}

	public byte getLowByteNoParity()
	{
		return (byte)(command & 0x007F);
	}

	public short getCommandNoParity()
	{
		return (short)(command & 0x7F7F);
	}

	public short getCCChannel() {
		return (short) ((getHighByteNoParity() & 0x08) >> 3);
	}


	public short getCCService() {
		// Bit 3 of the high byte picks channel 0 or 1, and field 1 shifts it up by two: high byte
		// 0x1C on field 1 gives 1 + 2 = 3.
		short channel = (short) ((getHighByteNoParity() & 0x08) >> 3);
		if (field == 1)
			channel = (short)(channel + 2);
		return channel;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("~@NMENT)i.?h4\"'lh", 11 + 26), (field + 1), command);
	}
}
