/*
 * The constructor reads one splice_time() from the buffer; toString formats it in ticks and
 * seconds.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/**
 * splice_time() of SCTE 35: a time_specified_flag followed, when set, by a
 * 33 bit PTS time in 90 kHz units.
 */
public class SpliceTime
{
	public static final long INVALID = -1;

	public boolean timeSpecified = false;
	public long ptsTime = INVALID;

	public SpliceTime(ByteBuffer data)
	{
		int flags = data.get() & 0xff;
		this.timeSpecified = (flags & 0x80) == 0x80;
		if (this.timeSpecified)
		{
			// The flag byte's low bit is PTS bit 32, so flags 0x81 followed by 0x00000000 give
			// 4294967296.
			long pts = ((long)(flags & 0x01)) << 32;
			pts |= (data.getInt() & 0xffffffffL);
			this.ptsTime = pts;
		}
	}

	@Override
	public String toString()
	{
		if (!timeSpecified)
			return "{time: not specified}";
		return String.format("{time: %d (%.3f s)}", ptsTime, ptsTime / 90000.0);
	}
}
