/*
 * Public-field record of one edit. The defaults describe an edit of zero duration at media time 0
 * with normal rate.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * An entry of an edit list (elst): its duration in the movie timescale, the media time it starts at (-1: empty edit) and its rate.
 */
public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	public double mediaRate = 1.0;
}
