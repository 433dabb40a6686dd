/*
 * Plain holder with no logic for one parsed adaptation field: its flags, clock references, splice
 * countdown, private data and extension fields.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * The adaptation field of a transport stream packet (ISO/IEC 13818-1 2.4.3.4), as MPEG2MPTSBuffer.MPEG2Packet.adaptationFieldRead()
 * fills it. Clocks are split into their 90 kHz base and 27 MHz extension.
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * A full clock in 27 MHz ticks is base * 300 + extension, so base 1 with extension 5 gives
	 * 305.
	 */
	public long pcrClock90 = 0;
	public long pcrClock27 = 0;
	public long opcrClock90 = 0;
	public long opcrClock27 = 0;

	public int splicCountdown = 0;

	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
