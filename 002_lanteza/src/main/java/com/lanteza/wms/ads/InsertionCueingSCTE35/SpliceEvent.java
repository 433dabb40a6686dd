/*
 * The constructor parses one SCTE 35 splice event from a ByteBuffer and exposes its fields as
 * public fields; toString formats them for logs. Fields are read in wire order, so the buffer ends
 * up just past the event. isInsert selects the layout: insert events carry splice_time()
 * structures, or none when immediate, while schedule events carry 32-bit UTC times. Fields the
 * event does not carry stay at INVALID, -1 or an empty map.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One splice event of SCTE 35: the body of a splice_insert() command or one
 * event of a splice_schedule() command. Insert events carry splice_time()
 * values in PTS units and a splice_immediate_flag; schedule events carry
 * 32 bit UTC splice times (seconds since 1980-01-06 00:00:00 UTC).
 */
public class SpliceEvent
{
	public static final long INVALID = -1;

	public boolean isInsert = false;
	public long spliceEventId = INVALID;
	public boolean spliceEventCancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;

	// splice_insert: program splice time in PTS
	public SpliceTime spliceTime = null;
	// splice_insert: component_tag -> splice time (null when immediate)
	public Map<Integer, SpliceTime> componentSpliceTimes = new LinkedHashMap<Integer, SpliceTime>();

	// splice_schedule: program UTC splice time
	public long utcSpliceTime = INVALID;
	// splice_schedule: component_tag -> UTC splice time
	public Map<Integer, Long> componentUtcSpliceTimes = new LinkedHashMap<Integer, Long>();

	// break_duration()
	public boolean autoReturn = false;
	public long breakDuration = INVALID;

	public int uniqueProgramId = -1;
	public int availNum = -1;
	public int availsExpected = -1;

	public SpliceEvent(ByteBuffer data, boolean isInsert)
	{
		this.isInsert = isInsert;

		// Masked so the 32-bit id stays unsigned in a long.
		this.spliceEventId = data.getInt() & 0xffffffffL;
		this.spliceEventCancel = (data.get() & 0x80) == 0x80;
		// A cancelled event ends after this byte: every later field keeps its default, and the
		// buffer is left right after the byte.
		if (this.spliceEventCancel)
			return;

		// Bit 0x80 is out_of_network, 0x40 program_splice and 0x20 duration. 0x10 is
		// splice_immediate, which is read only for insert events.
		int flags = data.get() & 0xff;
		this.outOfNetwork = (flags & 0x80) == 0x80;
		this.programSplice = (flags & 0x40) == 0x40;
		this.durationFlag = (flags & 0x20) == 0x20;
		if (isInsert)
			this.spliceImmediate = (flags & 0x10) == 0x10;

		if (this.programSplice)
		{
			if (isInsert)
			{
				if (!this.spliceImmediate)
					this.spliceTime = new SpliceTime(data);
			}
			else
				this.utcSpliceTime = data.getInt() & 0xffffffffL;
		}
		else
		{
			int componentCount = data.get() & 0xff;
			for (int i = 0; i < componentCount; i++)
			{
				int componentTag = data.get() & 0xff;
				if (isInsert)
					this.componentSpliceTimes.put(componentTag, this.spliceImmediate ? null : new SpliceTime(data));
				else
					this.componentUtcSpliceTimes.put(componentTag, data.getInt() & 0xffffffffL);
			}
		}

		if (this.durationFlag)
		{
			int b = data.get() & 0xff;
			this.autoReturn = (b & 0x80) == 0x80;
			// Bit 0x80 of the first byte is auto_return, and bit 0x01 is bit 32 of the 33-bit
			// duration. A first byte of 0x80 followed by 0x002932E0 gives 2700000 ticks, which is
			// 30 s at 90 kHz.
			long duration = ((long)(b & 0x01)) << 32;
			duration |= (data.getInt() & 0xffffffffL);
			this.breakDuration = duration;
		}

		// Read for both event kinds; if the buffer ends early, any of these reads throws
		// BufferUnderflowException.
		this.uniqueProgramId = data.getShort() & 0xffff;
		this.availNum = data.get() & 0xff;
		this.availsExpected = data.get() & 0xff;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{eventId: " + spliceEventId);
		if (spliceEventCancel)
			sb.append(", cancel");
		else
		{
			sb.append(", outOfNetwork: " + outOfNetwork);
			if (isInsert)
			{
				if (spliceImmediate)
					sb.append(", immediate");
				if (spliceTime != null)
					sb.append(", spliceTime: " + spliceTime);
				for (Map.Entry<Integer, SpliceTime> entry : componentSpliceTimes.entrySet())
					sb.append(", component[" + entry.getKey() + "]: " + entry.getValue());
			}
			else
			{
				if (programSplice)
					sb.append(", utcSpliceTime: " + utcSpliceTime);
				for (Map.Entry<Integer, Long> entry : componentUtcSpliceTimes.entrySet())
					sb.append(", component[" + entry.getKey() + "] utc: " + entry.getValue());
			}
			if (durationFlag)
				sb.append(String.format(", breakDuration: %d (%.3f s), autoReturn: %b", breakDuration, breakDuration / 90000.0, autoReturn));
			sb.append(", uniqueProgramId: " + uniqueProgramId + ", availNum: " + availNum + ", availsExpected: " + availsExpected);
		}
		sb.append("}");
		return sb.toString();
	}
}
