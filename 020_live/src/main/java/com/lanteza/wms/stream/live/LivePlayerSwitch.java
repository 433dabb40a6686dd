/*
 * Holds the target name and transition, both fixed at construction, plus public fields that the
 * switching code reads and writes directly. Their defaults of -1 and false mean the switch mode,
 * target timecode and key frame sequence are not yet known.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream (switchName): the player keeps playing the
 * current stream until it reaches the timecode where the new stream's next key frame starts.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	// -1: not chosen yet, 0: switch without timecode offset, 1: switch with the timecode offset between the streams
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;
	public long switchVideoKeyFrameSeq = -1;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
