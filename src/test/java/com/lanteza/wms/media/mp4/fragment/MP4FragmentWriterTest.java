package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.*;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	/**
	 * Writes a trex box and returns its default sample flags, the big-endian word after size,
	 * type, version and flags, track ID, sample description index, duration and size: offset 28.
	 */
	static int trexDefaultFlags(int trackType)
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.trackType = trackType;
		byte[] buffer = new byte[64];
		MP4FragmentWriter.writeAtomTREX(buffer, 0, new MP4FragmentWriterContext(), media);
		return ((buffer[28] & 0xff) << 24) | ((buffer[29] & 0xff) << 16) | ((buffer[30] & 0xff) << 8) | (buffer[31] & 0xff);
	}

	@Test
	public void trexAudioSamplesDefaultToSyncAndVideoToNonSync()
	{
		assertEquals(0, trexDefaultFlags(8));
		// 0x00010000 is the sample-is-non-sync flag; type 9 is video, 8 is audio.
		assertEquals(0x00010000, trexDefaultFlags(9));
	}
}
